// Stand-in for the SpaceSDK host, which is not available: a task's thread name, first delay and period, in ms.
package space.sdk.core.entities.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScheduleTask {
    String name();

    long delay();

    long period();
}
