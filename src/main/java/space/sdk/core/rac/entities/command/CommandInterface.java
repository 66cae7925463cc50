package space.sdk.core.rac.entities.command;

import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;

/**
 * A command that CommandHandler runs by its @Command name; null means no reply.
 */
public interface CommandInterface {
    ReplyPacket handle(CommandPacket commandPacket);
}
