package com.zentalia.lpvr.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;

/**
 * Holds the application context for the SDK and counts the started activities, so the SDK can
 * tell whether the app is in the background. LPAVSManager.init calls init first.
 */
public class ApplicationInit {
    private static final ApplicationInit instance = new ApplicationInit();
    private Context applicationContext;
    /**
     * Changed only by lifecycle callbacks, which run on the main thread.
     */
    private int startedActivities;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Activities started before registration stop without a counted start; this keeps the
            // count from going below 0.
            if (startedActivities > 0) {
                startedActivities--;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private ApplicationInit() {
    }

    public static ApplicationInit getInstance() {
        return instance;
    }

    /**
     * A second call with the same application does nothing, so activities are counted once.
     */
    public static void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Compares by identity. The same application context returns early, so the lifecycle
        // callbacks are never registered twice.
        if (applicationContext == instance.applicationContext) {
            return;
        }
        instance.applicationContext = applicationContext;
        // Activities already started under a new context are counted only after they start again.
        instance.startedActivities = 0;
        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The app's version name, "" if the package lookup fails.
     */
    public String getVersion() {
        String result = "";
        try {
            PackageInfo info = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            // versionName itself may be null, and is then returned as null rather than "".
            result = info.versionName;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * The project of the configured device, or the app's label before a device is configured.
     */
    public String getProject() {
        AlexaProfile profile = LPAVSManager.getInstance().getAlexaProfile();
        if (profile != null && !TextUtils.isEmpty(profile.getProject())) {
            return profile.getProject();
        }
        // Needs init to have run, as applicationContext is null before it.
        return applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString();
    }

    /**
     * True while no activity of the app is started.
     */
    public boolean isAppBackground() {
        return startedActivities == 0;
    }
}
