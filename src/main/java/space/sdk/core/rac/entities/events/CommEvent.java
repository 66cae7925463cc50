/*
 * Holds the routed CommandPacket for listeners through getPacket. The cancel flag and the fallback
 * come from RacEvent.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.rac.entities.packet.CommandPacket;

/**
 * Fired for every routed packet.
 */
public class CommEvent extends RacEvent<CommEvent> {
    private final CommandPacket packet;

    public CommEvent(CommandPacket packet) {
        this.packet = packet;
    }

    public CommandPacket getPacket() {
        return packet;
    }
}
