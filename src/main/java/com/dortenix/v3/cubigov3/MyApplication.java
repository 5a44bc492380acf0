/*
 * Sets up process-wide state when the application is created: a static context, Hawk storage and
 * an Android log adapter for Logger.
 */
package com.dortenix.v3.cubigov3;

import android.app.Application;
import android.content.Context;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class MyApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this has run, so callers need the Application to have been
        // created first.
        context = getApplicationContext();
        Hawk.init(context).build();
        Logger.addLogAdapter(new AndroidLogAdapter());
    }
}
