/*
 * One crash entry: its payload, last time, count and resolved flag.
 */
package com.prilaren.crash.bean;

public class CrashLog {

    // 0 = exception, 1 = ANR
    public int type;

    public AnrLog anr;

    public ExceptionLog exception;

    public long lastCrashTime;

    public int crashCount;

    public boolean resolved;
}
