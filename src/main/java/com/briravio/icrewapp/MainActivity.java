/*
 * Hosts the web app in a WebView and bridges it to native features: location permissions, file
 * uploads, push-notification identity and a background tracking service. onCreate picks the start
 * URL, appends last-known coordinates, configures the WebView and loads the page. Navigations from
 * the page are intercepted, so crewtracker links start or stop the tracking service and desktop
 * logon pages on small screens are swapped for a mobile login. After each page finishes, values
 * are copied from the page's localStorage into activity preferences, which setOneSignalMemberSAID
 * later reads to register the push subscription with the server.
 */
package com.briravio.icrewapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.briravio.icrewapp.helpers.Helpers;
import com.briravio.icrewapp.services.CrewTrackerService;
import com.briravio.icrewapp.services.BriraVioAPI;
import com.briravio.icrewapp.webclients.BriraVioWebChromeClient;
import com.briravio.icrewapp.webclients.BriraVioWebViewClient;
import com.onesignal.OneSignal;
import com.onesignal.notifications.IPermissionObserver;

import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements IPermissionObserver {
    /**
     * Pending file-chooser callback from the page; it is set in onShowFileChooser, then answered
     * and cleared in onActivityResult, so at most one upload request is outstanding.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Request code that links the file picker started with startActivityForResult to
     * onActivityResult.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    BriraVioAPI briraVioAPI;
    WebView mwebview;
    /**
     * Activity-private preferences holding the firstrun flag and the sysid, orgsaid and membersaid
     * values copied from localStorage; the field is null until onCreate assigns it.
     */
    private SharedPreferences sharedPref = null;
    /**
     * Crewtracker start URL held while location permission is pending; onRequestPermissionsResult
     * replays it once.
     */
    private String pendingCrewTrackerUrl;

    private static final String TAG = "MainActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_SELECT_FILE)
            return;
        if (uploadMessage == null)
            return;
        // parseResult turns the picker result into URIs, or null when cancelled; answering the
        // callback either way lets the WebView accept later file-chooser requests, and clearing it
        // marks no request as pending.
        uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        uploadMessage = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("on create");
        setContentView(R.layout.activity_main);

        briraVioAPI = new BriraVioAPI(this);

        // Default start page; its pwa=1 query is kept when coordinates are appended later.
        Uri uri = Uri.parse("https://app.example/index.html?pwa=1");
        Intent intent = getIntent();

        String action = intent.getAction();
        Uri deepLink = intent.getData();
        Log.i("onReceivedAction", "Received actiion: " + action);
        if (deepLink != null) {
            Log.i("onReceiveddata", "Received data: " + deepLink.toString());
            if (!checkHandleCrewTrackerUrl(deepLink.toString()) && isAppUri(deepLink, uri))
                uri = deepLink;
        }

        mwebview = findViewById(R.id.webView);

        sharedPref = getPreferences(Context.MODE_PRIVATE);

        // Registered here and removed in onDestroy; a later grant reaches
        // onNotificationPermissionChange, which re-sends the push identity.
        OneSignal.getNotifications().addPermissionObserver(this);

        // onResume clears firstrun, so the disclosure dialog appears only on the first launch, and
        // the location request follows only after the user taps OK.
        if (sharedPref.getBoolean("firstrun", true)) {
            alert("Location Disclosure", "Oarsly uses your location for a number of features such as automatic check-in and on-the-water boat tracking. Some of these features require access to your location even when the app is closed or not in use.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, "Oarsly uses your location for a number of features such as automatic check-in and on-the-water boat tracking. Some of these features require access to your location even when the app is closed or not in use.");
                }
            });
        }

        // Coordinates come once, at startup, from the last known fix; no fix or no permission
        // leaves the query without them.
        uri = checkAddGPS(uri);

        mwebview.getSettings().setJavaScriptEnabled(true); // enable javascript
        mwebview.getSettings().setDomStorageEnabled(true); // enable DOM storage
        mwebview.getSettings().setLoadWithOverviewMode(true);
        mwebview.getSettings().setUseWideViewPort(true);
        mwebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mwebview.getSettings().setLoadsImagesAutomatically(true);
        mwebview.getSettings().setPluginState(WebSettings.PluginState.ON);
        mwebview.getSettings().setUserAgentString(Helpers.getUserAgent(this));
        // Chrome client override that connects file inputs in the page to a system picker
        // activity.
        mwebview.setWebChromeClient(new BriraVioWebChromeClient() {
            // for handling file uploads
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Double check that we don't have any existing callbacks
                if (uploadMessage != null) {
                    // Answering a stale callback with null closes that earlier request before the
                    // new one takes its place.
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    // The chosen files arrive in onActivityResult under REQUEST_SELECT_FILE.
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(MainActivity.this, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    // Returning false tells the WebView no chooser was shown; the callback is
                    // dropped rather than answered.
                    return false;
                }
                return true;
            }
        });
        // Client that decides which navigations stay inside the WebView and hooks page loads for
        // the progress bar and the localStorage sync.
        mwebview.setWebViewClient(new BriraVioWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.i(TAG, "shouldOverrideUrlLoading (request) Checking url:" + request.getUrl());
                Uri uri = request.getUrl();
                // Non-hierarchical URIs such as mailto: or tel: are handed straight to an external
                // app; returning true keeps the WebView from loading them even when no app is
                // found.
                if (!uri.isHierarchical()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app was found to handle a non-hierarchical URL with scheme: " + uri.getScheme());
                    }
                    return true;
                }

                // A logoff navigation also ends the push-notification user session, and the
                // request then continues through the string overload below.
                if (Objects.equals(uri.getQueryParameter("function"), "logoff"))
                    OneSignal.logout();

                // Delegating to the string overload keeps one set of rules for both callback
                // forms.
                return shouldOverrideUrlLoading(view, uri.toString());
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any scheme other than http or https goes to the system; the navigation is
                // consumed even when starting the activity fails, so the WebView never tries to
                // render it.
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Log.e(TAG, "shouldOverrideUrlLoading Exception:" + e);
                        return true;
                    }
                }

                // True cancels the WebView load: crewtracker commands are handled natively and a
                // desktop logon on a small screen is replaced by a separate load; every other URL
                // loads normally.
                return checkHandleCrewTrackerUrl(url) || checkHandleDesktopLoginUrl(url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                System.out.println("page started");
                // Stays visible until onPageFinished hides it.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("page finished");
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);


                // Each finished page copies three localStorage items into preferences (icrewsysid
                // to sysid, clubfid to orgsaid, membersaid to membersaid); each callback runs only
                // after a non-empty value was read and saved.
                getLocalStorageAndSaveOnAndroidPref("icrewsysid", "sysid", view, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message msg) {
                        Log.d(TAG, "saved sysid");
                        return true;
                    }
                });


                getLocalStorageAndSaveOnAndroidPref("clubfid", "orgsaid", view, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message msg) {
                        Log.d(TAG, "saved orgsaid");
                        return true;
                    }
                });


                // Only this key drives push registration: once membersaid is stored (message 0)
                // and notification permission is granted, the in-app prompt trigger is set and
                // setOneSignalMemberSAID runs, which stops early if orgsaid or sysid is not stored
                // yet.
                getLocalStorageAndSaveOnAndroidPref("membersaid", "membersaid", view, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message msg) {
                        switch (msg.what) {
                            case 0:
                                // memberSAID was saved; if notifications are permitted,
                                // set the trigger for the in-app prompt
                                boolean acceptedNotifications = OneSignal.getNotifications().getPermission();
                                if (acceptedNotifications) {
                                    Log.d(TAG, "OneSignal Trigger Set.");
                                    OneSignal.getInAppMessages().addTrigger("showPrompt", "true");
                                    setOneSignalMemberSAID();
                                } else if (!acceptedNotifications) {
                                    Log.d(TAG, "Notifications disabled");
                                } else {
                                    Log.d(TAG, "already subscribed/other");
                                    setOneSignalMemberSAID();
                                }
                                return true;

                            case 1:
                                return true;
                        }
                        return false;
                    }
                });

            }
        });


        // A failure while starting the load is printed instead of ending onCreate with an
        // exception.
        try {
            mwebview.loadUrl(uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing firstrun after the first onCreate has queued the disclosure dialog keeps it
        // from showing on later launches.
        if (sharedPref.getBoolean("firstrun", true)) {
            sharedPref.edit().putBoolean("firstrun", false).apply();
        }

    }

    /**
     * Registers the member's push subscription with the server: it needs membersaid, orgsaid and
     * sysid in preferences, logs the push user in by membersaid, then reads the auth token from
     * the page's localStorage and hands all values plus the subscription id to the API helper.
     */
    private void setOneSignalMemberSAID() {
        String memberSAID = sharedPref.getString("membersaid", "");
        // Each missing value ends the call quietly; it is tried again on the next page finish or
        // permission grant.
        if (memberSAID.equals("")) {
            System.out.println("membersaid not present.");
            return;
        }
        String orgSAID = sharedPref.getString("orgsaid", "");
        if (orgSAID.equals("")) {
            System.out.println("orgsaid not present.");
            return;
        }

        String sysID = sharedPref.getString("sysid", "");
        if (sysID.equals("")) {
            System.out.println("sysid not present.");
            return;
        }

        // Read before login and captured by the token callback below.
        String onesignalID = OneSignal.getUser().getPushSubscription().getId();

        Log.d(TAG, "OneSignal user ID: " + onesignalID);
        Log.d(TAG, "memberSAID: " + memberSAID);
        Log.d(TAG, "orgSAID: " + orgSAID);

        Log.d(TAG, "sysid: " + sysID);

        OneSignal.login(memberSAID);

        // The token is read asynchronously from the page now shown in the WebView, so the API call
        // happens later, and only when the item exists; an absent item arrives as the text null.
        getLocalStorageAndSaveOnAndroidPref("authtoken", mwebview, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if (!s.equals("") && !s.equals("null")) {
                    String authtoken = stripQuotes(s);
                    // Only fragments of the token are logged, and only when it has at least four
                    // characters, so the substring bounds stay in range.
                    if (authtoken.length() >= 4)
                        Log.d(TAG, "getLocalStorageAndSaveOnAndroidPref: received auth token " + authtoken.substring(0, 4) + " ... " + authtoken.substring(authtoken.length() - 3, authtoken.length() - 1));
                    briraVioAPI.setOneSignalID(sysID, memberSAID, orgSAID, authtoken, onesignalID);
                }
            }
        });

    }

    private boolean isAppUri(Uri candidate, Uri home) {
        return "https".equalsIgnoreCase(candidate.getScheme())
                && home.getHost() != null
                && home.getHost().equalsIgnoreCase(candidate.getHost());
    }

    /**
     * evaluateJavascript returns strings JSON-encoded, so a stored abc arrives as "abc" and comes
     * back as abc; only the outer quotes are removed, escapes inside stay, and unquoted text
     * passes through unchanged.
     */
    private String stripQuotes(String s) {
        if (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

    @Override
    public void onNotificationPermissionChange(boolean permission) {
        if (!permission) {
            System.out.println("Notification Permission Revocation detected");
        } else {
            setOneSignalMemberSAID();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the push SDK no longer holds this activity.
        OneSignal.getNotifications().removePermissionObserver(this);
    }

    /**
     * Reads one localStorage item and, if it is neither empty nor the JSON null, stores it without
     * quotes under sharedPrefsKey and posts message 0 to callback. The Handler binds to the
     * calling thread's looper, here the main thread from onPageFinished, so callback runs there.
     */
    private void getLocalStorageAndSaveOnAndroidPref(String localStorageKey, String sharedPrefsKey, WebView view, Handler.Callback callback) {
        Handler mHandler = new Handler(callback);

        getLocalStorageAndSaveOnAndroidPref(localStorageKey, view, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, s);
                if (!s.equals("") && !s.equals("null")) {
                    String value = stripQuotes(s);
                    Log.d(TAG, "getLocalStorageAndSaveOnAndroidPref: " + value);
                    sharedPref.edit().putString(sharedPrefsKey, value).apply();
                    mHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    private void getLocalStorageAndSaveOnAndroidPref(String localStorageKey, WebView view, ValueCallback<String> callback) {
        // getItem yields null for a missing key, which the callback receives as the text null; the
        // key goes between single quotes unescaped, and the keys used here are fixed literals
        // without quotes.
        view.evaluateJavascript("javascript:window.localStorage.getItem('" + localStorageKey + "')", callback);
    }

    /**
     * Shows a one-button dialog; action runs when OK is tapped.
     */
    public void alert(String title, String message, DialogInterface.OnClickListener action) {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                action);
        alertDialog.show();
    }

    /**
     * Returns at once when already granted; otherwise it asks the system directly, or, when the
     * platform expects a rationale, shows it first and asks after OK. Every request uses code 1
     * and ends in onRequestPermissionsResult.
     */
    private void requestPermission(String permission, String rationale) {
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
            return;
        }

        alert("Permissions Needed", rationale, (dialog, which) -> {
            dialog.dismiss();
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pending URL is taken and cleared before checking, so a denied request drops it and
        // each deferred start is retried at most once.
        String url = pendingCrewTrackerUrl;
        pendingCrewTrackerUrl = null;
        if (url != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            checkHandleCrewTrackerUrl(url);
    }

    /**
     * Returns {latitude, longitude}, or {0, 0} when permission is missing or no enabled provider
     * has a cached fix. Providers are tried from the end of the list and the first with a last
     * known location wins; no new fix is requested.
     */
    private double[] getGPSIfPermission() {
        double[] ret = new double[2];

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);
            Location bestLocation = null;
            for (int i = providers.size() - 1; i >= 0; i--) {
                bestLocation = mLocationManager.getLastKnownLocation(providers.get(i));
                if (bestLocation != null) break;
            }
            if (bestLocation != null) {
                ret[0] = bestLocation.getLatitude();
                ret[1] = bestLocation.getLongitude();
            }
        } else {
            ret[0] = 0;
            ret[1] = 0;
        }

        return ret;
    }

    Uri checkAddGPS(Uri uri) {
        try {
            // Existing lat or long parameters are kept as they are; getQueryParameter throws for
            // opaque URIs, which are returned unchanged.
            if (uri.getQueryParameter("lat") != null || uri.getQueryParameter("long") != null) {
                // coordinates already present
                System.out.print("Generated URL: ");
                System.out.println(uri);
                return uri;
            }
        } catch (UnsupportedOperationException e) {
            Log.e(TAG, "no hierarchical URL found, not adding GPS");
            return uri;
        }

        double[] gps = getGPSIfPermission();

        Uri.Builder uriBuilder = uri.buildUpon();
        // A zero in either coordinate, as returned when there is no fix, adds nothing; a fix of
        // 51.5, -0.12 turns index.html?pwa=1 into index.html?pwa=1&lat=51.5&long=-0.12.
        if (gps[0] != 0 && gps[1] != 0) {
            uriBuilder.appendQueryParameter("lat", String.valueOf(gps[0]));
            uriBuilder.appendQueryParameter("long", String.valueOf(gps[1]));
        }
        return uriBuilder.build();
    }

    /**
     * Returns true when the URL was a crewtracker command this activity consumed, so callers skip
     * loading it in the WebView; the path must contain crewtracker and function must be start or
     * stop, ignoring case, otherwise false.
     */
    boolean checkHandleCrewTrackerUrl(String url) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            return false;
        }

        if (uri.getPath() == null || !uri.getPath().contains("crewtracker")) {
            return false;
        }

        String sysid = uri.getQueryParameter("sysid");
        String function = uri.getQueryParameter("function");
        // parseInt throws NumberFormatException for a missing parameter as well as for bad text,
        // so both fall back to 15.
        int pingInterval = 15;
        try {
            pingInterval = Integer.parseInt(uri.getQueryParameter("pinginterval"));
        } catch (NumberFormatException e) {
            // use default
        }

        if (function == null) {
            return false;
        }

        if (function.toLowerCase().equals("start")) {
            Log.i("overrideUrlLoading", "crewtracker url found with start function, scheduling job");
            // This may show a dialog or the system prompt and returns before the user answers, so
            // the check below sees the permission as it is right now.
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, "On-the-water boat tracking requires access to your location in order to work properly");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // tracking starts from onRequestPermissionsResult once the location is granted
                pendingCrewTrackerUrl = url;
                return true;
            }
            // Background location is asked for separately once fine location is held; tracking is
            // scheduled whatever the answer.
            requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, "On-the-water boat tracking needs to be able to access your location when the app is closed or not in use in order to continue sharing your location with your coach while you row.");
            scheduleBackgroundCrewTrackingJob(sysid, pingInterval);
            return true;
        } else if (function.toLowerCase().equals("stop")) {
            Log.i("overrideUrlLoading", "crewtracker url found with stop function, stopping job");
            unScheduleBackgroundCrewTrackingJob();
            return true;
        }
        return false;
    }

    /**
     * On screens at most 1023 pixels in both dimensions, a path containing logon but not mlogon is
     * replaced by the login URL from Helpers, loaded separately, and true cancels the original
     * load. An 800x600 screen qualifies; 720x1280 does not, because its height exceeds 1023.
     */
    boolean checkHandleDesktopLoginUrl(String url) {
        boolean justHandledRedirect = false;
        Uri uri = Uri.parse(url);
        if (uri.getPath() == null) {
            return false;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels <= 1023 && metrics.heightPixels <= 1023) {
            if (uri.getPath().contains("logon") && !uri.getPath().contains("mlogon")) {
                mwebview.loadUrl(Helpers.buildCustomLoginURI(uri).toString());
                Log.i("overrideUrlLoading", "desktop login url found on a small device. replacing with mobile login");
                justHandledRedirect = true;
            }
        }
        return justHandledRedirect;
    }

    /**
     * Starts the tracking service with the start action and the sysid and interval extras, unless
     * a service of that class is already running, in which case the new values are not delivered.
     */
    void scheduleBackgroundCrewTrackingJob(String sysid, int pingInterval) {
        Intent jobIntent = new Intent(this, CrewTrackerService.class);
        jobIntent.putExtra("sysid", sysid);
        jobIntent.putExtra("interval", pingInterval);
        if (!isMyServiceRunning(CrewTrackerService.class)) {
            jobIntent.setAction("com.briravio.icrewapp.action.startforeground");
            startService(jobIntent);
        } else
            Log.w(TAG, "crew tracker service already running. will not restart");
    }

    /**
     * Stops the service only when it is found running.
     */
    void unScheduleBackgroundCrewTrackingJob() {
        Intent jobIntent = new Intent(this, CrewTrackerService.class);
        if (isMyServiceRunning(CrewTrackerService.class)) {
            jobIntent.setAction("com.briravio.icrewapp.action.stopforeground");
            stopService(jobIntent);
        } else
            Log.w(TAG, "crew tracker service already stopped. will not stop again");
    }


    /**
     * Compares the class name with each running service reported by ActivityManager; on newer
     * Android versions getRunningServices lists only the caller's own services, which covers this
     * app's service.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back is blocked while the last path segment of the current URL contains logon; otherwise it
     * follows the WebView history.
     */
    public Boolean allowBack() {
        String[] currentUrl = mwebview.getUrl().split("/");
        String pageUrl = currentUrl[currentUrl.length - 1];
        if (pageUrl.contains("logon")) {
            return false;
        }
        return mwebview.canGoBack();
    }

    @Override
    public void onBackPressed() {
        // When back is not allowed the press is swallowed, so back never finishes the activity
        // from here.
        if (allowBack()) {
            WebBackForwardList mwebviewBackForwardList = mwebview.copyBackForwardList();
            System.out.println("BackList");
            for (int i = 0; i < mwebviewBackForwardList.getSize(); i++) {
                System.out.println(i);
                System.out.println(mwebviewBackForwardList.getItemAtIndex(i).getUrl());
            }

            // The entry just before the current one decides the case; the replacement below is a
            // fresh load, which adds a history entry instead of moving back.
            String previousUrl = mwebviewBackForwardList.getItemAtIndex(mwebviewBackForwardList.getCurrentIndex() - 1).getUrl();
            System.out.println(previousUrl);
            // if going back would land on the logon or member home page, load the mobile member home instead
            if (previousUrl.contains("logon") || previousUrl.contains("memberhome")) {
                System.out.println("if go back, user will be on logon");
                mwebview.loadUrl("https://app.example/mmemberhome?back=1");
            } else {
                System.out.println("Going Back");
                mwebview.goBack();
            }
        }
    }
}
