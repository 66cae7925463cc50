/*
 * Event carrying the new MissionState, fixed at construction. Cancelling and the fallback that
 * returns the event itself come from RacEvent.
 */
package space.sdk.core.rac.entities.events;

import space.sdk.core.rac.entities.mission.MissionState;

public class MissionStateChangeEvent extends RacEvent<MissionStateChangeEvent> {
    private final MissionState newState;

    public MissionStateChangeEvent(MissionState newState) {
        this.newState = newState;
    }

    public MissionState getNewState() {
        return newState;
    }
}
