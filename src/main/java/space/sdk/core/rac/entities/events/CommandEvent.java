/*
 * Wraps the addressed CommandPacket, exposed by getPacket. The cancel flag and the self-returning
 * fallback come from RacEvent.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.rac.entities.packet.CommandPacket;

/**
 * A command addressed to a node.
 */
public class CommandEvent extends RacEvent<CommandEvent> {
    private final CommandPacket packet;

    public CommandEvent(CommandPacket packet) {
        this.packet = packet;
    }

    public CommandPacket getPacket() {
        return packet;
    }
}
