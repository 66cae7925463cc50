/*
 * Polls three GPIO lines every second and, when any reading differs from the values cached in
 * RacPlugin, updates that cache. Unless the commander role is forced, it fires IoStateChangeEvent
 * with the new readings before storing them. When the role is forced, commander comes from the
 * "commander" config value instead, and no event is fired.
 */
package space.sdk.core.rac.tasks;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.events.IoStateChangeEvent;
import space.sdk.core.service.ConfigService;
import space.sdk.core.utils.GPIOUtil;

@ScheduleTask(name = "control-monitor", delay = 1000, period = 1000)
public class ControlMonitor extends NebulaTask {
	public ControlMonitor() {
	}

	@Override
	public void run() {
		try {
			boolean isCommander = GPIOUtil.gpioIntValue(20) == 1;
			int usbSel = GPIOUtil.gpioIntValue(89);
			int board = GPIOUtil.gpioIntValue(60);
			if (isCommander != RacPlugin.isCommander || usbSel != RacPlugin.usbSel || board != RacPlugin.board) {
				if (RacPlugin.forceCommander) {
					RacPlugin.isCommander = SpaceSDK.<ConfigService>inject(ConfigService.class).getValue("commander").equalsIgnoreCase("1");
				} else {
					new IoStateChangeEvent(isCommander, usbSel, board).call();
					RacPlugin.isCommander = isCommander;
				}
				RacPlugin.usbSel = usbSel;
				RacPlugin.board = board;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
