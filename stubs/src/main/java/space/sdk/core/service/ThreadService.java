// Stand-in for the SpaceSDK host, which is not available: the named threads that run the scheduled tasks.
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class ThreadService {
    private final Map<String, ScheduledExecutorService> threads = new ConcurrentHashMap<>();

    public void schedule(String name, Runnable task, long delay, long period) {
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, name));
        thread.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
        threads.put(name, thread);
    }

    public boolean isRunning(String name) {
        return threads.containsKey(name) && !threads.get(name).isShutdown();
    }

    public void killThread(String name) {
        ScheduledExecutorService thread = threads.remove(name);
        if (thread != null) {
            thread.shutdownNow();
        }
    }
}
