package com.briravio.icrewapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as Android would (mvn -B test -Dtest=Launch): Robolectric creates the Application from the manifest,
// then the launcher activity with its intent; prints the URL that the WebView loaded.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("The app loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
