package space.sdk.core.rac.entities.events;

import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;

/**
 * A reply to a command this node sent, read as a ReplyPacket from the routed packet.
 */
public class ReplyEvent extends RacEvent<ReplyEvent> {
    private final ReplyPacket packet;

    public ReplyEvent(CommandPacket packet) {
        this.packet = ReplyPacket.of(packet);
    }

    public ReplyPacket getPacket() {
        return packet;
    }
}
