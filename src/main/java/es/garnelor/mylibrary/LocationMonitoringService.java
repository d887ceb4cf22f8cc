/*
 * Started foreground service that tracks the device location with the fused location provider and
 * broadcasts each fix inside the app. onStartCommand builds the Google API client once, sets the
 * request's timing and accuracy, connects and posts the foreground notification; the connection
 * callback then requests updates if a location permission is held. Each location is sent as a
 * local broadcast carrying latitude and longitude as strings, and onDestroy stops the updates and
 * disconnects.
 */
package es.garnelor.mylibrary;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationMonitoringService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "MyLocationMonitoring";
    GoogleApiClient mLocationClient;
    /**
     * One request object reused across starts; onStartCommand overwrites its settings each time
     * before connecting.
     */
    LocationRequest mLocationRequest = new LocationRequest();

    /**
     * Receivers register for this action with LocalBroadcastManager to read EXTRA_LATITUDE and
     * EXTRA_LONGITUDE.
     */
    public static final String ACTION_LOCATION_BROADCAST = LocationMonitoringService.class.getName() + ".LocationBroadcast";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";

    /**
     * Update interval in seconds and minimum movement in meters; subclasses can change them before
     * onStartCommand reads them.
     */
    protected int interval_socound=60;
    protected float interval_meters=0.5f;

    public LocationMonitoringService() { }

    @Override
    public void onCreate() {
        Log.d(TAG, "Servicio creado...");
    }

    private void buildGoogleApiClient() {
        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void requestLocationUpdates() {
        // Either fine or coarse permission is enough; with neither, the client stays connected but
        // no updates are requested and only a log line is written.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "== Error On onConnected() Permission not granted");
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        Log.d(TAG, "Connected to Google API");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "Servicio iniciado...");
        if (mLocationClient == null) buildGoogleApiClient();
        // Seconds become milliseconds: with the default 60, updates are asked for every 60000 ms
        // and accepted as often as every 12000 ms, the fastest interval being a fifth of the
        // normal one.
        mLocationRequest.setInterval(interval_socound*1000);
        mLocationRequest.setFastestInterval(interval_socound*1000/5);
        mLocationRequest.setSmallestDisplacement(interval_meters);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Connecting is asynchronous; updates are requested only once onConnected is called.
        mLocationClient.connect();
        //notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Servicio de localización activo")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        Notification notification = builder.build();
        // Notification id 1 is reused, so repeated start commands update the same notification
        // instead of adding another.
        startForeground(1,notification);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    /**
     * Called by Location Services if the attempt to
     * Location Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");
    }

    @Override
    public void onDestroy() {
        if (mLocationClient != null) {
            // Updates are removed while the client is still connected, and only then is the client
            // disconnected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            mLocationClient.disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by start commands.
        return null;
    }


    @Override
    public void onConnected(Bundle dataBundle) {
        requestLocationUpdates();
    }
    /**
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed");
        if (location != null) {
            Log.d(TAG, "== location != null");
            //Send result to activities
            sendMessageToUI(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        }
    }

    private void sendMessageToUI(String lat, String lng) {
        Log.d(TAG, "Sending info...");
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LATITUDE, lat);
        intent.putExtra(EXTRA_LONGITUDE, lng);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
