package com.lorrelix.social.xjfad.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.account.AccountManager;
import app.account.CountryCodeLoader;
import app.account.FloatWindowManager;
import app.account.SensorsTracker;
import app.device.CommonUtils;
import app.listener.ActivityLifecycleAdapter;
import com.lorrelix.social.xjfad.manager.call.PhoneCallManager;

import org.jetbrains.annotations.NotNull;

import java.util.UUID;

/**
 * The Application. The static fields all hold this instance once onCreate has started; they are
 * the several names the code reads it under.
 */
public class BaseApp extends Application {

    @SuppressLint("StaticFieldLeak")
    public static BaseApp instance;
    @SuppressLint("StaticFieldLeak")
    public static BaseApp app;
    @SuppressLint("StaticFieldLeak")
    public static BaseApp context;
    @SuppressLint("StaticFieldLeak")
    public static BaseApp sApp;
    @SuppressLint("StaticFieldLeak")
    public static BaseApp appContext;
    @SuppressLint("StaticFieldLeak")
    public static BaseApp application;
    @SuppressLint("StaticFieldLeak")
    public static BaseApp _APP;

    /**
     * The activity most recently created or resumed; cleared when that activity is destroyed.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity currentActivity;

    /**
     * Number of started, not yet stopped activities.
     */
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate. ContentProviders are created before Application.onCreate,
        // so they see these fields as null.
        instance = this;
        app = this;
        context = this;
        sApp = this;
        appContext = this;
        application = this;
        _APP = this;

        // Registered first, so callbacks registered later (FloatWindowManager, HallWebSocket)
        // already see the updated currentActivity and foreground state.
        registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreated(@NotNull Activity activity, Bundle savedInstanceState) {
                // Also set on create, so an activity that never reaches onResume still becomes
                // current.
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(@NotNull Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(@NotNull Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStopped(@NotNull Activity activity) {
                // Never goes below 0, even if a stop arrives without a counted start.
                if (startedActivities > 0) {
                    startedActivities--;
                }
            }

            @Override
            public void onActivityDestroyed(@NotNull Activity activity) {
                // Only cleared when the destroyed activity is still the current one, so a newer
                // activity is not lost.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });

        // Must run before any track call.
        SensorsTracker.getInstance().initSensors(this);
        // Loads the saved account and session; through MessageHub this also registers the hall
        // socket, which connects once an account is present.
        AccountManager.getInstance().init(this);
        // Call signals arrive as IM messages from the start; the float window follows the screens.
        PhoneCallManager.ensureInstance();
        // Called only for its side effect of creating the instance.
        FloatWindowManager.getInstance();
        // The country lists stay empty until loaded; a missing or bad asset leaves them empty.
        try {
            CountryCodeLoader.getInstance(this).loadCountryCodes();
        } catch (Exception ignored) {
        }
    }

    public static boolean isForeground() {
        // The next activity starts before the previous one stops, so moving between screens keeps
        // the count above 0.
        return startedActivities > 0;
    }

    /**
     * A random id created on first use and kept in the preferences for as long as the app stays
     * installed.
     */
    public static String getAppLifeUuid() {
        String uuid = CommonUtils.getPrefString("app_life_uuid");
        if (TextUtils.isEmpty(uuid)) {
            // 32 hex characters: the UUID without its dashes.
            uuid = UUID.randomUUID().toString().replace("-", "");
            CommonUtils.setPrefString("app_life_uuid", uuid);
        }
        return uuid;
    }

    /**
     * The distribution channel from the manifest meta-data "CHANNEL"; empty when none is set.
     */
    public static String getChannel() {
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("CHANNEL");
                if (channel != null) {
                    // Numeric meta-data is stored as a number, so toString turns 100 into "100".
                    return channel.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The installed versionName; empty when it cannot be read.
     */
    public static String getVersionName() {
        try {
            // A missing package and a null versionName both give the empty result.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
