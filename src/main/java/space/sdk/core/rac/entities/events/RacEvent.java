package space.sdk.core.rac.entities.events;

import space.sdk.core.entities.events.Event;

/**
 * The cancel flag that the plug-in's events share; with no fallback of their own they return
 * themselves.
 */
abstract class RacEvent<T> implements Event<T> {
    private boolean canceled = false;

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T fallback() {
        return (T) this;
    }
}
