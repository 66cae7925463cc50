// Stand-in for the SpaceSDK host, which is not available: the byte order of a Strut.
package space.sdk.core.entities.strut;

public enum ByteOrder {
    BIG
}
