/*
 * Runs as a foreground service that, from creation until destruction, receives GPS fixes from the
 * LocationManager and passes each one's latitude, longitude and accuracy to MandubBridge's static
 * setLastLocation. onCreate posts the ongoing notification before it asks for updates. onDestroy
 * removes the same listener, so no fix arrives after the service ends. MainActivity starts and
 * stops it with plain Intents, and it allows no binding.
 */
package com.valsanex.mandub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/** Foreground service that hands each GPS fix to the bridge. */
public class LocationService extends Service implements LocationListener {

    private static final String CHANNEL_ID = "location";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Asks for a fix about every 5 seconds. With MIN_DISTANCE_M at 0, updates are not held back
     * when the device does not move.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 0;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before a notification built on CHANNEL_ID is posted. Creating it
        // again on a later start keeps the existing channel.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build();
        startForeground(NOTIFICATION_ID, notification);

        locationManager = getSystemService(LocationManager.class);
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
    }

    @Override
    public void onDestroy() {
        // Unregisters this listener, so the LocationManager stops calling onLocationChanged once
        // the service is gone.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start and stop this service, never bind to it.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only these three values are kept. The fix's time, altitude and speed are dropped.
        MandubBridge.setLastLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    // Abstract before API 30, where the framework calls them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
