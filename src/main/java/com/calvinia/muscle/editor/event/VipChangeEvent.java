/*
 * Carries no data; receivers react to its type alone.
 */
package com.calvinia.muscle.editor.event;

/**
 * vip状态改变事件
 */
public class VipChangeEvent {

    public VipChangeEvent() {
    }

}
