// Stand-in for the SpaceSDK host, which is not available: what the host's watchdog asks of a watched adapter.
package space.sdk.core.entities.watchdog;

public interface WatchdogInterface {
    boolean isAlive();

    void reboot();
}
