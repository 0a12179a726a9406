package com.briravio.icrewapp.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// The app's client of the club server. Its base address is the system property briravio.api, https://app.example/ when unset.
public class BriraVioAPI {
    private static final String TAG = "BriraVioAPI";
    private final String baseUrl;

    public BriraVioAPI(Context context) {
        baseUrl = System.getProperty("briravio.api", "https://app.example/");
    }

    public void setOneSignalID(String sysID, String memberSAID, String orgSAID, String authtoken, String onesignalID) {
        post("api/onesignalid", authtoken, "sysid", sysID, "membersaid", memberSAID, "orgsaid", orgSAID, "onesignalid", onesignalID);
    }

    public void sendLocation(String sysID, double latitude, double longitude) {
        post("api/crewtracker", null, "sysid", sysID, "lat", String.valueOf(latitude), "long", String.valueOf(longitude));
    }

    // sends the name/value pairs in one request off the main thread; the answer, or what went wrong, is only logged
    private void post(String path, String authtoken, String... params) {
        Uri.Builder builder = Uri.parse(baseUrl + path).buildUpon();
        for (int i = 0; i < params.length; i += 2)
            builder.appendQueryParameter(params[i], params[i + 1]);
        String url = builder.build().toString();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                if (authtoken != null)
                    connection.setRequestProperty("Authorization", authtoken);
                Log.i(TAG, path + " answered " + connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                Log.e(TAG, path + " failed: " + e);
            }
        }).start();
    }
}
