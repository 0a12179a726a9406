/*
 * Sets up the OneSignal push library once per process, before any activity or service is created,
 * with the app id from string resources.
 */
package com.briravio.icrewapp;

import android.app.Application;

import com.onesignal.OneSignal;

public class BriraVioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id));
    }
}
