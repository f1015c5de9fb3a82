/*
 * MenuBean subtype that adds nothing beyond its own type and one forwarding constructor.
 */
package com.calvinia.muscle.editor.bean;

public class NotClickableMenu extends MenuBean {

    public NotClickableMenu(int id, String name, int iconId, String innerName) {
        super(id, name, iconId, innerName);
    }
}
