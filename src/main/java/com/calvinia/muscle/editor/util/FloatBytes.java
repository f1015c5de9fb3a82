/*
 * Converts float arrays to bytes and back using ByteBuffer's default big-endian order, four bytes
 * per float; null input yields an empty array.
 */
package com.calvinia.muscle.editor.util;

import java.nio.ByteBuffer;

public class FloatBytes {

    public static byte[] toBytes(float[] floats) {
        if (floats == null) return new byte[0];
        ByteBuffer bb = ByteBuffer.allocate(4 * floats.length);
        bb.asFloatBuffer().put(floats);
        byte[] bytes = new byte[4 * floats.length];
        bb.get(bytes);
        return bytes;
    }

    public static float[] toFloats(byte[] bytes) {
        if (bytes == null) return new float[0];
        // Trailing bytes beyond a multiple of four are dropped.
        float[] floats = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).asFloatBuffer().get(floats);
        return floats;
    }

}
