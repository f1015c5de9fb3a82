/*
 * Sets up shared application state in two stages. onCreate stores the application context,
 * pre-initialises analytics, opens MMKV and then asks for the user agreement. Only the agreement
 * callback runs initSdks, which configures ads, crash libraries, OpenCV and assets, queues the
 * manager setup and registers activity tracking. MMKV must be ready before that callback because
 * initSdks reads the individuation flag through UserSettings.
 */
package com.calvinia.muscle.editor;

import android.content.Context;

import com.calvinia.muscle.editor.agreement.ActivityStack;
import com.calvinia.muscle.editor.agreement.AgreementHelper;
import com.calvinia.muscle.editor.analytics.UmengAnalytics;
import com.calvinia.muscle.editor.manager.ConfigManager;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.calvinia.muscle.editor.manager.EventLogger;
import com.calvinia.muscle.editor.manager.ModelRepository;
import com.calvinia.muscle.editor.manager.VipManager;
import com.calvinia.muscle.editor.model.EditStatus;
import com.calvinia.muscle.editor.util.AssetLoader;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.utils.AppContext;
import com.tencent.mmkv.MMKV;

import androidx.multidex.MultiDexApplication;

import org.opencv.android.OpenCVLoader;

import app.debug.event.DebugEventTracker;
import app.debug.menu.DebugMenuTrigger;

public class App extends MultiDexApplication {

    public static Context appContext;
    public static final boolean debugEnabled = false;
    /**
     * Compares MODE_OFF with the current mode; since RunMode.MODE_CURRENT is MODE_ON, this is
     * false, and that false is what DebugMenuTrigger.init receives.
     */
    public static final boolean isDebugBuild = RunMode.MODE_OFF.equals(RunMode.MODE_CURRENT);

    private void initSdks() {
        f.g.c adConfig = AdConfig.createAdConfig(appContext);
        f.g.b.a(appContext, adConfig);
        FeedbackManager.getInstance().setAppInfo(false, getPackageName());

        // User behavior data tracking for Analytics
        DebugEventTracker.setListener(UmengAnalytics.getInstance());

        // Individuation recommendation
        f.g.a.a(appContext, UserSettings.isAgreeIndividuation());

        loadNativeLibs();

        OpenCVLoader.initDebug();

        AssetLoader.instance.init(this);

        initAfterStartup();

        ActivityStack.registerLifecycle(this);

        DebugMenuTrigger.init(isDebugBuild, this);
    }

    private void initAfterStartup() {
        // Wraps the config, model, settings, analytics and VIP setup in one lambda for
        // ThreadUtils.execute; inside it, this still refers to the App, which is what
        // VipManager.init receives.
        ThreadUtils.execute(() -> {
            f.g.h.a.p = debugEnabled;
            f.g.s.i.a.n_2.g = debugEnabled;
            ConfigManager.init();
            ModelRepository.init();
            CustomDataSettings.init();
            EditStatus.reset();
            UmengAnalytics.getInstance().init(appContext);
            VipManager.getInstance().init(this);
        });
    }

    private void initMmkv() {
        MMKV.initialize(this);
        MMKV.defaultMMKV();
    }

    private void loadNativeLibs() {
        // Catching Error means an UnsatisfiedLinkError from either library only prints a trace and
        // startup continues; if the first library fails, the second is not attempted.
        try {
            // Сrash catching
            f.g.r.a.a(appContext);
            System.loadLibrary("exceptionhandle");
            System.loadLibrary("exceptionhandle2");
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppContext.context = appContext;
        // User behavior data tracking for Analytics
        UmengAnalytics.getInstance().preInit(appContext);
        EventLogger.setListener(UmengAnalytics.getInstance());
        // MMKV
        initMmkv();
        // API for user agreement
        AgreementHelper.requestAgreement(result -> initSdks());
    }

}
