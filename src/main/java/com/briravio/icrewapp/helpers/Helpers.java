package com.briravio.icrewapp.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebSettings;

import com.briravio.icrewapp.R;

public class Helpers {
    // the WebView's own user agent with the app's name and version, so that the web app can tell that it runs in the app
    public static String getUserAgent(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        return WebSettings.getDefaultUserAgent(context) + " " + context.getString(R.string.app_name) + "/" + version;
    }

    // the mobile login page for a desktop logon URL: the logon segment of the path becomes mlogon
    public static Uri buildCustomLoginURI(Uri uri) {
        Uri.Builder builder = uri.buildUpon().path(null);
        for (String segment : uri.getPathSegments())
            builder.appendPath(segment.contains("logon") ? "m" + segment : segment);
        return builder.build();
    }
}
