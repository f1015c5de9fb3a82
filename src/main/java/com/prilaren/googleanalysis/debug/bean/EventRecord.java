/*
 * Plain record of one event name, the version it belongs to and the time it was recorded.
 */
package com.prilaren.googleanalysis.debug.bean;

public class EventRecord {

    public String event;

    public String version;

    public long recordTime;
}
