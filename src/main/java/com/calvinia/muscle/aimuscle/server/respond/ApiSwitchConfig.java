package com.calvinia.muscle.aimuscle.server.respond;

/**
 * The defaults of 1 apply whenever a key is absent from the payload.
 */
public class ApiSwitchConfig {

    /**
     * 默认值为1, 屏蔽外网p2p
     */
    public int p2pApi = 1;

    /**
     * 默认值为1, 屏蔽国内p2p
     */
    public int cnP2pApi = 1;

}
