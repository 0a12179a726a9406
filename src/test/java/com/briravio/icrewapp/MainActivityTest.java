/*
 * Each test builds MainActivity through Robolectric with a real intent and drives it through
 * WebView client callbacks, dialogs, permission results and lifecycle steps. It then checks what
 * the activity loads, starts, stores or sends. A local ClubServer starts before each test, and its
 * address goes into the briravio.api property, which each BriraVioAPI reads when it is
 * constructed. Pushes and positions therefore land in the server's maps. Those calls run on their
 * own threads, so the tests poll with await before reading the maps. Push user and trigger state
 * is checked through OneSignal's static accessors.
 */
package com.briravio.icrewapp;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.briravio.icrewapp.services.CrewTrackerService;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import clubserver.ClubServer;

// Each job of the app, started as Android starts it: the Application from the manifest, then MainActivity with its intent.
// The tests play the WebView engine, the page, the user and the OS where Robolectric's shadows don't.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start page the app is expected to load when no other target applies. Parameters such as
     * lat and long are appended to its query.
     */
    private static final String HOME = "https://app.example/index.html?pwa=1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, so its maps start empty.
     */
    private ClubServer server;

    @Before
    public void startServer() throws Exception {
        server = new ClubServer();
        // Must be set before any BriraVioAPI is constructed, because its constructor reads the
        // property only once.
        System.setProperty("briravio.api", server.url());
    }

    @After
    public void stopServer() {
        // Cleared so that an API client made later does not target this server after it has
        // stopped.
        System.clearProperty("briravio.api");
        server.stop();
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup() runs create, start, post-create, resume and visible. By the time it returns,
        // everything onCreate and onResume do has happened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private MainActivity launch() {
        // Uses the manifest's launcher intent, as the home screen would.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    private static String loaded(MainActivity activity) {
        // The URL most recently passed to loadUrl on the activity's WebView, as recorded by
        // Robolectric's shadow.
        return shadowOf(activity.mwebview).getLastLoadedUrl();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with the mainFrame
        // flag. Only getUrl and boolean methods such as isForMainFrame can be answered this way.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.mwebview).getWebViewClient();
    }

    private static boolean click(MainActivity activity, String url) {
        // Feeds a main-frame navigation to the activity's client. A result of true means the app
        // took the URL over instead of letting the WebView load it.
        return client(activity).shouldOverrideUrlLoading(activity.mwebview, request(url, true));
    }

    // the page: a WebView whose localStorage holds these items, answering each script as the engine would
    private static WebView page(Context context, Map<String, String> localStorage) {
        return new WebView(context) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                // The regex keeps only the key inside getItem('...'): a script calling
                // getItem('membersaid') looks up membersaid. A script without getItem is looked up
                // whole.
                String item = localStorage.get(script.replaceAll(".*getItem\\('(.*)'\\)", "$1"));
                // Answers as evaluateJavascript does, with a JSON literal: the found value S1
                // comes back as "S1" with quotes, and a missing item comes back as null.
                callback.onReceiveValue(item == null ? "null" : "\"" + item + "\"");
            }
        };
    }

    private static void await(Map<String, ?> kept, String key) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about five seconds, for a server thread to
        // record the key. On timeout it returns quietly, so the assertion after it reports the
        // failure.
        for (int i = 0; i < 100 && !kept.containsKey(key); i++)
            Thread.sleep(50);
    }

    @Test
    public void launchOpensTheWebAppAndDisclosesLocationOnce() {
        MainActivity activity = launch();
        WebSettings settings = activity.mwebview.getSettings();
        // The page keeps its session in localStorage, so both JavaScript and DOM storage must be
        // enabled.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // Expects the suffix that Helpers.getUserAgent appends: a space, the app name, a slash and
        // the version name.
        assertTrue(settings.getUserAgentString().endsWith(" iCrew/1.0"));
        assertEquals(HOME, loaded(activity));

        // Without location permission, the launch first shows a disclosure dialog, and its neutral
        // button leads to the fine-location request.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Disclosure", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work the click posted, before the permission request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second launch must not show another disclosure: the latest dialog is still the first
        // one.
        launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchAddsTheKnownLocationWhenGranted() {
        // With permission and a last GPS fix of 52.5, 4.75, the start URL gains
        // &lat=52.5&long=4.75.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(4.75);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        assertEquals(HOME + "&lat=52.5&long=4.75", loaded(launch()));
    }

    @Test
    public void deepLinks() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/events?id=7"));
        // The manifest's intent filter must route links of the web app's host to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // A link to that host loads as it is, with its path and query. A link to another host
        // falls back to HOME.
        assertEquals("https://app.example/events?id=7", loaded(start(link).get()));
        assertEquals(HOME, loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/events"))).get()));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // With permission already granted, a crewtracker start link loads HOME and starts
        // CrewTrackerService instead of opening the link.
        MainActivity tracking = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/crewtracker?function=start&sysid=S1"))).get();
        assertEquals(HOME, loaded(tracking));
        assertEquals(CrewTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void otherSchemesGoToTheSystemAndLogoffLogsOutOfPush() {
        MainActivity activity = launch();
        // The app takes non-web schemes (true) and hands them on as an ACTION_VIEW intent with the
        // same data, while the WebView stays on HOME.
        assertTrue(click(activity, "mailto:crew@app.example"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:crew@app.example", view.getDataString());
        assertEquals(HOME, loaded(activity));

        // A logoff link is left to the WebView (false), and it also logs the push user out,
        // clearing the external id set here.
        OneSignal.login("M1");
        assertFalse(click(activity, "https://app.example/memberhome?function=logoff"));
        assertNull(OneSignal.getUser().getExternalId());
    }

    @Test
    public void desktopLogonOpensTheMobileLogin() {
        MainActivity activity = launch();
        // A desktop logon link is taken over, and its mobile form is loaded with the query kept,
        // as Helpers.buildCustomLoginURI maps it.
        assertTrue(click(activity, "https://app.example/logon?ReturnUrl=%2Fevents"));
        assertEquals("https://app.example/mlogon?ReturnUrl=%2Fevents", loaded(activity));
        activity.mwebview.loadUrl(HOME);
        // The mobile login page itself loads normally, so the rewrite cannot loop.
        assertFalse(click(activity, "https://app.example/mlogon"));
        assertEquals(HOME, loaded(activity));
    }

    @Test
    public void progressBarShowsWhileThePageLoads() {
        MainActivity activity = launch();
        View progressBar = activity.findViewById(R.id.progressBar);
        // Calls the client's page callbacks directly, as the engine would around a page load.
        client(activity).onPageStarted(activity.mwebview, HOME, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client(activity).onPageFinished(activity.mwebview, HOME);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    @Test
    public void fileUploadReturnsThePickedFilesToThePage() {
        MainActivity activity = launch();
        Uri[][] picked = new Uri[1][];
        // Describes a single-file pick of any type, and createIntent gives a plain GET_CONTENT
        // intent for it.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // the engine's part: its file chooser result is the picked file
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        // Replaces WebViewFactory's provider so that FileChooserParams.parseResult, which goes
        // through the provider's statics, returns the result intent's data URI as a one-element
        // array. That intent is args[1]. Every provider method returns the statics proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        WebChromeClient chrome = shadowOf(activity.mwebview).getWebChromeClient();
        // Returning true tells the engine that the app will deliver the result later through the
        // callback.
        assertTrue(chrome.onShowFileChooser(activity.mwebview, uris -> picked[0] = uris, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/report.pdf");
        // The picked file comes back as an activity result and must reach the page's callback
        // unchanged.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        // checkActivities(true) makes starting an intent that nothing resolves throw, so the
        // second chooser cannot open. The client then returns false and shows a toast.
        shadowOf(app).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(activity.mwebview, uris -> picked[0] = uris, params));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAvoidsLogonPages() {
        MainActivity activity = launch();
        // The history becomes HOME, logon, news, results, with results as the current page.
        for (String page : new String[]{HOME, "https://app.example/logon", "https://app.example/news", "https://app.example/results"})
            shadowOf(activity.mwebview).pushEntryToHistory(page);
        // The first back is a plain goBack, to news.
        activity.onBackPressed();
        assertEquals("https://app.example/news", activity.mwebview.getUrl());
        // The next back would land on a logon page. The app instead loads the member home with
        // back=1, so goBack still counts only one call.
        activity.onBackPressed();
        assertEquals("https://app.example/mmemberhome?back=1", loaded(activity));
        assertEquals(1, shadowOf(activity.mwebview).getGoBackInvocations());

        shadowOf(activity.mwebview).pushEntryToHistory("https://app.example/logon");
        // From a logon page, back does not call goBack, and the last loaded URL is still the
        // member home.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.mwebview).getGoBackInvocations());
        assertEquals("https://app.example/mmemberhome?back=1", loaded(activity));
    }

    @Test
    public void mainPageErrorShowsTheErrorScreen() {
        MainActivity activity = launch();
        // A failed sub-resource (main frame false) starts nothing. Passing null as the error works
        // only as long as the client ignores that argument.
        client(activity).onReceivedError(activity.mwebview, request("https://app.example/logo.png", false), null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        client(activity).onReceivedError(activity.mwebview, request(HOME, true), null);
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(Error.class.getName(), error.getComponent().getClassName());
        // Builds the error screen from the started intent and checks that its first content view
        // shows error_text.
        Error screen = Robolectric.buildActivity(Error.class, error).setup().get();
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.error_text), text.getText().toString());
    }

    @Test
    public void finishedPageKeepsTheWebSession() throws InterruptedException {
        MainActivity activity = launch();
        Map<String, String> localStorage = new HashMap<>();
        localStorage.put("icrewsysid", "S1");
        localStorage.put("clubfid", "C1");
        localStorage.put("membersaid", "M1");
        // With notifications off, the session is still saved from localStorage, but no prompt
        // trigger is added.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // page() answers the client's getItem scripts from the map. icrewsysid, clubfid and
        // membersaid are saved in the activity's preferences as sysid, orgsaid and membersaid.
        client(activity).onPageFinished(page(activity, localStorage), HOME);
        // Runs any work posted on the main looper before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("S1", prefs.getString("sysid", null));
        assertEquals("C1", prefs.getString("orgsaid", null));
        assertEquals("M1", prefs.getString("membersaid", null));
        assertNull(OneSignal.getInAppMessages().getTrigger("showPrompt"));

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        client(activity).onPageFinished(page(activity, localStorage), HOME);
        shadowOf(Looper.getMainLooper()).idle();
        // With notifications on, a finished page sets the showPrompt trigger, logs the member in
        // and asks the WebView for a token.
        assertEquals("true", OneSignal.getInAppMessages().getTrigger("showPrompt"));
        assertEquals("M1", OneSignal.getUser().getExternalId());
        // Answering with the JSON string "token-1234" leads to a POST whose Authorization header
        // is token-1234, so the quotes are stripped before sending.
        shadowOf(activity.mwebview).getLastEvaluatedJavascriptCallback().onReceiveValue("\"token-1234\"");
        await(server.pushIds, "M1");
        assertEquals("token-1234", server.pushIds.get("M1").get("authtoken"));
    }

    @Test
    public void allowedNotificationsSendThePushIdToTheServer() throws InterruptedException {
        // Keeps the controller so the test can pause and resume, since a resume is when the push
        // library reports a permission change.
        ActivityController<MainActivity> controller = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity activity = controller.get();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // A session without membersaid: a permission change must neither log in nor ask the page
        // for a token.
        prefs.edit().putString("sysid", "S1").putString("orgsaid", "C1").apply();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(false);
        // Each resume compares the OS setting with the last one seen. Here only the second resume
        // reports a change, to true.
        controller.pause().resume();
        shadowOf(notifications).setNotificationsEnabled(true);
        controller.pause().resume();
        assertNull(OneSignal.getUser().getExternalId());
        assertNull(shadowOf(activity.mwebview).getLastEvaluatedJavascriptCallback());

        // Once membersaid is stored, the same off-then-on change logs in M1. After the token
        // answer, it posts sysid, orgsaid, the token and the subscription id.
        prefs.edit().putString("membersaid", "M1").apply();
        shadowOf(notifications).setNotificationsEnabled(false);
        controller.pause().resume();
        shadowOf(notifications).setNotificationsEnabled(true);
        controller.pause().resume();
        assertEquals("M1", OneSignal.getUser().getExternalId());
        shadowOf(activity.mwebview).getLastEvaluatedJavascriptCallback().onReceiveValue("\"token-1234\"");
        await(server.pushIds, "M1");
        Map<String, String> kept = server.pushIds.get("M1");
        assertEquals("S1", kept.get("sysid"));
        assertEquals("C1", kept.get("orgsaid"));
        assertEquals("token-1234", kept.get("authtoken"));
        // The subscription id is made once per device, so the id read here equals the one the app
        // sent.
        assertEquals(OneSignal.getUser().getPushSubscription().getId(), kept.get("onesignalid"));
    }

    @Test
    public void crewTrackingSendsPositionsUntilStopped() throws InterruptedException {
        MainActivity activity = launch();
        // A rationale is wanted, so the start link first shows a dialog instead of requesting
        // permission at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        assertTrue(click(activity, "https://app.example/crewtracker?function=start&sysid=S7&pinginterval=5"));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button leads straight to the fine-location request with no further dialog,
        // and no service starts before the result arrives.
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
        // The OS grants permission first, then the result is delivered with request code 1.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The link's pinginterval becomes the interval extra, 5, and its sysid, S7, becomes the
        // sysid extra.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("S7", intent.getStringExtra("sysid"));
        assertEquals(5, intent.getIntExtra("interval", 0));
        // Runs onStartCommand with the started intent, flags 0 and start id 1.
        ServiceController<CrewTrackerService> service = Robolectric.buildService(CrewTrackerService.class, intent).create().startCommand(0, 1);

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The 5-second interval becomes a request interval of 5000 ms.
        assertEquals(5000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.25);
        location.setLongitude(4.5);
        // A simulated fix of 52.25, 4.5 reaches onLocationChanged and is posted, and the server
        // keeps it as "52.25,4.5" under S7.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        await(server.positions, "S7");
        assertEquals("52.25,4.5", server.positions.get("S7"));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CrewTrackerService.class);
        // Lists CrewTrackerService as a running service so the stop link can find it.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertTrue(click(activity, "https://app.example/crewtracker?function=stop"));
        assertEquals(CrewTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service must remove its location listener.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
