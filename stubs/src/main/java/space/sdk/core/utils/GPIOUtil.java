// Stand-in for the SpaceSDK host, which is not available: reads a GPIO line from sysfs (or the folder the system property gpio.root names).
package space.sdk.core.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

public class GPIOUtil {
    /** The number in <root>/gpio<pin>/value, or -1 when it cannot be read. */
    public static int gpioIntValue(int pin) {
        try {
            String root = System.getProperty("gpio.root", "/sys/class/gpio");
            return Integer.parseInt(Files.readString(Paths.get(root, "gpio" + pin, "value")).trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
