/*
 * Keeps the latest health data reported by other nodes in a concurrent map. Heartbeat broadcasts
 * add one entry per field under "sender.field", HSCommand stores whole payloads under the bare
 * sender through getHsMap, and getValue reads a field back as a typed value with a fallback.
 */
package space.sdk.core.rac.entities.health;

import com.google.gson.JsonElement;
import com.google.inject.Singleton;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.events.EventHandler;
import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.rac.entities.events.BroadcastEvent;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.serial.RacDiagData;
import space.sdk.core.rac.entities.serial.SerialCommand;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;

@Singleton
public class HealthService implements Service<HealthService>, EventInterface {

    private ConcurrentHashMap<String, JsonElement> hsMap = new ConcurrentHashMap<>();

    public LinkedList<RacDiagData> dataLog = new LinkedList<>();
    public LinkedList<SerialCommand> commandLog = new LinkedList<>();

    public void init() {
        System.out.println("--- Health Service");
    }

    @EventHandler
    public void onBroadcastEvent(BroadcastEvent event) {
        CommandPacket packet = event.getPacket();
        // Only "hb" broadcasts are recorded, matched without regard to case; the data must be a
        // JSON object, since getAsJsonObject fails on anything else. For example, a packet from
        // "obc" with data {"cpu":5} stores 5 under "obc.cpu".
        if (packet.cmd.equalsIgnoreCase("hb")) {
            for(Map.Entry<String, JsonElement> e : packet.data.getAsJsonObject().entrySet()) {
                hsMap.put(packet.from + "." + e.getKey(), e.getValue());
            }
        }
    }

    public String getName() {
        return "Health Service";
    }

    @Override
    public void register(HealthService obj) {
    }

    public LogServiceOld getLogger() {
        return SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);
    }

    public ConcurrentHashMap<String, JsonElement> getHsMap() {
        return hsMap;
    }

    /**
     * The incoming result argument is overwritten on every path, so only its type matters. The
     * value stored under key must be a JSON object holding field; a missing key, a missing field,
     * or a type other than int, String, float, double or boolean (boxed or primitive) gives
     * defaultValue. For example, with "obc" mapped to {"temp":21}, getValue(Integer.class, "obc",
     * "temp", null, 0) returns 21, and asking for "volt" returns 0.
     */
    public <A> A getValue(Class<A> type, String key, String field, A result, A defaultValue) {
        if (hsMap.containsKey(key)) {
            if (hsMap.get(key).getAsJsonObject().has(field)) {
                if (int.class == type || Integer.class.isAssignableFrom(type)) {
                    result = (A) Integer.valueOf(hsMap.get(key).getAsJsonObject().get(field).getAsInt());
                } else if (String.class.isAssignableFrom(type)) {
                    result = (A) hsMap.get(key).getAsJsonObject().get(field).getAsString();
                } else if (float.class == type || Float.class.isAssignableFrom(type)) {
                    result = (A) Float.valueOf(hsMap.get(key).getAsJsonObject().get(field).getAsFloat());
                } else if (double.class == type || Double.class.isAssignableFrom(type)) {
                    result = (A) Double.valueOf(hsMap.get(key).getAsJsonObject().get(field).getAsDouble());
                } else if (boolean.class == type || Boolean.class.isAssignableFrom(type)) {
                    result = (A) Boolean.valueOf(hsMap.get(key).getAsJsonObject().get(field).getAsBoolean());
                } else {
                    result = defaultValue;
                }
            } else {
                result = defaultValue;
            }
        } else {
            result = defaultValue;
        }
        return result;
    }

}
