/*
 * Every 5 seconds, and only on the commander, snapshots message counters and mission state into a
 * RacDiagData record and appends it to HealthService's data log. Once 60 seconds have passed since
 * the last emission and either log holds entries, both logs and the last lander state are packed
 * into a RacDiagFile. That file is written under a timestamped tag through RacDataService, and
 * both logs are cleared.
 */
package space.sdk.core.rac.tasks;

import java.util.concurrent.TimeUnit;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.rac.RacError;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.data.RacDataService;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.serial.RacDiagData;
import space.sdk.core.rac.entities.serial.RacDiagFile;

@ScheduleTask(name = "data-store", delay = 5 * 1000, period = 5 * 1000)
public class DataStoreTask extends NebulaTask {
	/**
	 * Starts at 0, so the first run with log entries emits at once.
	 */
	public static long lastEmitted = 0;

	@Override
	public void run() {
		try {
			if (RacPlugin.isCommander) {
				System.out.println("Capturing Telemetry...");
				RacDiagData log = new RacDiagData(true);
				log.acks = RACMessageHandler.acks;
				log.nacks = RACMessageHandler.naks;
				log.commandsRecived = RACMessageHandler.commandsRecived;
				log.highPowerMode = (byte) (MissionService.powerHourMode ? 1 : 0);
				log.missionPhase = MissionService.state.getBinary();
				log.queueSize = RacPlugin.queueSize;
				log.time = System.currentTimeMillis();
				log.msg = RacPlugin.lastError;
				log.pings = RACMessageHandler.pings;

				try {
					// A failing init is printed, and the record is still added to the log.
					log.init();
				} catch (Exception e) {
					e.printStackTrace();
				}

				HealthService healthService = SpaceSDK.inject(HealthService.class);
				healthService.dataLog.add(log);
				// Resetting after each capture means each record carries only the error raised
				// since the previous capture.
				RacPlugin.setLastError(RacError.NO_MSG);
				// toSeconds truncates, so 59.9 seconds since the last emission counts as 59 and
				// waits.
				if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastEmitted) >= 60) {
					if (healthService.dataLog.size() > 0 || healthService.commandLog.size() > 0) {
						String tag = "rac_diag_" + System.currentTimeMillis();
						RacDataService dataService = SpaceSDK.inject(RacDataService.class);
						RacDiagFile file = new RacDiagFile(RacPlugin.lastLanderStateMsg, healthService.commandLog, healthService.dataLog);
						try {
							// If buildBuffer throws, the file is still written with whatever
							// getArray returns.
							file.buildBuffer();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						byte[] payload = file.getArray();
						dataService.writeData(tag, payload);
						System.out.println("HS file written: " + tag);
						dataService.close(tag);
						lastEmitted = System.currentTimeMillis();
						// The logs are cleared only after write and close finish; an earlier
						// exception skips the clearing and the lastEmitted update, so the next run
						// retries.
						healthService.dataLog.clear();
						healthService.commandLog.clear();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
