/*
 * Collects several one-shot releasers for native and helper resources. init creates them once, and
 * release hands them off and runs each release on a background thread in a fixed order. A repeated
 * init or release returns at once, and a release followed by init creates fresh releasers.
 */
package com.calvinia.muscle.editor.release;

import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.release.module.FlagReleaser;
import com.calvinia.muscle.editor.release.module.IrisHelperReleaser;
import com.calvinia.muscle.editor.release.module.NativeLibReleaser;
import com.calvinia.muscle.editor.release.module.VNNReleaser;
import com.calvinia.muscle.editor.util.DebugAssert;

/**
 * 从各处释放资源
 */
public class ResourceReleaseManager {

    public static ResourceReleaseManager getInstance() {
        return InstanceHolder.instance;
    }

    private volatile boolean initialized = false;

    private FlagReleaser flagReleaser;
    private IrisHelperReleaser irisReleaser;
    private VNNReleaser vnnReleaser;
    private NativeLibReleaser nativeReleaser;

    /**
     * 提前把对象先创建好
     */
    public void init() {
        if (initialized) {
            return;
        }
        // The flag is set before the objects are created, so a second init returns at once.
        initialized = true;

        flagReleaser = new FlagReleaser();
        irisReleaser = new IrisHelperReleaser();
        vnnReleaser = new VNNReleaser();
        nativeReleaser = new NativeLibReleaser();
    }

    public void release() {
        if (!initialized) {
            return;
        }
        initialized = false;

        // References are copied to locals and the fields nulled on the calling thread, so a new
        // init can run while the background task still holds the old objects.
        FlagReleaser l1 = flagReleaser;
        IrisHelperReleaser l2 = irisReleaser;
        VNNReleaser l3 = vnnReleaser;
        NativeLibReleaser l4 = nativeReleaser;
        flagReleaser = null;
        irisReleaser = null;
        vnnReleaser = null;
        nativeReleaser = null;
        ThreadUtils.runInBackground(() -> {
            // Runs in the order flag, iris, VNN, native; an exception skips the remaining ones and
            // is reported only in debug builds.
            try {
                l1.release();
                l2.release();
                l3.release();
                l4.release();
            } catch (Throwable e) {
                DebugAssert.reportInDebug(e);
            }
        });
    }

    private ResourceReleaseManager() {
    }

    private static class InstanceHolder {
        private static final ResourceReleaseManager instance = new ResourceReleaseManager();
    }
}
