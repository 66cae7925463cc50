/*
 * Every 30 seconds, and only on the commander, checks how long ago the last lander message
 * arrived. After 3 minutes or more, it records NO_LNDR_MSG_FAIL, fires a mission-state event for
 * UNKNOWN and a power event with false, then stores those values in MissionService. This repeats
 * on every run until lastMsgRecivedFromLander is updated.
 */
package space.sdk.core.rac.tasks;

import java.util.concurrent.TimeUnit;

import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RacError;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.events.MissionStateChangeEvent;
import space.sdk.core.rac.entities.events.PowerLevelChangeEvent;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.mission.MissionState;

@ScheduleTask(delay = 30 * 1000, period = 30 * 1000, name = "lander-watchdog")
public class LanderWatchdog extends NebulaTask {
	@Override
	public void run() {
		try {
			if (RacPlugin.isCommander) {
				// toMinutes truncates, so 2 min 59 s counts as 2 and triggers nothing.
				if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - RacPlugin.lastMsgRecivedFromLander) >= 3) {
					System.out.println("!!!!!!!!!! NO MSG FROM LANDER... SAFE MODE ENABLE.");
					RacPlugin.setLastError(RacError.NO_LNDR_MSG_FAIL);
					// The events fire before the MissionService fields change, so listeners still
					// see the previous values there.
					new MissionStateChangeEvent(MissionState.UNKNOWN).call();
					MissionService.state = MissionState.UNKNOWN;
					new PowerLevelChangeEvent(false).call();
					MissionService.powerHourMode = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
