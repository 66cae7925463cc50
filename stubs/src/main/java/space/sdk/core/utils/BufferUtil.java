// Stand-in for the SpaceSDK host, which is not available: buffer helpers.
package space.sdk.core.utils;

import java.nio.ByteBuffer;

public class BufferUtil {
    /** Puts the bytes at the buffer's position. */
    public static void push(ByteBuffer buffer, byte[] bytes) {
        buffer.put(bytes);
    }
}
