/*
 * Every 3 seconds, and only on the commander, builds a heartbeat JSON from RACEventListener's last
 * command, command count and last reply, plus the current time. It wraps that JSON in an "hb"
 * CommandPacket sent from this node's uuid, gives the packet a fresh random id, and writes it
 * through the Redis adapter. The JSON keys are "cmd", "cmdcound", "time" and "reply".
 */
package space.sdk.core.rac.tasks;

import com.google.gson.JsonObject;

import java.util.UUID;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RACEventListener;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.service.CommService;

@ScheduleTask(name = "emit-hs", delay = 3 * 1000, period = 3 * 1000)
public class EmitHSTask extends NebulaTask {
	public EmitHSTask() {
	}


	@Override
	public void run() {
		try {
			if (RacPlugin.isCommander) {
				JsonObject hs = new JsonObject();
				hs.addProperty("cmd", RACEventListener.lastCommand);
				hs.addProperty("cmdcound", RACEventListener.cmdRecived);
				hs.addProperty("time", System.currentTimeMillis());
				hs.addProperty("reply", RACEventListener.lastReply);
				CommandPacket commandPacket = new CommandPacket();
				commandPacket.to = null;
				commandPacket.from = RacPlugin.uuid;
				commandPacket.cmd = "hb";
				commandPacket.data = hs;
				commandPacket.id = UUID.randomUUID().toString();
				RedisAdapter adapter = SpaceSDK.getInstance().getInjector().getInstance(CommService.class).getAdapterOfType(RedisAdapter.class);
				// When no Redis adapter is registered, the heartbeat is silently dropped.
				if (adapter != null) {
					adapter.write(commandPacket.decode());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
