package space.sdk.core.rac.entities.serial;

import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;

/**
 * The lander's state, 11 bytes: type 0xF0, the MissionState code, 1 for high power, the lander's
 * time in seconds, and the sum of the 7 bytes before the checksum taken unsigned.
 */
@Strut(byteOrder = ByteOrder.BIG)
public class LanderStateMsg extends StrutInterface<LanderStateMsg> {
    @StrutElement
    public byte type = (byte) 0xF0;

    @StrutElement
    public byte mode = 0;

    @StrutElement
    public byte hp = 0;

    @StrutElement
    public int timeInSec = 0;

    @StrutElement
    public int checksum = 0;
}
