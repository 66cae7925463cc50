package space.sdk.core.rac.entities.serial;

import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;

/**
 * A command from the lander, 5 bytes: type 0xA5, the SerialCommandTable code, the reply (0 from the
 * lander, 1 forwarded, 2 rejected) and the sum of the 3 bytes before the checksum.
 */
@Strut(byteOrder = ByteOrder.BIG)
public class SerialCommand extends StrutInterface<SerialCommand> {
    @StrutElement
    public byte type = (byte) 0xA5;

    @StrutElement
    public byte commandId = 0;

    @StrutElement
    public byte commandReply = 0;

    @StrutElement
    public short checksum = 0;

    @Override
    public String toString() {
        return "SerialCommand{commandId=" + commandId + ", commandReply=" + commandReply + ", checksum=" + checksum + "}";
    }
}
