// Stand-in for the SpaceSDK host, which is not available: a link to the outside that CommService keeps.
package space.sdk.core.entities.comm;

public abstract class CommAdapter {
    private volatile boolean enabled = false;

    public abstract void connect();

    public abstract void disconnect();

    public abstract void read();

    public abstract void write(byte[] message);

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
