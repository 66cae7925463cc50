package space.sdk.core.rac.entities.command;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.reflections.Reflections;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.command.Command;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.entities.packet.CommandPacket;
import space.sdk.core.rac.entities.packet.ReplyPacket;
import space.sdk.core.service.CommService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;

/**
 * Singleton Service for handling all command packets relating to RAC.
 */
@Singleton
public class CommandHandler implements Service<CommandHandler> {

    /**
     * A list of UUIDs whose addressed commands are accepted.
     */
    private LinkedList<String> acceptedUUIDs = new LinkedList<>();

    /**
     * A map of command interfaces and their name on auto-load
     */
    private HashMap<String, CommandInterface> commands = new HashMap<>();

    /**
     * Logger instance for all log output
     */
    private final LogServiceOld ls = SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);

    @Inject
    CommService commService;

    /**
     * Automatically registers all Command classes annotated with @Command.
     */
    public void init() {
        System.out.println(ls.info("---- Command Handler"));
        // Find all classes registered with @Command
        Reflections reflections = new Reflections("space.sdk.core.rac");
        for (Class reg : reflections.getTypesAnnotatedWith(Command.class)) {
            Command command = (Command) reg.getAnnotation(Command.class);
            if (command != null) {
                try {
                    System.out.println(ls.info("Autoload Command " + command.name() + "..."));
                    register(command.name(), (CommandInterface) reg.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    ls.fatal(ExceptionUtils.getStackTrace(e));
                    e.printStackTrace();
                }
            }
        }

        // Accept commands addressed to the RAC plugin's own UUID.
        acceptedUUIDs.add(RacPlugin.uuid);
    }

    /**
     * Executes the registered command for a packet if it is addressed to an accepted UUID
     * or to nobody. Unknown commands are ignored.
     *
     * @param packet CommandPacket the command packet loaded from incoming data
     */
    public void handleCommand(CommandPacket packet) {
        if (commands.containsKey(packet.cmd))
            if (acceptedUUIDs.contains(packet.to) || packet.to == null) {
                if (packet.to != null) {
                    System.out.println("Received Valid Command: " + packet.cmd);
                }

                ReplyPacket reply = commands.get(packet.cmd).handle(packet);

                if (packet.to != null && reply != null) {
                    reply.setRouteTo(reply.getRecivedBy());
                    commService.route(reply, reply.getRouteTo().getClass());
                }
            }
    }

    /**
     * Method for auto-load loading a command to this memory map.
     *
     * @param name    the command name
     * @param command the command implementation
     */
    public void register(String name, CommandInterface command) {
        commands.put(name, command);
    }

    /**
     * Returns hashmap of all CommandInterface References
     *
     * @return the registered commands by name
     */
    public HashMap<String, CommandInterface> getCommands() {
        return commands;
    }

    public String getName() {
        return "CommandInterface Service";
    }

    @Override
    public void register(CommandHandler obj) {
    }

    public LogServiceOld getLogger() {
        return ls;
    }

    public void addUUID(String uuid) {
        acceptedUUIDs.add(uuid);
    }

}
