/*
 * Lets JavaScript in a WebView read a cached push token and last location, and start or stop
 * location tracking on the activity. Other code pushes values through the static setters and the
 * page reads them later; the volatile fields keep those reads current across threads.
 */
package com.valsanex.mandub;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class MandubBridge {

    private final MainActivity activity;

    /**
     * Holds an empty string until setFcmToken runs; a null token is also stored as empty.
     */
    private static volatile String fcmToken = "";
    private static volatile String lastLocationJson = "{}";

    public MandubBridge(MainActivity activity) {
        this.activity = activity;
    }

    public static void setFcmToken(String token) {
        fcmToken = token == null ? "" : token;
    }

    public static void setLastLocation(double lat, double lng, float accuracy) {
        // JSONObject.put throws for NaN or infinite doubles, so that case leaves "{}" instead.
        try {
            JSONObject o = new JSONObject();
            o.put("lat", lat);
            o.put("lng", lng);
            o.put("accuracy", accuracy);
            lastLocationJson = o.toString();
        } catch (Exception ignored) {
            lastLocationJson = "{}";
        }
    }

    @JavascriptInterface
    public String getFcmToken() {
        return fcmToken;
    }

    @JavascriptInterface
    public void startLocationTracking() {
        // WebView calls interface methods off the UI thread, so the service start is posted to the
        // UI thread.
        activity.runOnUiThread(activity::startLocationService);
    }

    @JavascriptInterface
    public void stopLocationTracking() {
        activity.runOnUiThread(activity::stopLocationService);
    }

    @JavascriptInterface
    public String getLastLocation() {
        return lastLocationJson;
    }
}
