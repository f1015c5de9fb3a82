/*
 * Maps the JSON keys deviceModel and deviceName onto fields of the same names.
 */
package com.calvinia.muscle.editor.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceBean {

    @JsonProperty("deviceModel")
    public String deviceModel;

    @JsonProperty("deviceName")
    public String deviceName;
}
