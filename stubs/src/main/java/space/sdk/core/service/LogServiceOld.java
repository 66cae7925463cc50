// Stand-in for the SpaceSDK host, which is not available: the host's log lines.
package space.sdk.core.service;

public class LogServiceOld {
    /** Gives the line to print. */
    public String info(String message) {
        return "[INFO] " + message;
    }

    public void fatal(String message) {
        System.err.println("[FATAL] " + message);
    }
}
