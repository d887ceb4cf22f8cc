/*
 * Base activity for the driver screens: it binds LocationUpdatesService and listens for its local
 * location broadcasts. Each location is turned into a LatLng and handed to onSetPosition. That
 * method adds the point to the active reservation's route while it is in PROCESO_SALIDA and queues
 * a request that saves the position on the server. The class also builds the navigation drawer and
 * header from AppGarrotro.getUser_2(). Listener and receiver registration follow the lifecycle:
 * preferences in onStart/onStop, the receiver and the binding through
 * enable/disableLocationUpdatesService.
 */
package cl.garrotro.conductor.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cl.garrotro.conductor.AppGarrotro;
import cl.garrotro.conductor.AppState;
import cl.garrotro.conductor.EndPoints;
import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.entities.User;

import com.google.android.gms.maps.model.LatLng;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.BaseActivity;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.ViewsHolder.DrawerViewHolder;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.entities.DrawerEntity;
import es.garnelor.mylibrary.images.ImageLoader;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class mBaseActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = mBaseActivity.class.getSimpleName();
    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected ImageView img_profile;
    protected RatingBar ratingBarUser;
    RecyclerView recyclerView;
    private RecyclerViewAdapter adapter;
    TextView tv_full_name;

    private LocationUpdatesService mService = null;
    private boolean mBound = false;


    /**
     * On connect, the binder gives the service instance, mBound is confirmed and location updates
     * start at once, so the service only produces updates while this activity holds a connection.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.enableLocationUpdatesService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service process dies unexpectedly, not after
            // unbindService, so after a normal unbind mService keeps its last reference.
            mService.removeLocationUpdates();
            mService = null;
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets the inherited interval_socound to 10 right after the base onCreate, so subclasses
        // see that value from their own onCreate on.
        interval_socound = 10;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so the listener is only attached while the activity
        // is visible.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        View ScrollView = findViewById(R.id.ScrollView);
        scrollInsideSwipe(ScrollView);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Only the binding is released here; the broadcast receiver stays registered until
        // onDestroy calls disableLocationUpdatesService, so broadcasts still reach onSetPosition
        // in between.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        unbindLocationUpdatesService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // mService is not cleared by unbinding, so the service's updates are still stopped through
        // the reference left by the last connection.
        disableLocationUpdatesService();
        if (mService != null) mService.removeLocationUpdates();
        super.onDestroy();
    }

    @Override
    protected void onSetPosition(LatLng position) {
        super.onSetPosition(position);
        // A null position ends the method here, before any reservation or server update.
        if (position == null) return;

        // Points are appended only while the active reservation's state equals
        // Reserva.PROCESO_SALIDA; in any other state the route is left unchanged.
        Reserva reserva_activa = AppState.getReserva();
        if (reserva_activa != null && reserva_activa.getEstadoReserva() == Reserva.PROCESO_SALIDA)
            AppState.getReserva().addPoint(position);

        User user = AppGarrotro.getUser_2();
        // The position is sent only when the user has a vehicle id above 0 and a non-null turno;
        // for example, vehicle id 0 skips the request and writes a log entry instead.
        if (user.getVehiculoId() > 0 && user.getTurno() != null && position != null)
            salvarPosicionActual(Reserva.LatLngToStr(position));
        else
            AppMyLib.PutLog("No se pudo actualizar la posición actual, no está autenticado o no tiene vehículo.");

    }

    void salvarPosicionActual(String position) {
        // Posts the LatLng in the string form made by Reserva.LatLngToStr as ultimaPosicion, with
        // a single space as ultimaUbicacion.
        Request req = new Post(EndPoints.actualizar_posicion);
        req.addParam("ultimaPosicion", position);
        req.addParam("ultimaUbicacion", " ");
        new GAsyncTask(null) {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                // The response body is not used; onSuccess returns false and does nothing else.
                return false;
            }
        }.executeQueue(req, "my_position");
    }


    /**
     * Disabling first means repeated calls never register the receiver twice or leave an earlier
     * binding open.
     */
    protected void enableLocationUpdatesService() {
        disableLocationUpdatesService();
        // The receiver is registered before binding so broadcasts sent as soon as the service
        // starts are caught. mBound takes bindService's return value straight away, before
        // onServiceConnected runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiverLocation,
                new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
        // Bind to the service.
        mBound = bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
        AppMyLib.PutLog("Servicio de location habilitado");
    }

    protected void disableLocationUpdatesService() {
        // LocalBroadcastManager ignores a receiver that is not registered, so this can run from
        // onDestroy or from enable without a prior enable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverLocation);
        unbindLocationUpdatesService();
        AppMyLib.PutLog("Servicio de location deshabilitado");
    }


    protected void unbindLocationUpdatesService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound; the
        // mBound check avoids that on repeated calls.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
    }

    private BroadcastReceiver mBroadcastReceiverLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the location are dropped.
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            if (location != null) {
                AppMyLib.PutLog("Nueva location recibida - " + location.toString());
                // Broadcast locations take the same path as positions from the base class, through
                // the overridden onSetPosition.
                onSetPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Marks the inherited isOnActivityResult flag, then forwards to the service only while
        // connected; results that arrive with no service are dropped. super is not called.
        isOnActivityResult = true;
        if (mService != null) mService.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same handling as permission results: set the flag, then forward to the connected service
        // if there is one.
        isOnActivityResult = true;
        if (mService != null) mService.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(SharedPref.KEY_REQUESTING_LOCATION_UPDATES)) {
        }
    }

    /**
     * Requires the current layout to contain menu_primary, drawer_layout and navHeaderView, with
     * tv_full_name, img_profile and ratingBarUser inside the header. The menu badges use the
     * user's message count and history value; the other entries get 0.
     */
    protected void setupDrawer(Toolbar toolbar) {
        User user = AppGarrotro.getUser_2();
        recyclerView = (RecyclerView) findViewById(R.id.menu_primary);

        adapter = new RecyclerViewAdapter<>(this, R.layout.item_drawer, DrawerViewHolder.class);
        adapter.add(new DrawerEntity(getString(R.string.t_home), R.drawable.ic_home_white_24dp, R.id.opHome, 0));
        adapter.add(new DrawerEntity(getString(R.string.title_mivehiculo), R.drawable.ic_local_taxi_black_24dp, R.id.opMyVehiculo, 0));
        adapter.add(new DrawerEntity(getString(R.string.title_buzon), R.drawable.ic_mail_black_24dp, R.id.opMessagesList, user.getCantMensajes()));
        adapter.add(new DrawerEntity(getString(R.string.t_perfil), R.drawable.ic_account_box_black_24dp, R.id.opPerfil, 0));
        adapter.add(new DrawerEntity(getString(R.string.title_historial), R.drawable.ic_history_black_24dp, R.id.opHistorial, user.getHistorial()));
        adapter.add(new DrawerEntity(getString(R.string.logout), R.drawable.ic_close_black_24dp, R.id.opCloseSession, 0));

        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked row view is mapped back to its adapter position, and the
                // DrawerEntity id stored there, such as R.id.opPerfil, is handed to
                // AppState.getOption.
                final int pos = recyclerView.getChildPosition(v);
                final int id = ((DrawerEntity) adapter.getItem(pos)).getId();
                AppState.getOption(id);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary_dark));
        // Opening or closing the drawer invalidates the options menu so it is rebuilt for the new
        // state; syncState then aligns the toolbar indicator with the drawer's current position.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.accept, R.string.cancelar) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        View navHeaderView = findViewById(R.id.navHeaderView);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        navHeaderView.setOnClickListener(clickListener);
        tv_full_name = (TextView) navHeaderView.findViewById(R.id.tv_full_name);
        img_profile = (ImageView) navHeaderView.findViewById(R.id.img_profile);
        ratingBarUser = (RatingBar) navHeaderView.findViewById(R.id.ratingBarUser);

        String urlImg = user.getUrlPicture();
        // Clearing the cached image first makes DisplayImage fetch the profile picture again
        // instead of showing an older copy.
        ImageLoader.getInstance().removeCache(urlImg);
        ImageLoader.getInstance().DisplayImage(urlImg, img_profile, new es.garnelor.mylibrary.Callback() {
            @Override
            public void execute(Object result) {
                // The loaded result is cast to a Bitmap and drawn into img_profile through
                // Utils.ImgCircule.
                Bitmap bitmap = (Bitmap) result;
                Utils.ImgCircule(img_profile, bitmap);
            }
        });
        tv_full_name.setText(user.getNameFull());
        ratingBarUser.setRating(user.getRating());

        configTest(R.id.click_config);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the item first. Otherwise the home button triggers
        // onBackPressed and still falls through to the superclass handler.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) return true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
