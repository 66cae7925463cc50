/*
 * Connects to Redis through Sentinel and carries the command channel. connect builds one sentinel
 * URI from configuration, opens a plain connection for key commands plus separate subscribe and
 * publish connections, and attaches a listener that turns each channel message into a
 * CommandPacket for CommService. write publishes onto that same channel, while disconnect and
 * reboot tear down and rebuild all three clients. connect must run before any member that touches
 * a connection, and the connections are created only when autoload is on.
 */
package space.sdk.core.rac.entities.comm;

import com.google.inject.Singleton;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.pubsub.RedisPubSubListener;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.watchdog.Watchdog;
import space.sdk.core.entities.watchdog.WatchdogInterface;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.ThreadService;

@Singleton
@Watchdog
public class RedisAdapter extends CommAdapter implements WatchdogInterface {

    private RedisClient redisClient;
    private RedisClient subClient;
    private RedisClient pubClient;
    private StatefulRedisPubSubConnection<String, String> SubConnection;
    private StatefulRedisPubSubConnection<String, String> PubConnection;
    private StatefulRedisConnection<String, String> redisConnection;

    /**
     * These defaults are replaced from configuration in connect; commandChannel is never
     * reconfigured, so reads and writes always use the same channel.
     */
    private String ip = "127.0.0.1"; private int port = 6379; private String auth = ""; private boolean autoload = true; private String commandChannel = "commanding";

    public String currentHostName;

    public int currentPort;

    /**
     * Kept so that the subscribe and publish clients reach the same sentinel-resolved master as
     * the main client.
     */
    public RedisURI connectUri;

    /**
     * Resolved from the injector when the adapter is constructed, so SpaceSDK must already be
     * initialised.
     */
    private final LogServiceOld ls = SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);

    public void connect() {
        ConfigService configService = SpaceSDK.getInstance().getInjector().getInstance(ConfigService.class);
        this.ip = configService.getValue("redis_ips", "192.168.210.150,192.168.210.151");
        this.port = Integer.parseInt(configService.getValue("redis_port", "6379"));
        this.auth = configService.getValue("redis_pass", "");
        this.autoload = Boolean.parseBoolean(configService.getValue("redis_autoload", "true"));

        if (this.autoload) {
            System.out.println(ls.info("Starting up the REDIS Comm Adapter..."));
            System.out.println("~~~ Attempting to connect to: " + this.ip);
            // The configured value is a comma-separated list: the first entry seeds the builder
            // and the rest are added as further sentinels. For example, "a,b,c" gives seed "a" and
            // extra sentinels "b" and "c", while a single entry gives an empty copy and no extras.
            String[] parts = this.ip.split(",");
            String[] otherParts = Arrays.copyOfRange(parts, 1, parts.length);

            // Build the RedisURI.Builder starting from the first sentinel
            RedisURI.Builder builder = RedisURI.Builder.sentinel(parts[0], "mymaster");

            // Add in any other sentinels
            for (String sentinel : otherParts) {
                builder.withSentinel(sentinel);
            }

            if (!this.auth.isEmpty()) {
                builder.withPassword(this.auth.toCharArray());
            }

            // Finally create the RedisURI
            this.connectUri = builder.build();
            this.redisClient = RedisClient.create(this.connectUri);
            this.redisConnection = this.redisClient.connect();

            this.setEnabled(true);
            System.out.println(ls.info("Redis is connected and listening on channel " + commandChannel + " for messages"));
            // A client for each connection, so that the listener's blocking calls on the other two
            // are not answered on the listener's own thread.
            this.subClient = RedisClient.create(this.connectUri);
            this.SubConnection = this.subClient.connectPubSub();
            this.pubClient = RedisClient.create(this.connectUri);
            this.PubConnection = this.pubClient.connectPubSub();
            SubConnection.addListener(new RedisPubSubListener<String, String>() {
                @Override
                public void message(String channel, String message) {
                    if (channel.equalsIgnoreCase(commandChannel)) {
                        CommandPacket commandPacket = new CommandPacket();
                        commandPacket.encode(message);
                        // Only the most recent sender:id pair is remembered, so a command repeated
                        // back to back is dropped, but one that reappears after a different
                        // command runs again.
                        if (!lastCmdId.equalsIgnoreCase(commandPacket.from + ":" + commandPacket.id)) {
                            lastCmdId = commandPacket.from + ":" + commandPacket.id;
                            SpaceSDK.getInstance().getInjector().getInstance(CommService.class).handle(commandPacket);
                        }
                    }
                }

                @Override
                public void message(String pattern, String channel, String message) {

                }

                @Override
                public void subscribed(String channel, long count) {

                }

                @Override
                public void psubscribed(String pattern, long count) {

                }

                @Override
                public void unsubscribed(String channel, long count) {

                }

                @Override
                public void punsubscribed(String pattern, long count) {

                }
            });
            // The listener is added before subscribing, so the first message delivered on the
            // channel already has a handler.
            this.SubConnection.sync().subscribe(this.commandChannel);
        }
    }

    public void disconnect() {
        // Assumes connect created every connection; with autoload off these fields stay null.
        // Connections are closed before their clients are shut down.
        this.SubConnection.close();
        this.PubConnection.close();
        this.redisConnection.close();
        this.redisClient.shutdown();
        this.subClient.shutdown();
        this.pubClient.shutdown();
        if (SpaceSDK.getInstance().getInjector().getInstance(ThreadService.class).isRunning("redis-sub")) {
            SpaceSDK.getInstance().getInjector().getInstance(ThreadService.class).killThread("redis-sub");
        }
    }

    public void read() {
        // Leave it empty, handled by connect
    }

    public void write(String msg) {
        this.write(msg.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void write(byte[] message) {
        // Bytes are decoded as UTF-8 and published on the command channel, so this adapter's own
        // subscription also receives them and routes them as commands unless the sender:id matches
        // the last one seen.
        this.PubConnection.sync().publish(this.commandChannel, new String(message, StandardCharsets.UTF_8));
    }

    public boolean isAlive() {
        // Only the subscribe connection is checked; the main and publish connections are not.
        return this.SubConnection.isOpen();
    }

    public void reboot() {
        // With autoload off nothing was connected, so there is nothing to rebuild.
        if (this.autoload) {
            disconnect();
            connect();
        }
    }

    public StatefulRedisConnection<String, String> getJedisInstance() {
        return redisConnection;
    }

    public String lastCmdId = "";
}
