// Stand-in for the OneSignal push SDK's permission observer (see OneSignal.java).
package com.onesignal.notifications;

public interface IPermissionObserver {
    void onNotificationPermissionChange(boolean permission);
}
