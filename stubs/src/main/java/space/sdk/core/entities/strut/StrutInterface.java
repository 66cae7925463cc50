// Stand-in for the SpaceSDK host, which is not available: packs the @StrutElement fields, in declaration order and
// big-endian (the one ByteOrder), into an array and back: byte 1, short 2, int and float 4, long 8,
// byte[] its size.
package space.sdk.core.entities.strut;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class StrutInterface<T> {
    private byte[] array;

    private List<Field> elements() {
        List<Field> fields = new ArrayList<>();
        for (Field field : getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(StrutElement.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static int width(Field field) {
        Class<?> type = field.getType();
        if (type == byte[].class) return field.getAnnotation(StrutElement.class).size();
        if (type == byte.class) return 1;
        if (type == short.class) return 2;
        return type == long.class ? 8 : 4;
    }

    public int getSize() {
        int size = 0;
        for (Field field : elements()) {
            size += width(field);
        }
        return size;
    }

    public byte[] getArray() {
        return array;
    }

    /** Builds the array from the fields. */
    public void buildBuffer() throws IllegalAccessException {
        ByteBuffer buffer = ByteBuffer.allocate(getSize());
        for (Field field : elements()) {
            Object value = field.get(this);
            if (value instanceof Byte) buffer.put((Byte) value);
            else if (value instanceof Short) buffer.putShort((Short) value);
            else if (value instanceof Integer) buffer.putInt((Integer) value);
            else if (value instanceof Float) buffer.putFloat((Float) value);
            else if (value instanceof Long) buffer.putLong((Long) value);
            else buffer.put(Arrays.copyOf((byte[]) value, width(field)));
        }
        array = buffer.array();
    }

    public void init() throws IllegalAccessException {
        buildBuffer();
    }

    /** Fills the strut's fields from the first getSize() bytes and keeps them; null when too short. */
    public static <S extends StrutInterface<?>> S fromArray(S strut, byte[] bytes) {
        StrutInterface<?> target = strut;
        int size = target.getSize();
        if (bytes == null || bytes.length < size) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, size);
        try {
            for (Field field : target.elements()) {
                Class<?> type = field.getType();
                if (type == byte.class) field.setByte(strut, buffer.get());
                else if (type == short.class) field.setShort(strut, buffer.getShort());
                else if (type == int.class) field.setInt(strut, buffer.getInt());
                else if (type == float.class) field.setFloat(strut, buffer.getFloat());
                else if (type == long.class) field.setLong(strut, buffer.getLong());
                else {
                    byte[] value = new byte[width(field)];
                    buffer.get(value);
                    field.set(strut, value);
                }
            }
        } catch (IllegalAccessException e) {
            return null;
        }
        target.array = Arrays.copyOf(bytes, size);
        return strut;
    }
}
