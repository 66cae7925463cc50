package space.sdk.core.rac.entities.packet;

import space.sdk.core.entities.comm.CommAdapter;

/**
 * The answer to a command: cmd "reply", the request's id, from the peer asked.
 */
public class ReplyPacket extends CommandPacket {
    public boolean success;
    public String message;

    private transient CommAdapter recivedBy;
    private transient CommAdapter routeTo;

    /** Fills a reply from a routed packet's JSON text. */
    public static ReplyPacket of(CommandPacket packet) {
        ReplyPacket reply = new ReplyPacket();
        reply.encode(packet.json != null ? packet.json : packet.decode());
        return reply;
    }

    public CommAdapter getRecivedBy() {
        return recivedBy;
    }

    public void setRouteTo(CommAdapter routeTo) {
        this.routeTo = routeTo;
    }

    public CommAdapter getRouteTo() {
        return routeTo;
    }
}
