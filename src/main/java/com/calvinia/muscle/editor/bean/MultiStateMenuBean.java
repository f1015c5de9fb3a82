/*
 * Menu entry whose state field moves among inactive, active and changed through the set methods,
 * with an enable flag and a multiState flag that nothing here reads. Its constructors only forward
 * to MenuBean's matching ones.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;

/**
 * 支持多种状态的菜单，index=0为没有使用时的状态，从1开始为有对应的使用状态
 **/
public class MultiStateMenuBean extends MenuBean {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_CHANGED = 2;

    public boolean enable;
    /**
     * Defaults to 0, so every new instance starts inactive.
     */
    public int state;

    public boolean multiState = false;

    /**
     * Leaves iconId at 0 rather than -1, and all references null.
     */
    public MultiStateMenuBean() {
    }

    /**
     * True for both STATE_ACTIVE and STATE_CHANGED; isChanged narrows this to the latter.
     */
    public boolean isActive() {
        return state != STATE_INACTIVE;
    }

    public boolean isChanged() {
        return state == STATE_CHANGED;
    }

    public void setActive() {
        state = STATE_ACTIVE;
    }

    public void setChanged() {
        state = STATE_CHANGED;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setInActive() {
        state = STATE_INACTIVE;
    }

    /**
     * Reaches MenuBean's three-argument constructor, so sub-menus and innerName are null.
     */
    public MultiStateMenuBean(int id, String name, int iconId) {
        super(id, name, iconId);
    }

    public MultiStateMenuBean(int id, String name, int iconId, boolean pro, String innerName) {
        super(id, name, iconId, pro, innerName);
    }

    public MultiStateMenuBean(int id, String name, int iconId, String innerName) {
        super(id, name, iconId, innerName);
    }

    public MultiStateMenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, String innerName) {
        super(id, name, iconId, subMenuBeans, innerName);
    }

    public MultiStateMenuBean(int id, String name, List<? extends MenuBean> subMenuBeans, String innerName) {
        super(id, name, subMenuBeans, innerName);
    }

    public MultiStateMenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, boolean pro, boolean needToBilling, String innerName) {
        super(id, name, iconId, subMenuBeans, pro, needToBilling, innerName);
    }
}
