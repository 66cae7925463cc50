/*
 * Checks every second whether more than 5 seconds have passed since the last successful downlink
 * and, on the commander, asks RacDataService to send the next chunk. isRunning keeps an
 * overlapping run from starting a second downlink.
 */
package space.sdk.core.rac.tasks;

import java.util.concurrent.TimeUnit;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.data.RacDataService;

@ScheduleTask(name = "lander-downlink", delay = 1 * 1000, period = 1 * 1000)
public class DownlinkTask extends NebulaTask {
	private static boolean isRunning = false;
	public static long lastSent = 0;

	@Override
	public void run() {
		try {
			// toSeconds truncates, so a chunk goes out once 6 full seconds have elapsed.
			if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastSent) > 5) {
				if (!isRunning && RacPlugin.isCommander) {
					try {
						isRunning = true;
						SpaceSDK.inject(RacDataService.class).downlinkChunk();
						// lastSent changes only on success, so a failed downlink is retried on the
						// next tick.
						lastSent = System.currentTimeMillis();
						isRunning = false;
					} catch (Exception e) {
						e.printStackTrace();
						isRunning = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
