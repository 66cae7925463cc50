/*
 * Test harness shared by the test classes. start runs once per JVM: it writes GPIO values and a
 * config file, connects to Redis and subscribes to "commanding", opens the lander end of the pty,
 * and starts the SDK without its schedule. Every message on the channel, the plug-in's own
 * included, lands in published, and awaitPublished drains it. toLander and fromLander talk over
 * the pty, while stateFrame and commandFrame build checksummed frames.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fazecast.jSerialComm.SerialPort;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import space.sdk.core.SpaceSDK;

/**
 * Starts the plug-in once through the host's start, schedule off, against the Redis and the pty
 * that stubs/services.sh brings up; plays the lander on the pty's far end and "py" on Redis.
 */
final class PluginRig {
    static final Path DOWNLOAD = Paths.get("target", "download").toAbsolutePath();
    static final Path QUEUE = Paths.get("/var/nebula/data/queue");
    static RedisCommands<String, String> redis;
    static final BlockingQueue<JsonObject> published = new LinkedBlockingQueue<>();
    private static SerialPort lander;

    static synchronized void start() throws Exception {
        // lander is set during the first start, so calls from later test classes return here.
        if (lander != null) {
            return;
        }
        Files.createDirectories(DOWNLOAD);
        Files.createDirectories(QUEUE);
        // Pin values are written before SpaceSDK.start, so the plug-in finds them when it starts
        // up.
        gpio(20, 1);
        gpio(89, 0);
        gpio(60, 1);
        // The file named by the config.file property points Redis at localhost, the serial adapter
        // at the plug-in end of the pty, and downloads at DOWNLOAD.
        Files.writeString(Paths.get(System.getProperty("config.file")), "redis_ips=127.0.0.1\n"
                + "serial-port=/tmp/rac-tty-plugin\ndownload_dir=" + DOWNLOAD + "\n");
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
        redis = client.connect().sync();
        StatefulRedisPubSubConnection<String, String> subscriber = client.connectPubSub();
        subscriber.addListener(new RedisPubSubAdapter<String, String>() {
            @Override
            public void message(String channel, String message) {
                // Runs on a Lettuce thread. The blocking queue hands each parsed packet to the
                // test threads.
                published.add(JsonParser.parseString(message).getAsJsonObject());
            }
        });
        subscriber.sync().subscribe("commanding");
        lander = SerialPort.getCommPort("/tmp/rac-tty-lander");
        assertTrue(lander.openPort(), "lander end of the pty");
        // Semi-blocking reads wait up to 3000 ms for the first byte, then return what is
        // available.
        lander.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 3000, 0);
        // Drops bytes left in the pty from earlier runs.
        lander.flushIOBuffers();
        SpaceSDK.start(false);
    }

    static void gpio(int pin, int value) throws Exception {
        Path dir = Paths.get(System.getProperty("gpio.root"), "gpio" + pin);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("value"), value + "\n");
    }

    static void publish(String json) {
        redis.publish("commanding", json);
    }

    /** The next packet on the commanding channel that matches, within 5 s. */
    static JsonObject awaitPublished(Predicate<JsonObject> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Packets that do not match are taken off the queue and dropped. Each poll waits only for
        // what remains of the 5 s, and a null from a timed-out poll ends the loop.
        for (JsonObject packet; (packet = published.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (match.test(packet)) {
                return packet;
            }
        }
        return fail("nothing matching was published");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 50 times, 100 ms apart, about 5 s in all, then asserts the condition once
        // more.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void toLander(byte[] frame) {
        lander.writeBytes(frame, frame.length);
    }

    /** Waits until n bytes came out at the lander's end, or 3 s pass with none. */
    static byte[] fromLander(int n) {
        byte[] bytes = new byte[n];
        int read = 0;
        // Each read fills the array from offset read onward. A return of 0 or less ends the loop,
        // so a timeout gives a shorter array.
        for (int got; read < n && (got = lander.readBytes(bytes, n - read, read)) > 0; ) {
            read += got;
        }
        return java.util.Arrays.copyOf(bytes, read);
    }

    /** A state message (0xF0) with its checksum, plus delta on the checksum. */
    static byte[] stateFrame(int mode, int hp, int delta) {
        // The first 7 bytes are type, mode, hp and the big-endian seconds. The 4-byte checksum is
        // the unsigned sum of those 7 bytes plus delta.
        ByteBuffer frame = ByteBuffer.allocate(11).put((byte) 0xF0).put((byte) mode).put((byte) hp)
                .putInt((int) (System.currentTimeMillis() / 1000));
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += Byte.toUnsignedInt(frame.get(i));
        }
        return frame.putInt(sum + delta).array();
    }

    /** A command (0xA5) with its checksum, plus delta on the checksum. */
    static byte[] commandFrame(int code, int delta) {
        // The reply byte is 0, so the big-endian short checksum is 0xA5 + code + delta. Example:
        // code 0x31 gives 165 + 49 = 214, and delta 3 makes it 217.
        return ByteBuffer.allocate(5).put((byte) 0xA5).put((byte) code).put((byte) 0)
                .putShort((short) (0xA5 + code + delta)).array();
    }
}
