/*
 * Keeps the mission start time in Redis and the current mission phase and power-hour flag in
 * memory. init writes the current epoch milliseconds to field mission_start of hash state only
 * when that field is absent, so a restart keeps the first start time. The elapsed-time, start-time
 * and duration methods all read that stored value back, so until it exists they return -1, null
 * and a zero duration. The phase and the flag live in static fields, so every instance sees the
 * same values.
 */
package space.sdk.core.rac.entities.mission;

import com.google.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.events.EventInterface;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.service.CommService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;

public class MissionService implements Service<MissionService>, EventInterface {

    /** Contains the state of the Mission */
    public static MissionState state = MissionState.UNKNOWN;
    
    /**
     * Contains the state of the ops mode:
     * true  = power hour,
     * false = normal mode.
     */
    public static boolean powerHourMode = false;

    @Inject
    private LogServiceOld logService;

    @Override
    public String getName() {
        return "MissionService";
    }

    @Override
    public void init() {
        RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        // Checking first keeps an earlier start time; without the check every init would restart
        // the mission clock.
        if (!redis.getJedisInstance().sync().hexists("state", "mission_start")) {
            redis.getJedisInstance().sync().hset("state", "mission_start", String.valueOf(System.currentTimeMillis()));
        }
    }
    
    public long getMissionElapsedTime(){
        RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        if (redis.getJedisInstance().sync().hexists("state", "mission_start")){
            // Gives milliseconds since the start: a stored 1000 and a current time of 61000 give
            // 60000. A non-numeric stored value makes parseLong throw NumberFormatException.
            return System.currentTimeMillis() - Long.parseLong(redis.getJedisInstance().sync().hget("state", "mission_start"));
        }
        // -1 marks that no start time is recorded yet.
        return -1;
    }
    
    public DateTime getMissionStartTime(){
        RedisAdapter redis = SpaceSDK.inject(CommService.class).getAdapterOfType(RedisAdapter.class);
        if (redis.getJedisInstance().sync().hexists("state", "mission_start")){
            return new DateTime(Long.parseLong(redis.getJedisInstance().sync().hget("state", "mission_start")));
        }
        return null;
    }
    
    public Duration getMissionDuration(){
        DateTime dateTime = getMissionStartTime();
        // With no start time the duration is zero rather than null, so callers need no null check.
        if (dateTime == null){
            return new Duration(0, 0);
        }else{
            DateTime now = new DateTime();

            return new Duration(dateTime, now);
        }
    }

    @Override
    public void register(MissionService obj) {

    }

    public LogServiceOld getLogger() {
        return SpaceSDK.inject(LogServiceOld.class);
    }

    public MissionState getState() {
        return state;
    }

    public boolean isPowerHourMode() {
        return powerHourMode;
    }

    public void setState(MissionState state) {
        // Assigning the static field changes the state seen through every MissionService instance.
        MissionService.state = state;
    }
    
    /**
     * The flag is static too, so a change here is visible through every instance.
     */
    public void setPowerHourMode(boolean powerHourMode) {
        MissionService.powerHourMode = powerHourMode;
    }
    
}
