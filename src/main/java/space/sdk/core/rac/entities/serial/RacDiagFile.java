package space.sdk.core.rac.entities.serial;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The diag file sent down: the last lander state message (zeros when none came yet), the number of
 * commands (short) and each command, the number of data records (short) and each record.
 */
public class RacDiagFile {
    private final LanderStateMsg landerStateMsg;
    private final List<SerialCommand> commandLog;
    private final List<RacDiagData> dataLog;
    private byte[] array;

    public RacDiagFile(LanderStateMsg landerStateMsg, List<SerialCommand> commandLog, List<RacDiagData> dataLog) {
        this.landerStateMsg = landerStateMsg;
        this.commandLog = commandLog;
        this.dataLog = dataLog;
    }

    public void buildBuffer() throws IllegalAccessException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(landerStateMsg != null ? landerStateMsg.getArray() : new byte[new LanderStateMsg().getSize()]);
        out.writeBytes(ByteBuffer.allocate(2).putShort((short) commandLog.size()).array());
        for (SerialCommand command : commandLog) {
            // Rebuilt, so the commandReply set after it came in shows.
            command.buildBuffer();
            out.writeBytes(command.getArray());
        }
        out.writeBytes(ByteBuffer.allocate(2).putShort((short) dataLog.size()).array());
        for (RacDiagData data : dataLog) {
            data.buildBuffer();
            out.writeBytes(data.getArray());
        }
        array = out.toByteArray();
    }

    public byte[] getArray() {
        return array;
    }
}
