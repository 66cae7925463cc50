/*
 * Handles the "freset" command by wiping every key on the Redis connection held by the
 * RedisAdapter, then forcing an immediate OS reboot through a shell command; no reply is sent.
 */
package space.sdk.core.rac.commands;

import java.io.IOException;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.command.Command;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.command.CommandInterface;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;
import space.sdk.core.service.CommService;
import space.sdk.core.utils.CliUtil;

@Command(name = "freset")
public class FactoryResetCommand implements CommandInterface {

    @Override
    public ReplyPacket handle(CommandPacket commandPacket) {
        System.out.println("[Factory Reset] Setting back to Factory...");
        // Uses the adapter's plain (non pub/sub) connection, so connect must already have run with
        // autoload on, or this connection is null.
        RedisAdapter commAdapter = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        // drop every Redis key
        commAdapter
                .getJedisInstance()
                .sync()
                .flushall();
        System.out.println("[Factory Reset] REDIS Flushed");
        // tell Nebula to reboot
        System.out.println("[Factory Reset] Sending Reboot to Nebula...");
        try {
            // A failure to launch the reboot is only printed; the method still reports completion
            // and returns.
            CliUtil.exec("reboot -f");
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("[Factory Reset] Reset Complete...");
        // return null means “no reply packet to send back”
        return null;
    }

}
