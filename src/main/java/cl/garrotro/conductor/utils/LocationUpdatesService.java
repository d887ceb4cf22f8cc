package cl.garrotro.conductor.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import es.garnelor.mylibrary.AppMyLib;

/**
 * Bound service that takes positions from the platform's LocationManager and broadcasts each one
 * locally under ACTION_BROADCAST with the Location in EXTRA_LOCATION (what mBaseActivity
 * registers). A missing permission is asked for, and disabled providers opened in the settings,
 * through the activity in front, which hands the answers back to this service.
 */
public class LocationUpdatesService extends Service implements LocationListener {

    public static final String ACTION_BROADCAST = LocationUpdatesService.class.getName() + ".broadcast";
    public static final String EXTRA_LOCATION = LocationUpdatesService.class.getName() + ".location";
    private static final int REQUEST_PERMISSION_LOCATION = 301;
    private static final int REQUEST_CONFIG_UBICATION = 302;
    // Same interval and displacement as the activities' own location requests (10 s, 0.5 m).
    private static final long INTERVAL = 10000;
    private static final float DISPLACEMENT = 0.5f;

    private final IBinder mBinder = new LocalBinder();
    private LocationManager mLocationManager;

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
    }

    public void enableLocationUpdatesService() {
        Activity activity = AppMyLib.getActivity();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (activity != null) ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else if (!requestLocationUpdates() && activity != null) {
            // No provider is on: the user is sent to the location settings, see onActivityResult.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CONFIG_UBICATION);
        }
    }

    /**
     * Requests updates on every enabled provider and sends the newest last known location once.
     * Returns false when no provider is enabled.
     */
    private boolean requestLocationUpdates() {
        boolean requested = false;
        Location last = null;
        for (String provider : mLocationManager.getProviders(true)) {
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) continue;
            requested = true;
            mLocationManager.requestLocationUpdates(provider, INTERVAL, DISPLACEMENT, this, Looper.getMainLooper());
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        if (last != null) onLocationChanged(last);
        return requested;
    }

    public void removeLocationUpdates() {
        mLocationManager.removeUpdates(this);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    enableLocationUpdatesService();
                    break;
                }
            }
        }
    }

    /**
     * Back from the location settings: updates start on whatever providers are on now, without
     * sending the user there again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONFIG_UBICATION) requestLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Abstract up to API 29, so a device below API 30 calls these when a provider changes.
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
