/*
 * Flags for whether the notice shows to free and paying users.
 */
package com.calvinia.muscle.aimuscle.server.respond;

public class NoticeInfo {

    /**
     * 免费用户是否显示
     */
    public boolean freeShow;

    /**
     * 收费用户是否显示
     */
    public boolean vipShow;
}
