package com.net.missingtricks.updateforwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app as its host does: the package manager, the launcher, the background tasks. */
final class Host {
    static final PausedExecutorService background = new PausedExecutorService();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void installWhatsApp(String versionName) {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.versionName = versionName;
        shadowOf(app().getPackageManager()).installPackage(whatsApp);
    }

    /** Starts the manifest's launcher activity and lets its page check finish. */
    static MainActivity launch() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcherClass, launcher).setup().get();
        finishBackground();
        return activity;
    }

    /** Delivers what the main looper holds, runs the background tasks, then their results. */
    static void finishBackground() {
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
