// Stand-in for the SpaceSDK host, which is not available: keeps the adapters and message handlers.
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.entities.comm.MessageHandler;
import space.sdk.core.entities.comm.Packet;
import space.sdk.core.entities.watchdog.Watchdog;
import space.sdk.core.entities.watchdog.WatchdogInterface;

@Singleton
public class CommService {
    private final List<CommAdapter> adapters = new CopyOnWriteArrayList<>();
    private final List<MessageHandler> handlers = new CopyOnWriteArrayList<>();

    public void register(CommAdapter adapter, boolean connect) {
        adapters.add(adapter);
        if (connect) {
            adapter.connect();
        }
    }

    public void registerHandler(MessageHandler handler) {
        handlers.add(handler);
    }

    public <T> T getAdapterOfType(Class<T> type) {
        for (CommAdapter adapter : adapters) {
            if (adapter.getClass() == type) {
                return type.cast(adapter);
            }
        }
        return null;
    }

    public void handle(Packet packet) {
        for (MessageHandler handler : handlers) {
            handler.route(packet);
        }
    }

    public void route(Packet packet, Class<?> adapterType) {
        ((CommAdapter) getAdapterOfType(adapterType)).write(packet.decode().getBytes(StandardCharsets.UTF_8));
    }

    /** The host's watchdog: reboots each @Watchdog adapter that is not alive. */
    public void checkWatchdogs() {
        for (CommAdapter adapter : adapters) {
            if (adapter.getClass().isAnnotationPresent(Watchdog.class) && !((WatchdogInterface) adapter).isAlive()) {
                System.out.println("Watchdog: rebooting " + adapter.getClass().getSimpleName());
                ((WatchdogInterface) adapter).reboot();
            }
        }
    }
}
