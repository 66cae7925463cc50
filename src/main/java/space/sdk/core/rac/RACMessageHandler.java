/*
 * Routes packets arriving from comm adapters into typed events, tracks requests awaiting replies,
 * sends bytes out over the egress adapters and decodes binary lander frames. route always raises a
 * CommEvent first and then exactly one of BroadcastEvent, ReplyEvent or CommandEvent.
 * handleBinaryMessage handles state and command frames only while RacPlugin.isCommander is set. It
 * checks their additive checksums and turns them either into mission and power events or into a
 * CommandPacket written to Redis. Counters and the last state message are kept in static fields
 * that other classes share.
 */
package space.sdk.core.rac;

import com.google.gson.JsonArray;

import fr.devnied.bitlib.BytesUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.comm.MessageHandler;
import space.sdk.core.entities.comm.Packet;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.events.BroadcastEvent;
import space.sdk.core.rac.entities.events.CommEvent;
import space.sdk.core.rac.entities.events.CommandEvent;
import space.sdk.core.rac.entities.events.MissionStateChangeEvent;
import space.sdk.core.rac.entities.events.PowerLevelChangeEvent;
import space.sdk.core.rac.entities.events.ReplyEvent;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.mission.MissionState;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;
import space.sdk.core.rac.entities.serial.LanderMsg;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.entities.serial.SerialCommand;
import space.sdk.core.rac.entities.serial.SerialCommandTable;
import space.sdk.core.service.CommService;

public class RACMessageHandler implements MessageHandler {
    public static String myId = "nebula";

    /**
     * Keys are "peer.id". awaitReply uses the request's to, while the lookups use the reply's
     * from, so a reply must come from the peer the request was sent to. A key holds the request
     * until its first reply replaces it.
     */
    public static ConcurrentHashMap<String, CommandPacket> replys = new ConcurrentHashMap<String, CommandPacket>();

    public static LinkedList<CommAdapter> egressAdapters = new LinkedList<CommAdapter>();

    public static LanderStateMsg landerStateMsg = null;
    public static int commandsRecived = 0;
    public static int acks = 0;
    public static int naks = 0;
    public static int queueSize = 0;
    public static int pings = 0;

    public enum MsgType {
        STATE((short) 0xFF),
        CMD((short) 0x01);

        private short type;

        MsgType(short type) {
            this.type = type;
        }

        public short getType(){
            return type;
        }
    }

    public boolean route(Packet packet) {
        CommandPacket p = (CommandPacket)packet;

        new CommEvent(p).call();

        // The null-recipient check comes first, so a packet with no recipient is handled as a
        // broadcast even if its cmd is "reply".
        if(p.to == null){
            new BroadcastEvent(p).call();
            return true;
        }

        if(p.cmd.equalsIgnoreCase("reply")){
            new ReplyEvent(p).call();
            return true;
        }

        new CommandEvent(p).call();

        return true;
    }

    /**
     * Writes the same bytes to each enabled adapter in list order; a disabled adapter is skipped
     * with a log line rather than an error.
     */
    public static void routeMessageOut(byte [] bytes){
        for(CommAdapter commAdapter: egressAdapters){
            if(commAdapter.isEnabled()) {
                commAdapter.write(bytes);
            } else {
                System.err.println("!!! Adapter not enabled: " + commAdapter.getClass().getSimpleName());
            }
        }
    }

    /**
     * For example, a request with to "py" and id "42" is stored under "py.42", and a later reply
     * with from "py" and id "42" finds it.
     */
    public static boolean awaitReply(CommandPacket packet){
        replys.put(packet.to + "." + packet.id, packet);
        return true;
    }

    public static CommandPacket getOrginFromReply(CommandPacket packet){
        // Returns the request only while the stored value is not a ReplyPacket; once processReply
        // has stored a ReplyPacket under the key, further lookups for that key return null.
        if(replys.containsKey(packet.from + "." + packet.id) && !(replys.get(packet.from + "." + packet.id) instanceof ReplyPacket)){
            return replys.get(packet.from + "." + packet.id);
        } else {
            return null;
        }
    }

    public static boolean processReply(CommandPacket packet){

        // A reply with no pending request is not stored and yields false; otherwise the reply
        // replaces its request under the same key.
        if(getOrginFromReply(packet) != null){
            replys.put((packet.from + "." + packet.id), packet);
        } else {
            return false;
        }

        return true;
    }

    public static void handleBinaryMessage(ByteBuffer finalBuffer) throws Exception {

        System.out.println("[IN] >> " + BytesUtils.bytesToString(finalBuffer.array()));

        LanderMsg landerMsg = new LanderMsg(finalBuffer.array());

        if(landerMsg == null){
            throw new Exception("Failed to convert to a RS422Message Strut :(");
        }

        // 0xF0 marks a lander state message, 0xA5 a command
        if(Byte.toUnsignedInt(landerMsg.getType()) == 0xF0){
            // THIS SHOULD BE PROCESSED BY ONLY THE MAIN STATEMACHINE CONTROLER
            if(RacPlugin.isCommander){

                // Only the commander parses state frames; on other nodes they are dropped without
                // counting or error.
                LanderStateMsg msg = (LanderStateMsg) LanderStateMsg.fromArray(new LanderStateMsg(), finalBuffer.array());

                if(msg == null){
                    RacPlugin.setLastError(RacError.LP_D_BAD);
                    throw new Exception("Invalid State MSG Strut :(");
                }

                // The checksum is the plain sum of the unsigned values of every byte except the
                // last four. For example, leading bytes F0 01 02 give 240 + 1 + 2 = 243. Any
                // mismatch drops the frame after recording LP_CHKS_BAD.
                int chk = 0;

                // Calculate Checksum
                for (byte c:  ArrayUtils.subarray(msg.getArray(), 0, msg.getSize() - 4)) {
                    chk += Byte.toUnsignedInt(c);
                }

                if(chk != msg.checksum){
                    RacPlugin.setLastError(RacError.LP_CHKS_BAD);
                    System.err.println("[CHECKSUM ERROR]: Invalid Checksum from Lander Received: " + msg.checksum + " but expected " + chk + ". Throwing away packet.");
                    return; // Bad checksum.
                }

                // An accepted frame updates both this field and RacPlugin's copy, along with the
                // receive time.
                landerStateMsg = msg;

                RacPlugin.lastLanderStateMsg = msg;
                RacPlugin.lastMsgRecivedFromLander = System.currentTimeMillis();

                MissionState state = MissionState.fromByte(msg.mode);
                boolean powerMode = (msg.hp == 1);

                System.out.println("MS: " + state.name());
                System.out.println("HPM: " + (powerMode ? "ON" : "OFF"));

                // Each event is raised before its MissionService field is updated, so handlers
                // still see the previous value in that field.
                new MissionStateChangeEvent(state).call();
                MissionService.state = state;

                new PowerLevelChangeEvent(powerMode).call();
                MissionService.powerHourMode = powerMode;

                // timeInSec is in seconds; multiplying by 1000L keeps the product in long
                // arithmetic, so large values do not overflow int.
                long time = msg.timeInSec * 1000L;

                if(Math.abs(TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - time))) > 30){
                    // Clock drift against the lander is not acted on.
                }
            }
        } else if (Byte.toUnsignedInt(landerMsg.getType()) == 0xA5) {

            // Dropped command frames are neither counted in commandsRecived nor logged to the
            // health service.
            if(!RacPlugin.isCommander){
                return; // Are we the commander? If not drop packet
            }

            commandsRecived++;

            try {

                SerialCommand command = (SerialCommand) SerialCommand.fromArray(new SerialCommand(), finalBuffer.array());

                // This throw lands in the catch below, so a frame that cannot be parsed is only
                // printed and counted as a NAK.
                if (command == null) {
                    RacPlugin.setLastError(RacError.CMD_D_BAD);
                    naks++;
                    throw new Exception("Can not readIn SerialCommand.");

                }

                // Same additive checksum as for state frames, but taken over every byte except the
                // last two.
                int chk = 0;
                for (byte b : ArrayUtils.subarray(command.getArray(), 0, command.getSize() - 2))
                    chk += Byte.toUnsignedInt(b);

                if(chk != command.checksum){
                    RacPlugin.setLastError(RacError.CMD_CHKS_BAD);
                    System.err.println("[CHECKSUM ERROR]: Invalid Checksum from Command Received: " + command.checksum + " but expected " + chk +  ". Throwing away packet.");

                    // commandReply is set to 2 on each rejection path and to 1 on success, and
                    // every outcome after parsing is appended to the health service's command log.
                    command.commandReply = 2;
                    naks++;

                    HealthService healthService = SpaceSDK.inject(HealthService.class);
                    healthService.commandLog.add(command);

                    return; // Bad checksum.
                }

                System.out.println(command.toString());

                // The command id selects a table entry whose route and name become the packet's to
                // and cmd; the packet carries an empty JSON array as data and a fresh random id.
                SerialCommandTable serialCommand = SerialCommandTable.getCommandFromShort(command.commandId);

                if(serialCommand != null){
                    CommandPacket packet = new CommandPacket();

                    packet.to = serialCommand.getRouteTo();
                    packet.from = "rs-422";
                    packet.id = String.valueOf(UUID.randomUUID());
                    packet.cmd = serialCommand.getName();

                    JsonArray array = new JsonArray();

                    packet.data = array;

                    System.out.println("Sending over commanding:\n" + packet.decode());

                    command.commandReply = 1;

                    HealthService healthService = SpaceSDK.inject(HealthService.class);
                    healthService.commandLog.add(command);

                    SpaceSDK.getInstance().getInjector().getInstance(CommService.class).getAdapterOfType(RedisAdapter.class).write(packet.decode());
                } else {
                    RacPlugin.setLastError(RacError.CMD_404);
                    System.err.println("[CMD ERROR]: Invalid Command Received.");
                    command.commandReply = 2;
                    naks++;

                    HealthService healthService = SpaceSDK.inject(HealthService.class);
                    healthService.commandLog.add(command);
                }
            } catch (Exception e){
                e.printStackTrace();
                System.err.println("Unable to readin SerialCommand...");
            }
        } else {
            // Any type byte other than 0xF0 or 0xA5 raises an error to the caller.
            throw new Exception("Invalid MSG Type from Lander...");
        }
    }
}
