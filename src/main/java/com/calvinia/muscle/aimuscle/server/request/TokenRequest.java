/*
 * Credentials sent to obtain an access token.
 */
package com.calvinia.muscle.aimuscle.server.request;

public class TokenRequest {

    /**
     * 应用id
     */
    public String appid;
    /**
     * 鉴权key
     */
    public String authKey;
}
