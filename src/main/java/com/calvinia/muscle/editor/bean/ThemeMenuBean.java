/*
 * Extends MenuBean with a second icon id, lightIconId, and a style that stays STYLE_NORMAL unless
 * the one-argument constructor sets it. Each remaining constructor forwards its shared arguments
 * to the matching MenuBean constructor and then stores lightIconId.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;

public class ThemeMenuBean extends MenuBean {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_LINE = 1;

    public int lightIconId;
    public int style = STYLE_NORMAL;

    public ThemeMenuBean() {
    }

    /**
     * Sets only style; the implicit MenuBean no-arg constructor supplies everything else, and
     * lightIconId stays 0.
     */
    public ThemeMenuBean(int style) {
        this.style = style;
    }

    public ThemeMenuBean(int id, String name, int iconId, int lightIconId) {
        super(id, name, iconId);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String name, int iconId, int lightIconId, String tag) {
        super(id, name, iconId, tag);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String name, int iconId, int lightIconId, boolean enabled, String tag) {
        super(id, name, iconId, enabled, tag);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String name, int iconId, int lightIconId, List<? extends MenuBean> child, String tag) {
        super(id, name, iconId, child, tag);
        this.lightIconId = lightIconId;
    }

    public ThemeMenuBean(int id, String name, int iconId, int lightIconId, List<? extends MenuBean> child, boolean enabled, String tag) {
        // Passes false as the sixth MenuBean argument, and callers of this constructor have no way
        // to change it.
        super(id, name, iconId, child, enabled, false, tag);
        this.lightIconId = lightIconId;
    }
}
