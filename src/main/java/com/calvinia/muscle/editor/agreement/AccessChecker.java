/*
 * Reports the feature as enabled exactly when CpuLevelChecker.isHighLevel() returns true.
 */
package com.calvinia.muscle.editor.agreement;

import com.calvinia.muscle.editor.manager.CpuLevelChecker;

public class AccessChecker {

    public static boolean isEnabled() {
        return CpuLevelChecker.isHighLevel();
    }
}
