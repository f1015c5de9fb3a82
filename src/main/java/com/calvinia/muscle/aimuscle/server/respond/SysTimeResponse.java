package com.calvinia.muscle.aimuscle.server.respond;

/**
 * 系统时间
 */
public class SysTimeResponse {

    /**
     * 毫秒值 string 类型
     */
    public String timestamp;
}
