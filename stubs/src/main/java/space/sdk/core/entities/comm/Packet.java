// Stand-in for the SpaceSDK host, which is not available: what an adapter carries; decode() gives the text written.
package space.sdk.core.entities.comm;

public abstract class Packet {
    public abstract String decode();
}
