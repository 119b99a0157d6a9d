package com.net.missingtricks.updateforwhatsapp;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class, declared in the manifest. Hands out the application context to
 * code that has none of its own, such as AlarmReceiverActivity.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
