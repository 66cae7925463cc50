/*
 * Carries the CommandPacket given at construction, read back by getPacket. Cancelling and the
 * fallback come from RacEvent.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.rac.entities.packet.CommandPacket;

/**
 * A packet with no recipient.
 */
public class BroadcastEvent extends RacEvent<BroadcastEvent> {
    private final CommandPacket packet;

    public BroadcastEvent(CommandPacket packet) {
        this.packet = packet;
    }

    public CommandPacket getPacket() {
        return packet;
    }
}
