/*
 * Event carrying whether high-power mode is on, fixed at construction. The cancel flag and the
 * fallback come from RacEvent.
 */
package space.sdk.core.rac.entities.events;

public class PowerLevelChangeEvent extends RacEvent<PowerLevelChangeEvent> {
    private final boolean highPowerMode;

    public PowerLevelChangeEvent(boolean highPowerMode) {
        this.highPowerMode = highPowerMode;
    }

    public boolean isHighPowerMode() {
        return highPowerMode;
    }
}
