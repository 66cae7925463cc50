/*
 * Drives the running plug-in through the Redis "commanding" channel set up by PluginRig and checks
 * the effects. It covers heartbeats stored in HealthService, the command counters in
 * RACEventListener, freset flushing Redis, reply matching, the commander's own heartbeat and the
 * watchdog's Redis reconnect. Handling happens on other threads, so each test publishes JSON and
 * then polls with waitFor. All tests share one started plug-in and its static counters. Assertions
 * therefore compare against values read at the start of the test rather than fixed numbers.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static space.sdk.core.rac.PluginRig.*;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.tasks.EmitHSTask;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;

class CommandingTest {
    private final HealthService health = SpaceSDK.inject(HealthService.class);

    @BeforeAll
    static void start() throws Exception {
        PluginRig.start();
    }

    /**
     * Gives each packet a fresh random id. A null "to" leaves that field out, which makes the
     * packet a broadcast. data is inserted as it stands, so it must already be JSON. Example:
     * packet(null, "py", "hb", "{}") gives {"from":"py","id":"…","cmd":"hb","data":{}}.
     */
    private static String packet(String to, String from, String cmd, String data) {
        return "{" + (to == null ? "" : "\"to\":\"" + to + "\",") + "\"from\":\"" + from + "\",\"id\":\""
                + UUID.randomUUID() + "\",\"cmd\":\"" + cmd + "\",\"data\":" + data + "}";
    }

    @Test
    void hbToThisNodeStoresTheSendersData() throws Exception {
        // The counter is read first because earlier tests may already have raised it.
        int received = RACEventListener.cmdRecived;
        publish(packet("nebula", "cam", "hb", "{\"up\":7}"));
        waitFor(() -> health.getHsMap().containsKey("cam"));
        assertEquals(7, health.getHsMap().get("cam").getAsJsonObject().get("up").getAsInt());
        assertEquals(received + 1, RACEventListener.cmdRecived);
        assertEquals("hb", RACEventListener.lastCommand);
    }

    @Test
    void aCommandToAnotherNodeOrOfNoNameRunsNothing() throws Exception {
        int received = RACEventListener.cmdRecived;
        publish(packet("other", "cam2", "hb", "{}"));
        publish(packet("nebula", "cam2", "nothing", "{}"));
        // Both packets are expected to count as received. Neither may store a heartbeat for cam2:
        // the first is addressed to another node and the second names no known command.
        waitFor(() -> RACEventListener.cmdRecived == received + 2);
        assertEquals("nothing", RACEventListener.lastCommand);
        assertFalse(health.getHsMap().containsKey("cam2"));
    }

    @Test
    void fresetFlushesRedis() throws Exception {
        // A key set beforehand must be gone after freset, which shows Redis was flushed.
        redis.set("freset-test", "1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured because completion shows only as printed text. The finally
        // block restores it even if waitFor fails.
        System.setOut(new PrintStream(printed, true));
        try {
            publish(packet("nebula", "py", "freset", "[]"));
            waitFor(() -> printed.toString().contains("Reset Complete"));
        } finally {
            System.setOut(out);
        }
        assertEquals(0, redis.exists("freset-test"));
        assertTrue(printed.toString().contains("reboot stand-in: reboot -f"));
    }

    @Test
    void aBroadcastHbLandsWholeAndFieldByField() throws Exception {
        // A broadcast hb is expected to be stored whole under the sender and also field by field
        // under "sender.field", here "py.temp1".
        publish(packet(null, "py", "hb", "{\"temp1\":21.5}"));
        waitFor(() -> health.getHsMap().containsKey("py.temp1"));
        assertEquals(21.5, health.getHsMap().get("py.temp1").getAsDouble());
        assertEquals(21.5, health.getHsMap().get("py").getAsJsonObject().get("temp1").getAsDouble());
    }

    @Test
    void theFirstReplyToAnAwaitedRequestSetsLastReply() throws Exception {
        CommandPacket request = new CommandPacket();
        request.to = "py";
        request.id = UUID.randomUUID().toString();
        request.cmd = "PWRH";
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured so the test can check that no exception was printed. The
        // reply published here was never awaited, and the later cam5 heartbeat marks that it has
        // been handled.
        System.setErr(new PrintStream(printed, true));
        try {
            publish(packet("nebula", "py", "reply", "[]"));
            publish(packet("nebula", "cam5", "hb", "{}"));
            waitFor(() -> health.getHsMap().containsKey("cam5"));
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString().contains("Exception"), printed.toString());

        // The request is registered as awaited before its reply is published. The failed reply
        // with message "busy" is expected to show in lastReply as "NAK:PWRH:busy".
        RACMessageHandler.awaitReply(request);
        String reply = "{\"to\":\"nebula\",\"from\":\"py\",\"id\":\"" + request.id
                + "\",\"cmd\":\"reply\",\"success\":false,\"message\":\"busy\"}";
        publish(reply);
        waitFor(() -> "NAK:PWRH:busy".equals(RACEventListener.lastReply));

        CommandPacket second = new CommandPacket();
        second.encode(reply);
        // A second copy of the same reply is expected to be refused, so only the first reply
        // counts.
        assertFalse(RACMessageHandler.processReply(second));
    }

    @Test
    void theCommanderSendsItsHeartbeat() throws Exception {
        RacPlugin.isCommander = true;
        published.clear();
        new EmitHSTask().run();
        // The commander's heartbeat must come from "nebula" with no "to" field, that is as a
        // broadcast, and with these keys in its data object.
        JsonObject hb = awaitPublished(p -> "hb".equals(p.get("cmd").getAsString()) && "nebula".equals(p.get("from").getAsString()));
        assertFalse(hb.has("to"));
        for (String key : new String[] {"cmd", "cmdcound", "time", "reply"}) {
            assertTrue(hb.getAsJsonObject("data").has(key), key);
        }
    }

    @Test
    void theWatchdogReconnectsRedisWithItsPasswordAndCommandsFlowAgain() throws Exception {
        RedisAdapter adapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        // The count of Lettuce threads is taken first, so the end of the test can check that the
        // reconnect leaves no extra client threads.
        long lettuceThreads = lettuceThreads();
        // The password is set both in the config and on the server before the disconnect, so the
        // watchdog's reconnect can succeed only if it uses the password.
        SpaceSDK.inject(ConfigService.class).setup("redis_pass", "rac-test");
        redis.configSet("requirepass", "rac-test");
        try {
            adapter.disconnect();
            assertFalse(adapter.isAlive());
            SpaceSDK.inject(CommService.class).checkWatchdogs();
            assertTrue(adapter.isAlive());
            publish(packet("nebula", "cam3", "hb", "{}"));
            waitFor(() -> health.getHsMap().containsKey("cam3"));
        } finally {
            // The server password is cleared in finally so that later tests connect without one.
            redis.configSet("requirepass", "");
        }
        waitFor(() -> lettuceThreads() <= lettuceThreads);
    }

    private static long lettuceThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("lettuce-")).count();
    }
}
