/*
 * Describes one menu entry: id, name, icon id, an internal name, optional sub-menus, and pro, used
 * and billing flags. Every constructor except the no-arg one chains into the seven-argument one,
 * filling values that were not given with null, false or -1.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;

public class MenuBean {
    public int id;
    public String name;
    public int iconId;
    public String innerName;

    public List<? extends MenuBean> subMenuBeans;

    public boolean pro;
    public boolean used;
    public boolean needToBilling; // 点击非订阅需要弹出订阅弹窗才点击有作用的按钮

    public MenuBean() {

    }

    public MenuBean(int id, String name, int iconId) {
        // Both nulls resolve to the List overload, since null cannot be a boolean, so sub-menus
        // and innerName end up null.
        this(id, name, iconId, null, null);
    }

    public MenuBean(int id, String name, int iconId, String innerName) {
        this(id, name, iconId, false, innerName);
    }

    public MenuBean(int id, String name, int iconId, boolean pro, String innerName) {
        this(id, name, iconId, null, pro, false, innerName);
    }

    public MenuBean(int id, String name, int iconId, boolean pro, boolean needToBilling, String innerName) {
        this(id, name, iconId, null, pro, needToBilling, innerName);
    }

    public MenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, String innerName) {
        this(id, name, iconId, subMenuBeans, false, false, innerName);
    }

    public MenuBean(int id, String name, List<? extends MenuBean> subMenuBeans, String innerName) {
        // No icon id is passed here, so -1 is stored.
        this(id, name, -1, subMenuBeans, false, false, innerName);
    }

    public MenuBean(int id, String name, int iconId, List<? extends MenuBean> subMenuBeans, boolean pro, boolean needToBilling, String innerName) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.subMenuBeans = subMenuBeans;
        this.pro = pro;
        this.needToBilling = needToBilling;
        this.innerName = innerName;
    }

    public boolean hasSubMenus() {
        return subMenuBeans != null && subMenuBeans.size() > 0;
    }

    /**
     * Checks only each child's used flag, not its pro flag; null or empty sub-menus give false.
     */
    public boolean isSubMenusUsedPro() {
        if (subMenuBeans == null) {
            return false;
        }
        for (MenuBean subMenuBean : subMenuBeans) {
            if (subMenuBean.used) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies this entry's pro onto direct children only; grandchildren keep their own value.
     */
    public void updateSubMenusPro() {
        if (subMenuBeans == null) {
            return;
        }
        for (MenuBean subMenuBean : subMenuBeans) {
            subMenuBean.pro = pro;
        }
    }

}
