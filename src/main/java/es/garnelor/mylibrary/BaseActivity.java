/*
 * Base activity that builds a shared screen template with a toolbar, a swipe-to-refresh container
 * and a center area, and gives subclasses helpers for titles, action ids, fragments and
 * permissions. A refresh gesture and each resume lead to the overridable updateView hook. Fused
 * location updates run only after enableLocationUpdates: it builds the Play Services client,
 * checks location settings and then requests updates, so every fix ends in onSetPosition. Between
 * onResume and onPause a local broadcast receiver, filtered on the runtime class name, sends each
 * incoming action to a callback in a map shared by all instances, or else calls updateView(false).
 */
package es.garnelor.mylibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;

import es.garnelor.mylibrary.views.MultiSwipeRefreshLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own Play Services connection listener and location listener, so client callbacks and
 * location fixes arrive directly on this instance.
 */
public class BaseActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, LocationListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Holds the most recent state bundle seen in onCreate, onSaveInstanceState or
     * onRestoreInstanceState. It is null on a first launch.
     */
    protected Bundle mSavedInstanceState;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set only by DisableSwipeRefreshLayout and EnableSwipeRefreshLayout. RunSwipeRefreshLayout
     * checks it, so a disabled refresh cannot be started from code.
     */
    boolean enableSwipeRefreshLayout = true;
    protected boolean isSwipeRefreshLayout = false; //indica si estoy en modo swipe o no
    protected View myCenterView;
    protected Toolbar toolbar;
    /**
     * Subclasses may change these before enableLocationUpdates, which reads them once to build the
     * request. The default of 60 gives a 60000 ms interval and a fastest interval of 12000 ms.
     */
    protected int interval_socound = 60; //interval seconds refresh location
    protected float interval_meters = 0.5f; //interval meters to refresh location
    /**
     * True between onResume and onPause or onStop, and exposed through isResumen().
     */
    protected boolean isResumen = false;
    /**
     * Set by onActivityResult so that the onResume that follows skips its updateView(true) call
     * once, then cleared again.
     */
    protected boolean isOnActivityResult = false;

    protected void setTemplateView(@LayoutRes int idRview) {
        setContentView(idRview);
    }

    /**
     * Assigned in onCreate after the template is set, so setCenterView works only after
     * super.onCreate has run.
     */
    LayoutInflater linflater;

    protected View setCenterView(@LayoutRes int idRview) {
        return setCenterView(idRview, true);
    }

    /**
     * Inflates the layout without a parent and adds it to R.id.center_content, which the template
     * from onCreate must contain. It returns that FrameLayout, not the inflated view, which stays
     * in myCenterView. With show false the view still takes its space but is invisible.
     */
    protected View setCenterView(@LayoutRes int idRview, boolean show) {
        FrameLayout center = (FrameLayout) findViewById(R.id.center_content);
        myCenterView = linflater.inflate(idRview, null, false);
        if (!show) {
            myCenterView.setVisibility(View.INVISIBLE);
        }
        center.addView(myCenterView);
        center.setOnTouchListener(Utils.onToucHideKey(this));
        return center;
    }

    /**
     * Static, so one map is shared by every BaseActivity instance and outlives each activity. The
     * key is the broadcast's "action" extra, and each key holds one callback.
     */
    static Map<String, Callback> ListenerReceivers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppMyLib.setActivity(this);
        mSavedInstanceState = savedInstanceState; // mantengo referencia para el metodo getSavedInstanceState
        // The theme is set before setContentView so the template is inflated with it.
        setTheme(R.style.AppTheme_NoActionBar);
        Utils.setTaskBarColored(this);
        setTemplateView(R.layout.app_bar_main);

        linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The template may lack a refresh container. Every helper below checks for null, and
        // scrollInsideSwipe works only when the container is a MultiSwipeRefreshLayout.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.accent, R.color.orange, R.color.red);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // The flag is true only while this nested onResume runs, so updateView can
                    // tell a refresh gesture from a real resume. onResume also stops the spinner
                    // at once through StopSwipeRefreshLayout.
                    isSwipeRefreshLayout = true;
                    onResume();
                    isSwipeRefreshLayout = false;

                }
            });
        }
    }

    /**
     * ocultar el toolbar.
     */
    protected void hiddenToolBar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }


    /**
     * DEshabilitar el uso de funcion de refresco
     */
    public void DisableSwipeRefreshLayout() {
        enableSwipeRefreshLayout = false;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * habilitar el uso de la funcion refrescar eliminada por disabled.
     */
    public void EnableSwipeRefreshLayout() {
        enableSwipeRefreshLayout = true;
        if (mSwipeRefreshLayout != null) {
            // Besides re-enabling the gesture, this also starts the spinner, unlike
            // DisableSwipeRefreshLayout, which stops it.
            mSwipeRefreshLayout.setRefreshing(true);
            mSwipeRefreshLayout.setEnabled(true);
        }

    }

    /**
     * parar el refreco para indicar que ha terminado el proceso de actuallizar
     */
    public void StopSwipeRefreshLayout() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * @return Iniciar el refresco.
     */
    public boolean RunSwipeRefreshLayout() {
        // Returns false without touching the view when there is no container or refresh was
        // disabled through DisableSwipeRefreshLayout.
        if (mSwipeRefreshLayout != null && enableSwipeRefreshLayout) {
            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setRefreshing(true);
            return true;
        } else {
            return false;
        }
    }


    /**
     * añadir lista para que el swiperefresh no se ejecute cuando se muestran datos en un scroll
     */
    public void scrollInsideSwipe(View scroll) {
        if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
            ((MultiSwipeRefreshLayout) mSwipeRefreshLayout).addSwipeableChildren(scroll);
        }
    }


    public void scrollInsideSwipe2(View scroll) {
        if (scroll != null) {
            // On every scroll change the refresh gesture is enabled exactly when the view reports
            // that it can still scroll upward. enableSwipeRefreshLayout is not consulted here.
            scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setEnabled(ViewCompat.canScrollVertically(scroll, -1));
                    }
                }
            });
        }
    }

    /**
     * asignar el titulo de la actividad en el toolbar
     *
     * @param title nombre para poner al frament
     */
    public void setTitle(String title) {
        // Needs the support action bar that onCreate installs from R.id.toolbar.
        getSupportActionBar().setTitle(title);
    }

    /**
     * establecer un viewmi bar para el toolbar
     *
     * @param layout_bar archivo R.layout
     * @return el action bar actio
     */
    public ActionBar setActionBar(@LayoutRes int layout_bar) {
        // Returns null, and changes nothing, when no support action bar was set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(layout_bar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        return actionBar;
    }

    /**
     * establecer el nombre del title que aperece en la paliza del toolbar.
     *
     * @param text nombre de texto para la paliza de menu
     */
    public void setMyTitle(String text) {
        getSupportActionBar().setTitle(text);
    }

    /**
     * devuelve el id del action o 0 si no existe
     */
    public int getActionId() {
        // Reads the "actionId" extra of the launching intent and falls back to 0 when there are no
        // extras or no such key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            return extras.getInt("actionId", 0);
        }
        return 0;
    }

    public int getActionIdParent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            return extras.getInt("actionIdParent", 0);
        }
        return 0;
    }

    /**
     * Define el id de accion.
     */
    public void setActionId(int actionId) {
        // Writes into this activity's own intent, so later getActionId calls return the new value.
        getIntent().putExtra("actionId", actionId);
    }

    protected void clearAllFragmentInmediate() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops synchronously, one entry per pass, until the back stack is empty, so the fragments
        // are gone when the method returns.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
    }

    public Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the outgoing bundle so getSavedInstanceState reflects what was last saved.
        mSavedInstanceState = outState;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        savedInstanceState.getBoolean("MyBoolean");
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer. Only when there is no drawer, or it is closed,
        // does the default back behaviour run.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button acts as back, and the item still goes on to the
                // superclass, whose result is returned.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // *******************************************************
    // REGION Location listerner UPDATE
    // *******************************************************

    protected static final int REQUEST_CONFIG_UBICATION = 201;
    /**
     * These request codes route results: REQUEST_CONFIG_UBICATION marks the location-settings
     * resolution handled in onActivityResult, REQUEST_PERMISSION_LOCATION and PERMISSION_CALLBACK
     * mark the permission results handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 101;
    private final static int PERMISSION_CALLBACK = 500;

    LocationRequest locationRequest;
    GoogleApiClient googleApiClient;
    es.garnelor.mylibrary.Callback onLocation;

    /**
     * Does nothing when Play Services is unavailable, in which case servicesAvailable has already
     * shown its error dialog.
     */
    @SuppressLint("RestrictedApi")
    protected void enableLocationUpdates() {

        if (servicesAvailable()) {
            // Builds the client only once, so calling this again reuses the same client.
            buildGoogleApiClient();
            locationRequest = new LocationRequest();
            // Seconds are turned into milliseconds. The fastest interval is a fifth of the normal
            // one, so the default 60 s gives 12 s.
            locationRequest.setInterval(interval_socound * 1000);
            locationRequest.setFastestInterval((interval_socound * 1000) / 5);
            locationRequest.setSmallestDisplacement(interval_meters);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest locSettingsRequest =
                    new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();

            //Comprobar configuración de ubicación de usuario
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locSettingsRequest);

            //Establecer callback...
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            //Configuración de ubicación satisfactoria... inicio recibir actualizacion
                            requestLocationUpdates();
                            break;

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            //Se requiere actuación del usuario
                            try {
                                //Enviamos a la actividad
                                AppMyLib.PutLog("Localización - Se requiere actuación del usuario");
                                // Opens the system settings dialog. Its outcome comes back through
                                // onActivityResult with REQUEST_CONFIG_UBICATION.
                                status.startResolutionForResult(BaseActivity.this, REQUEST_CONFIG_UBICATION);
                            } catch (IntentSender.SendIntentException e) {
                                //SE produce un error al intentar enviar configuración de ubicación
                                AppMyLib.PutLog("Localización - Error al intentar solucionar configuración de ubicación.");
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            //La configuración de ubicación de usuario es insatisfactoria, pero no tenemos forma de arreglarla.
                            AppMyLib.PutLog("Localización - No se puede cumplir la configuración de ubicación necesaria.");
                            break;
                    }
                }
            });
        }
    }

    // Recibir notificaciones
    private void requestLocationUpdates() {
//Se activan las notificaciones
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Updates are requested only when fine or coarse permission is held and the client is
            // connected. Otherwise the call does nothing and nothing retries it.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }

    private void buildGoogleApiClient() {
        if (googleApiClient == null) {
            // enableAutoManage ties the client to this activity's lifecycle, so the library
            // connects and disconnects it along with the activity and sends failures to
            // onConnectionFailed.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        //En caso de fallo al conectar...
        AppMyLib.PutLog("Error al conectar con Google Play Services");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Il nous faut recuperer les permissions de localisation
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The reply arrives in onRequestPermissionsResult under REQUEST_PERMISSION_LOCATION,
            // which then reads the last location.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
        } else {
            // getLastLocation may return null. onSetLocation then ignores it.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            onSetLocation(lastLocation);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        //Si se interrumpe la conexión...
        AppMyLib.PutLog("Se ha interrumpido la conexión con Google Play Services");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION:
                // Counts as granted only when exactly one result came back and it is
                // PERMISSION_GRANTED, which matches the single permission requested in
                // onConnected.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppMyLib.setLocationEnabled(true);
                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    onSetLocation(lastLocation);
                } else {
                    AppMyLib.setLocationEnabled(false);
                    AppMyLib.PutLog("Permiso del localización denegado.");
                }
                break;
            // The callback gets whether the single permission was granted. Execution then falls
            // into default, which only breaks.
            case PERMISSION_CALLBACK:
                if (permissionCallback != null) {
                    permissionCallback.execute(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
            default:
                break;
        }
        // Cleared after every permission result, whatever the request code, so a callback from
        // checkPermission runs at most once.
        permissionCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this before the following onResume, which reads the flag to skip one
        // updateView call.
        isOnActivityResult = true;
        switch (requestCode) {
            case REQUEST_CONFIG_UBICATION:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The user accepted the settings change, so updates can now be requested
                        // on the existing client and request.
                        requestLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        AppMyLib.PutLog("El usuario no ha realizado los cambios de configuración necesarios para obtener la localizacióon.");
                        break;
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        onSetLocation(location);
    }

    /**
     * Null fixes are dropped here, so onSetPosition sees only real coordinates.
     */
    private void onSetLocation(Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            onSetPosition(latLng);
        }
    }

    /**
     * Overrides must call super, or AppMyLib stops recording the last position.
     */
    @CallSuper
    protected void onSetPosition(LatLng latLng) {
        if (latLng != null) {
            AppMyLib.setLastPosition(latLng);
        }
    }

    protected void disableLocationUpdates() {
        // Updates are removed only while connected. The client is then disconnected whenever it
        // exists.
        if (((googleApiClient != null) && (LocationServices.FusedLocationApi != null)) && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Reconnects a client built earlier by enableLocationUpdates. Before the first build there
        // is nothing to connect.
        if (googleApiClient != null)
            googleApiClient.connect();
    }

    protected BroadcastReceiver mBroadcastReceiverNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The shared data is read before it is cleared below, so the matching callback still
            // receives it.
            final Map dataMap = AppMyLib.getDataBroadcastNotification();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action = extras.getString("action");
                // Shared data is cleared only when the intent has extras.
                AppMyLib.setDataBroadcastNotification(null);

                Set<Map.Entry<String, Callback>> entries = ListenerReceivers.entrySet();
                // Keys are unique, so at most one callback matches. A match runs it with the saved
                // data and returns without calling updateView. An empty action, no match or no
                // extras all fall through to updateView(false).
                for (Map.Entry<String, Callback> entry : entries) {
                    if (!Utils.isEmpty(action)) {
                        if (entry.getKey().equals(action)) { //Si es el mismo listener (key - action)
                            entry.getValue().execute(dataMap);
                            return;
                        }
                    }
                }
            }
            updateView(false);
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        isResumen = true;
        AppMyLib.setActivity(this);
        // Any spinner left from a refresh gesture stops here, since onRefresh goes through this
        // method.
        StopSwipeRefreshLayout();
        if (!isOnActivityResult)
            updateView(true);
        isOnActivityResult = false;

        // The filter action is the runtime class name, so a broadcast reaches only an activity of
        // exactly that class. The receiver is registered only between onResume and onPause, once
        // even when the refresh gesture calls onResume again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverNotification);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiverNotification, new IntentFilter(getClass().getName()));
    }

    @Override
    protected void onPause() {
        // Unregistered before the superclass pause, so no notification reaches an activity that is
        // no longer in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverNotification);
        super.onPause();
        isResumen = false;
        // Tasks queued in GAsyncTask.Queue are cancelled on every pause.
        GAsyncTask.Queue.CancelAllTask();
    }

    @Override
    protected void onStop() {
        // Cleared here as well as in onPause, so isResumen() is false once the activity is
        // stopped.
        isResumen = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reports whether the activity is currently between onResume and onPause.
     */
    public boolean isResumen() {
        return isResumen;
    }


    /**
     * Hook for subclasses. onResume calls it with true, unless a result was just delivered, and
     * the broadcast receiver calls it with false when no listener matches the action.
     */
    public void updateView(boolean fromResumen) {
    }


    private boolean servicesAvailable() {
        // Any code other than SUCCESS shows the library's error dialog, with request code 0, and
        // reports Play Services as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
    }

    /**
     * Set by checkPermission and run once from onRequestPermissionsResult for PERMISSION_CALLBACK,
     * then cleared.
     */
    es.garnelor.mylibrary.Callback permissionCallback;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean checkPermission(String permision_indentify, es.garnelor.mylibrary.Callback permissionCallback) {
        this.permissionCallback = permissionCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permision_indentify) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permision_indentify)) {

                    ActivityCompat.requestPermissions(this, new String[]{permision_indentify}, PERMISSION_CALLBACK);

                } else {

                    ActivityCompat.requestPermissions(this, new String[]{permision_indentify}, PERMISSION_CALLBACK);

                }
                return false;
            }
        }
        return true;
    }


    /**
     * These two codes have no case in onRequestPermissionsResult, so their results reach only the
     * default branch.
     */
    public final int REQUEST_READ_EXTERNAL_STORAGE = 123;
    public final int REQUEST_WRITE_EXTERNAL_STORAGE = 124;

    public boolean isReadStoragePermissionGranted() {
        boolean res = false;
        // Below API 23 permissions are granted at install, so the method returns true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(AppMyLib.getMyPackageName(), "Permission READ_EXTERNAL_STORAGE is granted");
                res = true;
            } else {

                Log.v(AppMyLib.getMyPackageName(), "Permission READ_EXTERNAL_STORAGE is revoked");
                // Returns false straight away. The request runs in the background, so a caller
                // must ask again later to learn the outcome.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
                res = false;
            }
        } else {
            Log.v(AppMyLib.getMyPackageName(), "Permission READ_EXTERNAL_STORAGE is granted");
            res = true;
        }
        return res;
    }

    public boolean isWriteStoragePermissionGranted() {
        boolean res = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(AppMyLib.getMyPackageName(), "Permission WRITE_EXTERNAL_STORAGE is granted");
                res = true;
            } else {

                Log.v(AppMyLib.getMyPackageName(), "Permission WRITE_EXTERNAL_STORAGE is revoked");
                // Same flow as the read check: returns false now and leaves the permission prompt
                // open.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                res = false;
            }
        } else {
            Log.v(AppMyLib.getMyPackageName(), "Permission WRITE_EXTERNAL_STORAGE is granted");
            res = true;
        }
        return res;
    }


    public void configTest(int resId) {
        // Does nothing when the view id is not in the current layout.
        View txConfig = findViewById(resId);
        if (txConfig != null) {
            View.OnLongClickListener listener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(BaseActivity.this, TestConfig.class);
                    startActivity(intent);
                    // Returning false leaves the long click unconsumed after starting the
                    // TestConfig screen.
                    return false;
                }
            };
            txConfig.setOnLongClickListener(listener);
        }
    }

    /**
     * Static, so a receiver registered from any activity serves every BaseActivity. Registering a
     * key again replaces its earlier callback.
     */
    public static void addBroadcastReceiver(String keyReceive, es.garnelor.mylibrary.Callback received) {
        if (ListenerReceivers.containsKey(keyReceive)) {
            ListenerReceivers.remove(keyReceive);
        }
        ListenerReceivers.put(keyReceive, received);
    }


}
