// Stand-in for LitePal (org.litepal, not served): holds the context of the database.
package org.litepal;

import android.content.Context;

public class LitePal {

    private static Context context;

    public static void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
    }

    public static Context getContext() {
        if (context == null) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                // the running application, each time: a test's new application has a new data folder
                return (Context) activityThread.getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("LitePal is not initialized", e);
            }
        }
        return context;
    }
}
