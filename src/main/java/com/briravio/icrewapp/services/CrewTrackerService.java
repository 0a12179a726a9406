/*
 * Runs as a foreground service, started by an intent that carries the startforeground action, a
 * sysid and an interval in seconds. onStartCommand sets the API client, the sysid and the location
 * manager, and registers the service for GPS updates. onLocationChanged forwards each fix through
 * BriraVioAPI using the client and sysid set there. onDestroy unregisters the service. Updates are
 * requested only in onStartCommand, so location callbacks arrive only after a start that got past
 * the action check.
 */
package com.briravio.icrewapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

// Shares the phone's location with the coach while the crew rows: every interval seconds the position goes to the club server.
public class CrewTrackerService extends Service implements LocationListener {
    private static final String TAG = "CrewTrackerService";
    private static final String CHANNEL = "crewtracker";
    private LocationManager locationManager;
    private BriraVioAPI briraVioAPI;
    private String sysid;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or one with another action is ignored, and START_NOT_STICKY keeps the
        // system from recreating the service for it.
        if (intent == null || !"com.briravio.icrewapp.action.startforeground".equals(intent.getAction()))
            return START_NOT_STICKY;
        sysid = intent.getStringExtra("sysid");
        briraVioAPI = new BriraVioAPI(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Crew tracking", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Crew tracking")
                .setContentText("Sharing your location with your coach")
                .setOngoing(true)
                .build());
        locationManager = getSystemService(LocationManager.class);
        try {
            // The interval extra is in seconds, with 15 as the default, and becomes milliseconds
            // here: 5 gives 5000 ms. A minimum distance of 0 reports fixes however little the
            // phone moves.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intent.getIntExtra("interval", 15) * 1000L, 0, this);
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission, not tracking: " + e);
        }
        // If the process is killed, the system restarts the service with the same intent, so the
        // sysid and interval come back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        briraVioAPI.sendLocation(sysid, location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onDestroy() {
        // Stays null when onStartCommand returned early, in which case no updates were requested.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
