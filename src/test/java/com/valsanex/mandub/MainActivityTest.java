/*
 * Robolectric tests that drive the app end to end. The activity is launched from the manifest's
 * launcher intent, the bridge is read back from the WebView, and tracking is followed from the
 * bridge call to a started service to simulated GPS fixes. The shadow Application only records the
 * services the activity starts, so runStartedService creates and starts LocationService itself.
 * Because MandubBridge's location and token setters are static, fixes and tokens reach the bridge
 * instance taken from the activity.
 */
package com.valsanex.mandub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are in the same order as MainActivity's request, so assertArrayEquals can compare the
     * arrays directly.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as a phone's launcher does: from the manifest's MAIN/LAUNCHER intent. */
    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through creation to resumed, so the page is loaded and the
        // bridge added before the tests read the WebView.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static MandubBridge bridge(MainActivity activity) {
        return (MandubBridge) webView(activity).getJavascriptInterface("MandubBridge");
    }

    /** Runs the service that the activity started, as the system would. */
    private ServiceController<LocationService> runStartedService() {
        // Pops the intent that startService recorded. The shadow never creates the service, so it
        // is built here from that intent with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    private void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Fixes come at the service's update interval, as the GPS gives them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the queued callbacks, so onLocationChanged has finished before the caller reads the
        // bridge.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsWebAppWithBridge() {
        MainActivity activity = launch();

        assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        assertEquals(MainActivity.WEB_APP_URL, webView(activity).getLastLoadedUrl());
        assertTrue(bridge(activity) instanceof MandubBridge);
    }

    @Test
    public void fcmTokenIsTheOneFirebaseGaveAtStart() {
        MandubBridge bridge = bridge(launch());

        AtomicReference<String> token = new AtomicReference<>();
        // addOnSuccessListener calls the listener at once, so token is set before the next line.
        // getToken gives the same per-process token that onCreate handed over.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token::set);
        assertFalse(token.get().isEmpty());
        assertEquals(token.get(), bridge.getFcmToken());
    }

    @Test
    public void newFcmTokenReplacesTheOldAndNullGivesEmpty() {
        MandubBridge bridge = bridge(launch());
        // onNewToken writes MandubBridge's static token, so the activity's bridge sees it with no
        // link between the two objects.
        MandubMessagingService service = Robolectric.setupService(MandubMessagingService.class);

        service.onNewToken("new-token");
        assertEquals("new-token", bridge.getFcmToken());

        service.onNewToken(null);
        // A null token reads back as the empty string, not as null.
        assertEquals("", bridge.getFcmToken());
    }

    @Test
    public void trackingHandsTheNewestFixToTheBridgeUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        MandubBridge bridge = bridge(launch());

        bridge.startLocationTracking();
        ServiceController<LocationService> service = runStartedService();
        // Two fixes show that only the newest is kept: 35.6892, 51.389, 4.5 replaces 1.5, 2.5, 10.
        fix(1.5, 2.5, 10f);
        fix(35.6892, 51.389, 4.5f);

        JSONObject last = new JSONObject(bridge.getLastLocation());
        assertEquals(35.6892, last.getDouble("lat"), 0);
        assertEquals(51.389, last.getDouble("lng"), 0);
        assertEquals(4.5, last.getDouble("accuracy"), 0);

        // stopService is only recorded, so the test checks the recorded intent and then destroys
        // the service itself to run onDestroy.
        bridge.stopLocationTracking();
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // onDestroy has removed the listener, so this fix reaches no one and lat stays 35.6892.
        fix(1.5, 2.5, 10f);
        assertEquals(35.6892, new JSONObject(bridge.getLastLocation()).getDouble("lat"), 0);
    }

    @Test
    public void trackingWithoutPermissionAsksAndStartsOnlyOnceGranted() {
        MainActivity activity = launch();
        MandubBridge bridge = bridge(activity);

        bridge.startLocationTracking();
        // Without the grant, nothing is started; only the two-permission request is made.
        assertNull(shadowOf(app).getNextStartedService());
        assertArrayEquals(LOCATION_PERMISSIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        // A denied fine permission at index 0 starts nothing.
        activity.onRequestPermissionsResult(requestCode, LOCATION_PERMISSIONS, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        // The grant must be in place first, because onRequestPermissionsResult goes back through
        // startLocationService, which checks the permission again.
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        activity.onRequestPermissionsResult(requestCode, LOCATION_PERMISSIONS, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // runStartedService fails unless a LocationService start was recorded.
        runStartedService();
    }

    @Test
    public void fixThatJsonCannotHoldGivesEmptyObject() {
        shadowOf(app).grantPermissions(LOCATION_PERMISSIONS);
        MandubBridge bridge = bridge(launch());
        bridge.startLocationTracking();
        runStartedService();

        fix(1.5, 2.5, 10f);
        // org.json rejects NaN, so the bridge returns "{}" instead of keeping the earlier 1.5, 2.5
        // fix.
        fix(Double.NaN, 2.5, 10f);
        assertEquals("{}", bridge.getLastLocation());
    }
}
