// Stand-in for the SpaceSDK host, which is not available: runs a command line.
package space.sdk.core.utils;

import java.io.IOException;

public class CliUtil {
    /** Runs the command, its words split on spaces, prints what it prints and waits; IOException when it ends non-zero. */
    public static void exec(String command) throws IOException {
        Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
        process.getInputStream().transferTo(System.out);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(command + " exited with " + process.exitValue());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
