// Stand-in for the SpaceSDK host, which is not available: a plug-in that the host enables.
package space.sdk.core.entities.plugin;

public abstract class SpacePlugin {
    public abstract void onEnable();

    public abstract void onDisable();
}
