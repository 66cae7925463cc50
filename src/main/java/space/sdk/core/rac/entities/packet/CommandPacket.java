package space.sdk.core.rac.entities.packet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;

import space.sdk.core.entities.comm.Packet;

/**
 * A packet on the Redis commanding channel, carried as JSON text with these fields.
 */
public class CommandPacket extends Packet {
    public String to;
    public String from;
    public String id;
    public String cmd;
    public JsonElement data;

    /** The JSON text this packet was filled from, so a reply keeps the fields a command lacks. */
    transient String json;

    /** Fills this packet's fields from JSON text. */
    public void encode(String json) {
        this.json = json;
        new GsonBuilder().registerTypeAdapter(getClass(), (InstanceCreator<CommandPacket>) type -> this)
                .create().fromJson(json, getClass());
    }

    /** Gives the packet as JSON text. */
    @Override
    public String decode() {
        return new Gson().toJson(this);
    }
}
