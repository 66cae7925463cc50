package space.sdk.core.rac.entities.serial;

/**
 * A frame from the lander; its first byte is its type (0xF0 a state message, 0xA5 a command).
 */
public class LanderMsg {
    private final byte[] bytes;

    public LanderMsg(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte getType() {
        return bytes[0];
    }
}
