// Stand-in for the OneSignal push SDK, whose cloud service and Firebase/Play services AARs can't be had here.
// It holds only the members that the app calls and does their work on the device: the permission is whether
// the OS lets the app post notifications, observers hear of a change when an activity of the app resumes,
// login and logout keep the external user id, triggers are kept, and the push subscription id is made once.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.onesignal.notifications.IPermissionObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OneSignal {
    private static Notifications notifications;
    private static InAppMessages inAppMessages;
    private static User user;

    public static void initWithContext(Context context, String appId) {
        Application application = (Application) context.getApplicationContext();
        notifications = new Notifications(application);
        inAppMessages = new InAppMessages();
        user = new User(application.getSharedPreferences("onesignal", Context.MODE_PRIVATE));
        application.registerActivityLifecycleCallbacks(notifications);
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    public static InAppMessages getInAppMessages() {
        return inAppMessages;
    }

    public static User getUser() {
        return user;
    }

    public static void login(String externalId) {
        user.externalId = externalId;
    }

    public static void logout() {
        user.externalId = null;
    }

    public static final class Notifications implements Application.ActivityLifecycleCallbacks {
        private final Context context;
        private final List<IPermissionObserver> observers = new ArrayList<>();
        private boolean permission;

        Notifications(Context context) {
            this.context = context;
            permission = getPermission();
        }

        public boolean getPermission() {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

        public void addPermissionObserver(IPermissionObserver observer) {
            observers.add(observer);
        }

        public void removePermissionObserver(IPermissionObserver observer) {
            observers.remove(observer);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (getPermission() == permission)
                return;
            permission = !permission;
            for (IPermissionObserver observer : new ArrayList<>(observers))
                observer.onNotificationPermissionChange(permission);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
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
        }
    }

    public static final class InAppMessages {
        private final Map<String, String> triggers = new HashMap<>();

        public void addTrigger(String key, String value) {
            triggers.put(key, value);
        }

        public String getTrigger(String key) {
            return triggers.get(key);
        }
    }

    public static final class User {
        private final SharedPreferences prefs;
        private String externalId;

        User(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public String getExternalId() {
            return externalId;
        }

        public User getPushSubscription() {
            return this;
        }

        // the push subscription's id, made once on this device
        public String getId() {
            if (!prefs.contains("subscriptionId"))
                prefs.edit().putString("subscriptionId", UUID.randomUUID().toString()).apply();
            return prefs.getString("subscriptionId", null);
        }
    }
}
