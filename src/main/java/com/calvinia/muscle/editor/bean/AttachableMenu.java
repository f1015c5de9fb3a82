/*
 * Menu item that can switch to a second icon and name: state holds STATE_FIRST or STATE_SECOND,
 * isFirstState tests it, and showSecond and secondClickable flag whether a second state is offered
 * and clickable. The shorter constructors chain down: the six-argument one passes pro as false,
 * and the seven-argument one passes showSecond as true.
 */
package com.calvinia.muscle.editor.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AttachableMenu extends MenuBean {
    public boolean showSecond; // 是否有第二状态

    /**
     * Kept only in source and listing no values, so it marks state without checking it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public static final int STATE_FIRST = 0;
    public static final int STATE_SECOND = 1;

    public int secondIcon;
    public String secondName;
    public boolean secondClickable = true;
    public @State
    int state = STATE_FIRST;

    public boolean isFirstState() {
        return state == STATE_FIRST;
    }

    public AttachableMenu(int id, String name, int icon,
                          String secondName, int secondIcon,
                          String innerName) {
        this(id, name, icon,
                secondName, secondIcon,
                false, innerName);
    }

    public AttachableMenu(int id, String name, int icon,
                          String secondName, int secondIcon,
                          boolean pro, String innerName) {
        this(id, name, icon,
                secondName, secondIcon,
                pro, innerName,
                true);
    }

    /**
     * Base fields are assigned directly, after MenuBean's no-argument constructor has run.
     */
    public AttachableMenu(int id, String name, int iconId,
                          String secondName, int secondIcon,
                          boolean pro, String innerName,
                          boolean showSecond) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.pro = pro;
        this.innerName = innerName;
        this.secondName = secondName;
        this.secondIcon = secondIcon;
        this.showSecond = showSecond;
    }
}
