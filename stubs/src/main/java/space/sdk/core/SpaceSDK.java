// Stand-in for the SpaceSDK host, which is not available: one Guice injector, the registered event
// listeners, and the start (main), which loads the RAC plug-in and runs its tasks.
package space.sdk.core;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.reflections.Reflections;

import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.entities.task.NebulaTask;
import space.sdk.core.entities.task.ScheduleTask;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ThreadService;

public class SpaceSDK {
    private static final SpaceSDK instance = new SpaceSDK();

    private final Injector injector = Guice.createInjector();
    private final List<EventInterface> listeners = new CopyOnWriteArrayList<>();

    public static SpaceSDK getInstance() {
        return instance;
    }

    public Injector getInjector() {
        return injector;
    }

    public List<EventInterface> getListeners() {
        return listeners;
    }

    public static <T> T inject(Class<T> type) {
        return instance.injector.getInstance(type);
    }

    public static void main(String[] args) {
        start(true);
    }

    /**
     * Registers the plug-in's event listeners, enables it, and, when schedule is true, runs its
     * scheduled tasks and the adapter watchdog.
     */
    @SuppressWarnings("unchecked")
    public static RacPlugin start(boolean schedule) {
        Reflections reflections = new Reflections(RacPlugin.class.getPackageName());
        for (Class<? extends EventInterface> type : reflections.getSubTypesOf(EventInterface.class)) {
            instance.listeners.add(inject(type));
        }
        RacPlugin plugin = inject(RacPlugin.class);
        plugin.onEnable();
        if (schedule) {
            ThreadService threads = inject(ThreadService.class);
            for (Class<?> type : reflections.getTypesAnnotatedWith(ScheduleTask.class)) {
                ScheduleTask task = type.getAnnotation(ScheduleTask.class);
                threads.schedule(task.name(), inject((Class<? extends NebulaTask>) type), task.delay(), task.period());
            }
            threads.schedule("watchdog", () -> {
                try {
                    inject(CommService.class).checkWatchdogs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 5000, 5000);
        }
        return plugin;
    }
}
