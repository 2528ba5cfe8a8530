package com.pelronix.embedded;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Reads the values of a draw command buffer. Numbers are little-endian.
 */
public class PxDrawUtil {
    /**
     * A matrix record is 7 floats: scaleX, skewX, transX, skewY, scaleY, transY (Matrix's own
     * order), then a word the Java side does not use.
     */
    public static void SetMatrix(Matrix matrix, byte[] data, int offset) {
        float[] values = new float[9];
        for (int i = 0; i < 6; i++) {
            values[i] = GetFloat(data, offset + i * 4);
        }
        values[Matrix.MPERSP_2] = 1f;
        matrix.setValues(values);
    }

    /**
     * A rect record is 4 ints: left, top, right, bottom.
     */
    public static void SetRect(Rect rect, byte[] data, int offset) {
        rect.set(GetInt(data, offset), GetInt(data, offset + 4), GetInt(data, offset + 8), GetInt(data, offset + 12));
    }

    public static int GetInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    public static float GetFloat(byte[] data, int offset) {
        return Float.intBitsToFloat(GetInt(data, offset));
    }

    public static int GetColor(byte r, byte g, byte b, byte a) {
        return Color.argb(a & 0xff, r & 0xff, g & 0xff, b & 0xff);
    }

    /**
     * True when any of the first count elements differs from the first one.
     */
    public static boolean HasDiffElement(int[] elements, int count) {
        for (int i = 1; i < count; i++) {
            if (elements[i] != elements[0]) {
                return true;
            }
        }
        return false;
    }
}
