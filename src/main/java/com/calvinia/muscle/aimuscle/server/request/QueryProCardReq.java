/*
 * Query key for pro cards: user id, plus a device code on iOS.
 */
package com.calvinia.muscle.aimuscle.server.request;

public class QueryProCardReq {

    /**
     * uuid：安卓为用户id，ios则为deviceId
     */
    public String unionId;
    /**
     * iOS才传入DeviceCode，安卓不用传
     */
    public String deviceCode;

}
