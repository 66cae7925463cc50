/*
 * Every 5 seconds after a 15-second start delay, and only on the commander, runs
 * PictureService.sync. The inProcess flag stops a run from starting while another sync is still
 * going, and it is reset even when sync throws.
 */
package space.sdk.core.rac.tasks;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.service.PictureService;

@ScheduleTask(name = "sync-pics", delay = 15 * 1000, period = 5 * 1000)
public class SyncPictures extends NebulaTask {
	public static boolean inProcess = false;

	@Override
	public void run() {
		try {
			if (!inProcess && RacPlugin.isCommander) {
				System.out.println("Picture Sync Started.");
				inProcess = true;
				SpaceSDK.inject(PictureService.class).sync();
				inProcess = false;
			}
		} catch (Exception e) {
			inProcess = false;
			e.printStackTrace();
		}
	}
}
