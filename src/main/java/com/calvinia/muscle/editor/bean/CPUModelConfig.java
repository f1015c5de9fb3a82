/*
 * Holds two string lists, highList and mediumList, with no logic of its own.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;

public class CPUModelConfig {

    public List<String> highList;
    public List<String> mediumList;

}
