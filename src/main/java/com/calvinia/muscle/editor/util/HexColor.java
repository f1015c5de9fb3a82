/*
 * Formats an int color as a hex string with a leading #.
 */
package com.calvinia.muscle.editor.util;

public class HexColor {

    public static String toHexString(int color) {
        // 0xFF336699 gives #336699, while 0x80336699 keeps its alpha as #80336699.
        if ((color >= 0 && color <= 0xffffff) || (color >>> 24) == 0xff) {
            return String.format("#%06X", color & 0xffffff);
        } else {
            return String.format("#%08X", color);
        }
    }

}
