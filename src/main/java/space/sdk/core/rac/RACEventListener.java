/*
 * Reacts to events raised on the RAC message path and keeps a few static status fields. Commands
 * and broadcasts go to the injected CommandHandler, replies are matched to their requests through
 * RACMessageHandler's reply table, and I/O changes toggle RacPlugin.isCommander. Mission-state and
 * power-level events write the "mission" hash in Redis and then call emitAutoOps, which reads that
 * hash back to pick the command sent to the "py" peer. Picture events turn a raw image with a
 * 12-byte header into a PNG.
 */
package space.sdk.core.rac;

import com.google.inject.Inject;

import fr.devnied.bitlib.BytesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.events.EventHandler;
import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.command.CommandHandler;
import space.sdk.core.rac.entities.events.BroadcastEvent;
import space.sdk.core.rac.entities.events.CommEvent;
import space.sdk.core.rac.entities.events.CommandEvent;
import space.sdk.core.rac.entities.events.IoStateChangeEvent;
import space.sdk.core.rac.entities.events.MissionStateChangeEvent;
import space.sdk.core.rac.entities.events.PowerLevelChangeEvent;
import space.sdk.core.rac.entities.events.ReplyEvent;
import space.sdk.core.rac.entities.mission.MissionState;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;
import space.sdk.core.rac.events.RACPictureReadyEvent;
import space.sdk.core.service.CommService;

public class RACEventListener implements EventInterface {

    /**
     * Counted and recorded only for directed commands; broadcasts reach the same handler without
     * touching these fields.
     */
    public static int cmdRecived = 0;
    public static String lastCommand = "na";
    public static String lastReply = "na";

    @Inject
    CommandHandler commandHandler;

    @EventHandler
    public void onCommandEvent(CommandEvent commandEvent) {
        cmdRecived++;
        lastCommand = commandEvent.getPacket().cmd;

        CommandPacket packet = commandEvent.getPacket();
        commandHandler.handleCommand(packet);
    }

    @EventHandler
    public void onIoChangeEvent(IoStateChangeEvent event) {
        // Only a change in commander role is applied and logged; an event repeating the current
        // role does nothing.
        if (event.isCommander() != RacPlugin.isCommander) {

            if (!RacPlugin.isCommander) {
                System.out.println("~~~ Taking Over Control ~~~");
                RacPlugin.isCommander = event.isCommander();
            } else {
                System.out.println("~~~ Releasing Control ~~~");
                RacPlugin.isCommander = event.isCommander();
            }
        }
    }

    @EventHandler
    public void onBroadcastEvent(BroadcastEvent broadcastEvent) {
        CommandPacket packet = broadcastEvent.getPacket();
        commandHandler.handleCommand(packet);
    }

    @EventHandler
    public void onReplyEvent(ReplyEvent replyEvent) {
        ReplyPacket replyPacket = replyEvent.getPacket();
        CommandPacket orgin = RACMessageHandler.getOrginFromReply(replyPacket);


        // Built before processReply stores this reply; a reply that no request awaits has no
        // origin and leaves lastReply as it was.
        if(orgin != null){
            lastReply = (replyPacket.success ? "ACK":"NAK") + ":" + orgin.cmd + ":" + replyPacket.message;
        }

        RACMessageHandler.processReply(replyPacket);
    }

    @EventHandler
    public void onMessageEvent(CommEvent commEvent){
    }

    /**
     * Reads the phase and highPower fields of the Redis hash "mission". PWRH is sent only when
     * highPower is "true" in any case and the phase is Surface or SurfaceExtended; every other
     * combination sends WC. For example, highPower true during any other phase still yields WC.
     */
    public static void emitAutoOps(){
        RedisAdapter redisAdapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);

        MissionState state = MissionState.valueOf(redisAdapter.getJedisInstance().sync().hget("mission", "phase"));
        boolean isPowerHour = redisAdapter.getJedisInstance().sync().hget("mission", "highPower").equalsIgnoreCase("true");

        CommandPacket packet = new CommandPacket();
        packet.from = RacPlugin.uuid;
        packet.to = "py";
        packet.id = UUID.randomUUID().toString();
        packet.data = null;

        if(isPowerHour && (state == MissionState.Surface || state == MissionState.SurfaceExtended)){
            packet.cmd = "PWRH";
            System.out.println("Power Hour Activated ;)");
        } else {
            packet.cmd = "WC";
            System.out.println("Winter is coming.");
        }

        SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class).write(packet.decode());
    }

    @EventHandler
    public void stateChangeEvent(MissionStateChangeEvent event){
        System.out.println("+++++ STATE EVENT CALLED.");
        RedisAdapter redisAdapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        if(redisAdapter != null){
            System.out.println("Mission Phase Updated: " + event.getNewState());
            redisAdapter.getJedisInstance().sync().hset("mission", "phase", event.getNewState().toString());
        } else {
            System.err.println("REDIS is not up...");
        }

        // For a lander state message this event is raised before PowerLevelChangeEvent, so this
        // emitAutoOps call reads the highPower value stored earlier, and the power event then
        // calls emitAutoOps again with the new value.
        emitAutoOps();
    }

    @EventHandler
    public void powerLevelChange(PowerLevelChangeEvent event){
       System.out.println("+++++ PWR EVENT CALLED.");
       RedisAdapter redisAdapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
       redisAdapter.getJedisInstance().sync().hset("mission", "highPower", event.isHighPowerMode() ? "true": "false");
       emitAutoOps();
    }

    @EventHandler
    public void onPictureEvent(RACPictureReadyEvent event){
        event.setCanceled(true);

        String dir = event.getPictureFile().getParent();

        int x = 0;
        int y = 0;

        // If the header cannot be read, x and y stay 0 and the conversion below still runs with
        // those values.
        try (InputStream in = Files.newInputStream(event.getPictureFile().toPath(), StandardOpenOption.READ)) {
            byte[] buffer = new byte[12];
            in.read(buffer);

            System.out.println("RAW Header: " +  BytesUtils.bytesToString(buffer));

            // Three little-endian 32-bit ints fill the 12 bytes; for example, bytes 80 02 00 00 at
            // offset 4 give a width of 640.
            ByteBuffer b = ByteBuffer.wrap(buffer);
            b.order(ByteOrder.LITTLE_ENDIAN);

            // Skip the first header field; width and height follow
            b.getInt();
            x = b.getInt();
            y = b.getInt();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // rawtoppm skips the 12 header bytes, then takes the width and height words, for example
        // "-headerskip 12 640 480".
        String convertString = "-headerskip 12 " + x + " " + y;


        System.out.println("RAW SIZE: " +  convertString);

        // The base name is everything before the first dot: "img.raw" gives "img", "a.b.raw" gives
        // "a", and a name without a dot is used whole.
        String[] parts    = event.getPictureFile().getName().split("\\.");
        String   name =  parts[0];

        System.out.println("NAME: " +  name);

        try {
            System.out.println("Generate PNG file...");
            // The PNG stored here is what copyToTmpAndConvert returns; if conversion throws,
            // nothing is stored and the error is only printed.
            event.setGeneratedFile(PictureHandler.convertToPng(dir, name, event.getPictureFile(), convertString));
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("Picture " + event.getPictureFile().getName() + " conversion completed. Ready for downlink.");

    }

}
