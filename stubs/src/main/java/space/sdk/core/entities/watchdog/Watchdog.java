// Stand-in for the SpaceSDK host, which is not available: marks an adapter that the host's watchdog reboots when it is not alive.
package space.sdk.core.entities.watchdog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Watchdog {
}
