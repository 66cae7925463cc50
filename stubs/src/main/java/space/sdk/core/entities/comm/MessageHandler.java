// Stand-in for the SpaceSDK host, which is not available: takes every packet that an adapter hands to CommService.
package space.sdk.core.entities.comm;

public interface MessageHandler {
    boolean route(Packet packet);
}
