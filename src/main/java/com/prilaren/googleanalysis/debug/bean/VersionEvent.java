/*
 * One event within a version, with an active flag; equalsObj matches on event and version only,
 * ignoring active.
 */
package com.prilaren.googleanalysis.debug.bean;

import android.text.TextUtils;

public class VersionEvent {

    public String event;

    public String version;

    public boolean active;

    public boolean equalsObj(VersionEvent other) {
        return other != null && TextUtils.equals(event, other.event) && TextUtils.equals(version, other.version);
    }
}
