/*
 * Plays the lander over the pty through PluginRig and checks how the plug-in handles state frames,
 * command frames, frames of another type and file downlink. Each test starts as commander with the
 * published queue emptied. Frames go in through toLander, and effects are awaited on Redis, in
 * static plug-in fields or in HealthService's command log. Tests that expect nothing to happen
 * sleep a fixed 500 ms before asserting.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static space.sdk.core.rac.PluginRig.*;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.data.RacDataService;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.mission.MissionState;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.entities.serial.SerialCommand;

class LanderLinkTest {
    private final HealthService health = SpaceSDK.inject(HealthService.class);

    @BeforeAll
    static void start() throws Exception {
        PluginRig.start();
    }

    @BeforeEach
    void commander() {
        RacPlugin.isCommander = true;
        published.clear();
    }

    /**
     * Matches a packet addressed to "py" with the given cmd. This spots the automatic operation
     * sent after a state frame.
     */
    private static boolean autoOp(JsonObject packet, String cmd) {
        return "py".equals(packet.get("to").getAsString()) && cmd.equals(packet.get("cmd").getAsString());
    }

    @Test
    void stateMessagesSetTheMissionAndSendTheAutoOp() throws Exception {
        // A Surface frame with hp 1 is expected to publish PWRH to py and to record phase and
        // highPower in the Redis "mission" hash. The same frame with hp 0 then publishes WC and
        // turns power-hour mode off.
        toLander(stateFrame(MissionState.Surface.getBinary(), 1, 0));
        awaitPublished(p -> autoOp(p, "PWRH"));
        assertEquals("Surface", redis.hget("mission", "phase"));
        assertEquals("true", redis.hget("mission", "highPower"));
        assertEquals(MissionState.Surface, MissionService.state);
        assertEquals(1, RacPlugin.lastLanderStateMsg.hp);

        toLander(stateFrame(MissionState.Surface.getBinary(), 0, 0));
        awaitPublished(p -> autoOp(p, "WC"));
        waitFor(() -> !MissionService.powerHourMode);
    }

    @Test
    void aBadStateChecksumOrANodeThatDoesNotCommandLeavesTheStateAlone() throws Exception {
        toLander(stateFrame(MissionState.Flight.getBinary(), 0, 0));
        waitFor(() -> MissionService.state == MissionState.Flight);
        LanderStateMsg kept = RacPlugin.lastLanderStateMsg;

        // delta 1 spoils the checksum, which is expected to set lastError to "LP_CHKS_BAD"
        // followed by a NUL. The Flight state must survive both this frame and the later valid
        // frame sent while not commander.
        toLander(stateFrame(MissionState.SurfaceNight.getBinary(), 0, 1));
        waitFor(() -> new String(RacPlugin.lastError, StandardCharsets.UTF_8).startsWith("LP_CHKS_BAD\0"));
        RacPlugin.isCommander = false;
        toLander(stateFrame(MissionState.SurfaceSafe.getBinary(), 0, 0));
        Thread.sleep(500);
        assertSame(kept, RacPlugin.lastLanderStateMsg);
        assertEquals(MissionState.Flight, MissionService.state);
    }

    /**
     * Waits until the command log grows past the given size, then returns its newest entry.
     */
    private SerialCommand awaitLogged(int commandsBefore) throws InterruptedException {
        waitFor(() -> health.commandLog.size() > commandsBefore);
        return health.commandLog.getLast();
    }

    @Test
    void aKnownCommandIsForwardedOnRedis() throws Exception {
        int received = RACMessageHandler.commandsRecived;
        // Code 0x31 with a correct checksum is expected to be forwarded as OPENCOVER from "rs-422"
        // to "py" with empty data. It is logged with reply 1 (forwarded).
        toLander(commandFrame(0x31, 0));
        JsonObject packet = awaitPublished(p -> "OPENCOVER".equals(p.get("cmd").getAsString()));
        assertEquals("py", packet.get("to").getAsString());
        assertEquals("rs-422", packet.get("from").getAsString());
        assertEquals(0, packet.getAsJsonArray("data").size());
        assertEquals(received + 1, RACMessageHandler.commandsRecived);
        assertEquals(1, health.commandLog.getLast().commandReply);
    }

    @Test
    void anUnknownCodeOrABadChecksumIsNakedAndLoggedRejected() throws Exception {
        // Covers two bad frames: unknown code 0x77, and code 0x31 with its checksum off by 3. Each
        // must be logged with reply 2 (rejected) and add one NAK. Each must also appear as a
        // NUL-terminated name at the start of lastError, and only that prefix is compared.
        for (Object[] bad : new Object[][] {{commandFrame(0x77, 0), "CMD_404"}, {commandFrame(0x31, 3), "CMD_CHKS_BAD"}}) {
            int naks = RACMessageHandler.naks;
            int logged = health.commandLog.size();
            toLander((byte[]) bad[0]);
            assertEquals(2, awaitLogged(logged).commandReply);
            assertEquals(naks + 1, RACMessageHandler.naks);
            assertEquals(bad[1] + "\0", new String(RacPlugin.lastError, 0, ((String) bad[1]).length() + 1, StandardCharsets.UTF_8));
        }
    }

    @Test
    void aFrameOfAnotherTypeIsRejectedAndTheNextFrameStillReadsWhileANodeThatDoesNotCommandDropsCommands() throws Exception {
        int logged = health.commandLog.size();
        // A lone 0x11 byte is read as a one-byte frame. The command frame after it therefore still
        // starts on its own type byte and gets logged.
        toLander(new byte[] {0x11});
        toLander(commandFrame(0x77, 0));
        awaitLogged(logged);

        RacPlugin.isCommander = false;
        int received = RACMessageHandler.commandsRecived;
        // While not commander, this frame must leave commandsRecived unchanged for 500 ms.
        toLander(commandFrame(0x77, 0));
        Thread.sleep(500);
        assertEquals(received, RACMessageHandler.commandsRecived);
    }

    @Test
    void aQueuedFileReachesTheLanderInParts() throws Exception {
        // 3000 random bytes from a fixed seed are expected to go out in three parts.
        byte[] data = new byte[3000];
        new Random(7).nextBytes(data);
        RacDataService dataService = SpaceSDK.inject(RacDataService.class);
        // Emptying the queue first makes this file the oldest one, so downlinkChunk picks it.
        try (var old = Files.list(QUEUE)) {
            old.forEach(f -> f.toFile().delete());
        }
        dataService.writeData("downlink-test", data);
        dataService.close("downlink-test");
        assertEquals(1, RacPlugin.queueSize);

        ByteBuffer whole = ByteBuffer.allocate(data.length);
        for (short seq = 0; seq < 3; seq++) {
            dataService.downlinkChunk();
            // Each part is 6 header bytes followed by data. Parts 0 and 1 carry 1256 bytes and
            // part 2 carries 488, and 1256 + 1256 + 488 = 3000. In the header, a first short is
            // skipped, then come the total (3) and the sequence number.
            ByteBuffer part = ByteBuffer.wrap(fromLander(6 + (seq < 2 ? 1256 : 488)));
            part.getShort();
            assertEquals(3, part.getShort());
            assertEquals(seq, part.getShort());
            whole.put(part);
        }
        assertArrayEquals(data, whole.array());
        // After the last part the file has left the queue and queueSize is back to 0.
        assertFalse(Files.exists(QUEUE.resolve("downlink-test")));
        assertEquals(0, RacPlugin.queueSize);
    }
}
