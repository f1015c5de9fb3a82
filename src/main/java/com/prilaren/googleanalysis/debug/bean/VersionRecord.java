/*
 * Groups event names under one version with its own active flag. eventList is created lazily on
 * the first add. activeEvents pushes the record's flag down to every event, while getActiveEvents
 * filters by each event's own flag.
 */
package com.prilaren.googleanalysis.debug.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class VersionRecord {

    public String version;

    public boolean active;

    public List<VersionEvent> eventList;

    public void addEvent(String event) {
        // The duplicate check is by event name only; the overload taking a VersionEvent skips it
        // and appends whatever it is given.
        if (eventList != null) {
            for (VersionEvent e : eventList) {
                if (TextUtils.equals(e.event, event)) {
                    return;
                }
            }
        }
        VersionEvent versionEvent = new VersionEvent();
        versionEvent.event = event;
        // The new event inherits this record's version but starts inactive.
        versionEvent.version = version;
        addEvent(versionEvent);
    }

    public void addEvent(VersionEvent event) {
        if (eventList == null) {
            eventList = new ArrayList<>();
        }
        eventList.add(event);
    }

    public void activeEvents(boolean active) {
        this.active = active;
        if (eventList != null) {
            for (VersionEvent e : eventList) {
                e.active = active;
            }
        }
    }

    /**
     * Hidden from Jackson so the derived list is not serialized as a property.
     */
    @JsonIgnore
    public List<VersionEvent> getActiveEvents() {
        List<VersionEvent> list = new ArrayList<>();
        if (eventList != null) {
            for (VersionEvent e : eventList) {
                if (e.active) {
                    list.add(e);
                }
            }
        }
        return list;
    }
}
