/*
 * registerLifecycle hooks an Application so that each activity created afterwards is appended as a
 * SoftReference to one static list, and each destroyed activity's entry is removed again.
 * finishActivity and finishOtherActivities walk that list in creation order and call finish() on
 * activities chosen by exact class. The list is created lazily on the first creation callback, so
 * both finish methods return at once until registerLifecycle has run and at least one activity has
 * been created. Adding and removing are synchronized on the class.
 */
package com.calvinia.muscle.editor.agreement;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/***********************************
 * Keeps soft references to created activities so they can be finished by class.
 ************************************/
public class ActivityStack {

    /**
     * Null until the first onActivityCreated; entries keep creation order, and a reference can be
     * cleared by the garbage collector while its entry is still listed.
     */
    private static List<SoftReference<Activity>> activityRefs;

    private static synchronized void addActivity(Activity activity) {
        if (activityRefs == null) {
            activityRefs = new LinkedList<>();
        }
        activityRefs.add(new SoftReference<>(activity));
    }

    /**
     * Finishes only the first recorded activity whose class equals clazz exactly, so subclasses do
     * not match, and then stops scanning.
     */
    public static void finishActivity(Class<?> clazz) {
        if(activityRefs == null) {
            return;
        }
        Iterator<SoftReference<Activity>> iterator = activityRefs.iterator();
        try {
            while (iterator.hasNext()) {
                SoftReference<Activity> activityRef = iterator.next();
                // A cleared reference makes get() return null, so getClass() throws here; the
                // catch below then ends the whole scan after printing the trace.
                if (activityRef != null && activityRef.get().getClass() == clazz) {
                    activityRef.get().finish();
                    break;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes every recorded activity whose class differs from clazz and keeps all instances of
     * clazz; with A, B, C recorded, passing B finishes A and C.
     */
    public static void finishOtherActivities(Class<?> clazz) {
        if (activityRefs == null) {
            return;
        }
        Iterator<SoftReference<Activity>> iterator = activityRefs.iterator();
        try {
            while (iterator.hasNext()) {
                SoftReference<Activity> activityRef = iterator.next();
                // As in finishActivity, a cleared reference throws here and the catch stops the
                // loop, so entries after it are not finished.
                if (activityRef != null && activityRef.get().getClass() != clazz) {
                    activityRef.get().finish();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only activities created after this call are recorded, so it has to run before the first
     * activity starts.
     */
    public static void registerLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                removeActivity(activity);
            }
        });
    }

    /**
     * Compares by identity, so only entries holding this exact instance are removed; a cleared
     * entry never equals a non-null activity and stays in the list.
     */
    private static synchronized void removeActivity(Activity activity) {
        if (activityRefs == null || activity == null) {
            return;
        }
        Iterator<SoftReference<Activity>> iterator = activityRefs.iterator();
        while(iterator.hasNext()){
            SoftReference<Activity> activityRef = iterator.next();
            if (activityRef != null && activityRef.get() == activity) {
                iterator.remove();
            }
        }
    }
}
