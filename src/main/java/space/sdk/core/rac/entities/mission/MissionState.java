/*
 * Lists the mission phases, each paired with a one-byte code; fromByte turns a code back into its
 * phase by scanning all constants in order.
 */
package space.sdk.core.rac.entities.mission;

public enum MissionState {
    Flight((byte) 0x00),
    FlightSafe((byte) 0x01),
    FlightCritical((byte) 0x02),
    DescentCritical((byte) 0x03),
    Surface((byte) 0x04),
    SurfaceSafe((byte) 0x05),
    SurfaceExtended((byte) 0x06),
    SurfaceNight((byte) 0x07),
    UNKNOWN((byte) 0xFE);
    
    private byte binary =  0x00;
    private MissionState(byte binary){
        this.binary = binary;
    }
    public byte getBinary() {
        return binary;
    }
    
    /**
     * Returns null for a byte that matches no constant, such as 0x08, so callers must check the
     * result before using it.
     */
    public static MissionState fromByte(byte b){
        for (MissionState s : MissionState.values()) {
            if (s.getBinary() == b) {
                return s;
            }
        }
        return null;
    }
    
}
