/*
 * Hosts the courier web app in a WebView with JavaScript on and a MandubBridge object exposed to
 * it under the name MandubBridge. At start it hands the current Firebase push token to the bridge.
 * startLocationService and stopLocationService start and stop LocationService, and the tests reach
 * them through the bridge. Starting needs ACCESS_FINE_LOCATION. When it is missing, the activity
 * asks for it and retries from onRequestPermissionsResult.
 */
package com.valsanex.mandub;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends Activity {

    /** The courier web app; a server outside this project. */
    static final String WEB_APP_URL = "http://localhost:8080/";

    private static final int LOCATION_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl, so the page's scripts can see the MandubBridge
        // object.
        webView.addJavascriptInterface(new MandubBridge(this), "MandubBridge");
        webView.loadUrl(WEB_APP_URL);

        // The token is stored through MandubBridge's static setter, not on the instance above, so
        // a later onNewToken from MandubMessagingService overwrites it.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(MandubBridge::setFcmToken);
    }

    public void startLocationService() {
        // LocationService requests GPS updates, which need fine location, so the service is
        // started only once that permission is held.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, LocationService.class));
        } else {
            // Coarse is asked for alongside fine, but only the fine result at index 0 decides
            // whether tracking starts.
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_PERMISSION_REQUEST);
        }
    }

    public void stopLocationService() {
        // Stopping the service runs LocationService.onDestroy, which removes the GPS listener.
        stopService(new Intent(this, LocationService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Index 0 is ACCESS_FINE_LOCATION, which GPS updates need.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Going back through startLocationService rechecks checkSelfPermission, so the service
            // starts only if the grant is really in place. Otherwise the request is made again.
            startLocationService();
        }
    }
}
