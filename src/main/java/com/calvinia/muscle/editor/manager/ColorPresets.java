package com.calvinia.muscle.editor.manager;

import java.util.Arrays;
import java.util.List;

/**
 * Preset skin tones offered by the skin colour panel.
 */
public class ColorPresets {

    private static final List<String> SKIN_COLORS = Arrays.asList(
            "#FFE0BD", "#FFCD94", "#EAC086", "#FFAD60", "#E0AC69", "#C68642",
            "#B07D4F", "#8D5524", "#7A4A2A", "#5C3A21", "#4A2C17", "#3B2219");

    public static List<String> getSkinColors() {
        return SKIN_COLORS;
    }

    public static String getDefaultPaletteColor() {
        return SKIN_COLORS.get(5);
    }
}
