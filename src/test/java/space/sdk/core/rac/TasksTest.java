/*
 * Runs the plug-in's scheduled tasks by calling run() directly, after setting the static state
 * they read on RacPlugin, MissionService and DataStoreTask. The tests share that state and the
 * PluginRig started once per class. Each test therefore sets its own inputs first, and the
 * control-monitor test restores the commander settings when it finishes. The tests cover
 * GPIO-driven control, the diag file written from telemetry, safe mode after lander silence, and
 * mission times read from Redis.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static space.sdk.core.rac.PluginRig.*;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.mission.MissionState;
import space.sdk.core.rac.entities.serial.RacDiagData;
import space.sdk.core.rac.entities.serial.SerialCommand;
import space.sdk.core.rac.tasks.ControlMonitor;
import space.sdk.core.rac.tasks.DataStoreTask;
import space.sdk.core.rac.tasks.LanderWatchdog;

class TasksTest {
    private final HealthService health = SpaceSDK.inject(HealthService.class);

    @BeforeAll
    static void start() throws Exception {
        PluginRig.start();
    }

    @Test
    void controlMonitorFollowsTheGpioLinesUnlessForced() throws Exception {
        try {
            RacPlugin.isCommander = true;
            // As the asserts show, pin 20 at 0 drops commander status, while pins 89 and 60 supply
            // usbSel and board.
            gpio(20, 0);
            gpio(89, 1);
            gpio(60, 2);
            new ControlMonitor().run();
            assertFalse(RacPlugin.isCommander);
            assertEquals(1, RacPlugin.usbSel);
            assertEquals(2, RacPlugin.board);

            // With forceCommander set, the config's commander=0 wins even though pin 20 now reads
            // 1.
            RacPlugin.forceCommander = true;
            gpio(20, 1);
            new ControlMonitor().run();
            assertFalse(RacPlugin.isCommander, "the config's commander=0 decides");
        } finally {
            // Restores the defaults and reruns the monitor, so later tests start with isCommander
            // true. Pin 20 is still 1 from the second step.
            RacPlugin.forceCommander = false;
            gpio(89, 0);
            gpio(60, 1);
            new ControlMonitor().run();
        }
        assertTrue(RacPlugin.isCommander);
    }

    private static File[] diagFiles() {
        File[] files = QUEUE.toFile().listFiles((dir, name) -> name.startsWith("rac_diag_"));
        // listFiles gives null when the folder cannot be listed, so this returns an empty array
        // and the length checks and deletes still work.
        return files == null ? new File[0] : files;
    }

    @Test
    void dataStoreRecordsTelemetryAndWritesTheDiagFile() throws Exception {
        RacPlugin.isCommander = true;
        // Telemetry under the "py" key that DataStoreTask turns into a diag record. As the asserts
        // show, "ON" becomes 1 for upper_light and "CLOSE" becomes 0 for cover.
        health.getHsMap().put("py", JsonParser.parseString("{\"temp1\":21.5,\"BB1_OE\":true,\"BB2_OE\":false,"
                + "\"upper_light\":\"ON\",\"lower_light\":\"off\",\"camera_0\":true,\"camera_1\":false,\"camera_2\":false,"
                + "\"camera_3\":false,\"cover\":\"CLOSE\",\"mtr_pwr_enable\":true,\"usb_pwr_enable\":false,\"current_mode\":true}"));
        // Clears old files and logs so the run yields exactly one file with one command and one
        // record.
        Arrays.stream(diagFiles()).forEach(File::delete);
        health.dataLog.clear();
        health.commandLog.clear();
        SerialCommand rejected = SerialCommand.fromArray(new SerialCommand(), commandFrame(0x77, 0));
        // A reply of 2 is expected at byte 2 of the command's 5-byte entry in the file.
        rejected.commandReply = 2;
        health.commandLog.add(rejected);
        RacPlugin.setLastError(RacError.LP_CHKS_BAD);
        // Resetting lastEmitted makes the next run write a file; a second run within 60 s only
        // adds a record.
        DataStoreTask.lastEmitted = 0;

        new DataStoreTask().run();
        assertEquals(1, diagFiles().length);
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(diagFiles()[0].toPath()));
        // After the first 11 bytes the layout is: a short command count (1), 5 bytes per command,
        // a short record count (1), then the record, which takes the rest of the file.
        file.position(11);
        assertEquals(1, file.getShort());
        byte[] command = new byte[5];
        file.get(command);
        assertEquals(2, command[2]);
        assertEquals(1, file.getShort());
        byte[] record = new byte[file.remaining()];
        file.get(record);
        RacDiagData data = RacDiagData.fromArray(new RacDiagData(), record);
        assertEquals(record.length, data.getSize());
        assertEquals(21.5f, data.temp1);
        assertEquals(1, data.upper_light);
        assertEquals(0, data.cover);
        // The 12 bytes are the 11 letters of LP_CHKS_BAD and a NUL terminator.
        assertEquals("LP_CHKS_BAD\0", new String(data.msg, 0, 12, StandardCharsets.UTF_8));
        // Writing the file resets lastError to NO_MSG.
        assertEquals("NO_MSG\0", new String(RacPlugin.lastError, 0, 7, StandardCharsets.UTF_8));
        assertTrue(health.commandLog.isEmpty() && health.dataLog.isEmpty());

        new DataStoreTask().run();
        assertEquals(1, health.dataLog.size(), "within 60 s only a record");
        assertEquals(1, diagFiles().length);
    }

    @Test
    void landerSilenceForThreeMinutesEntersSafeMode() throws Exception {
        RacPlugin.isCommander = true;
        MissionService.powerHourMode = true;
        // Sets the last lander message to 3 minutes and 1 second ago, just past the three-minute
        // limit.
        RacPlugin.lastMsgRecivedFromLander = System.currentTimeMillis() - 3 * 60 * 1000 - 1000;
        published.clear();
        new LanderWatchdog().run();
        // The WC command to py is published asynchronously, so the test waits for it instead of
        // checking at once.
        awaitPublished(p -> "WC".equals(p.get("cmd").getAsString()) && "py".equals(p.get("to").getAsString()));
        assertEquals(MissionState.UNKNOWN, MissionService.state);
        assertFalse(MissionService.powerHourMode);
        // trim() also strips trailing NUL bytes, because they are at or below a space.
        assertEquals("NO_LNDR_MSG_FAIL", new String(RacPlugin.lastError, StandardCharsets.UTF_8).trim());
    }

    @Test
    void missionTimesReadTheStartRecordedOnce() throws Exception {
        MissionService mission = SpaceSDK.inject(MissionService.class);
        // With the state hash gone there is no start, so elapsed time is -1, the start time is
        // null and the duration is 0.
        redis.del("state");
        assertEquals(-1, mission.getMissionElapsedTime());
        assertNull(mission.getMissionStartTime());
        assertEquals(0, mission.getMissionDuration().getMillis());

        long start = System.currentTimeMillis() - 60000;
        redis.hset("state", "mission_start", String.valueOf(start));
        // init() rereads mission_start. Because time moves on during the test, elapsed time and
        // duration are at least 60000 ms rather than exactly that.
        mission.init();
        assertEquals(start, mission.getMissionStartTime().getMillis());
        assertTrue(mission.getMissionElapsedTime() >= 60000);
        assertTrue(mission.getMissionDuration().getMillis() >= 60000);
    }
}
