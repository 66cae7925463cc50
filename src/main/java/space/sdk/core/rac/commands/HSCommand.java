/*
 * Handles the "hb" command by storing the sender's heartbeat payload in the shared HealthService
 * map.
 */
package space.sdk.core.rac.commands;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.command.Command;
import space.sdk.core.rac.entities.command.CommandInterface;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;

@Command(name = "hb")
public class HSCommand implements CommandInterface {

    public static long lastPyHb = 0;

    @Override
    public ReplyPacket handle(CommandPacket commandPacket) {
        HealthService healthService = SpaceSDK.inject(HealthService.class);

        // Stores the whole payload under the bare sender id, replacing its previous heartbeat;
        // this is the shape HealthService.getValue reads, unlike the per-field keys written for
        // broadcasts.
        healthService.getHsMap().put(commandPacket.from, commandPacket.data);

        return null;
    }

}
