// Stand-in for the SpaceSDK host, which is not available: marks a class whose @EventHandler methods the host registers.
package space.sdk.core.entities.events;

public interface EventInterface {
}
