// Stand-in for the SpaceSDK host, which is not available: an event handed to every registered listener.
package space.sdk.core.entities.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import space.sdk.core.SpaceSDK;

public interface Event<T> {
    boolean isCanceled();

    void setCanceled(boolean canceled);

    T fallback();

    /**
     * Hands the event to every @EventHandler method whose one parameter accepts it; an exception
     * in one handler is printed and the rest still run. Returns fallback() unless a handler
     * canceled the event, else the event.
     */
    @SuppressWarnings("unchecked")
    default T call() {
        for (EventInterface listener : SpaceSDK.getInstance().getListeners()) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(this)) {
                    try {
                        method.invoke(listener, this);
                    } catch (InvocationTargetException e) {
                        e.getCause().printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isCanceled() ? (T) this : fallback();
    }
}
