/*
 * Reports whether the shared AgreementManager allows showing over the given activity, passing null
 * first.
 */
package com.calvinia.muscle.editor.agreement;

import android.app.Activity;

import sdk.common.agreement.core.AgreementManager;

public class ActivityHelper {

    public static boolean canDisplay(Activity activity) {
        return AgreementManager.getInstance().canShow(null, activity);
    }

}
