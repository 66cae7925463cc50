// Stand-in for the SpaceSDK host, which is not available: a task that the host runs on its @ScheduleTask schedule.
package space.sdk.core.entities.task;

public abstract class NebulaTask implements Runnable {
    public abstract void run();
}
