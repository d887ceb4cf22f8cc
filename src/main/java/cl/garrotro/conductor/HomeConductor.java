/*
 * Runs the driver's home screen: a map with the driver's own marker, a shift switch and status
 * popup that post shift changes to the server, and a panel for the reservation currently being
 * processed. User actions and server or broadcast updates converge on `resetViewTurno`, which
 * redraws the shift header, counter and timer from `user`'s `Turno`. The reservation state lives
 * in `reserva_activa`, mirrored into `AppState`, and in `reservas_procesandose`, which together
 * decide the fragment, the map markers and the keep-screen-on flag. `onMapReady` must store
 * `mapFragment` before any marker or route drawing, and `getPerfil` or `setEstadoTurno` must load
 * `user` before shift views are refreshed. Finished routes can be drawn as a line or as spaced
 * points, snapshotted and uploaded in sequence.
 */
package cl.garrotro.conductor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.entities.Turno;
import cl.garrotro.conductor.entities.User;
import cl.garrotro.conductor.frg.ReservaActivaFrg;
import cl.garrotro.conductor.utils.Cronometro;
import cl.garrotro.conductor.utils.mBaseActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.EditTextDialogFrg;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GDialogQuest;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.map.GMapFragment;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.PostFile;
import es.garnelor.mylibrary.request.Request;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives map readiness from `GMapFragment` and reservation lifecycle events (update, finish)
 * from `ReservaActivaFrg`, so both the map and the reservation panel report back into this
 * activity.
 */
public class HomeConductor extends mBaseActivity
        implements GMapFragment.Listener, ReservaActivaFrg.OnMainListener {

    /**
     * Current reservation; null until `loadReservaActiva` or `addRecorridoTest` assigns it.
     * `MapPositionReservaActiva` clears the origin and destination markers whenever it is null,
     * and `onUpdateState` and the route printers dereference it without a check.
     */
    protected Reserva reserva_activa;
    /**
     * Replaced from `AppGarrotro.getUser_2()` in `setEstadoTurno` and `getPerfil`; `clickEstado`,
     * `resetViewTurno`, `showToolTip` and the broadcast receivers dereference it directly, so one
     * of those loads must have completed first.
     */
    User user;
    /**
     * Origin pin of the active reservation; null means it has not been drawn yet, which is how
     * `MapPositionReservaActiva` adds it only once per reservation.
     */
    Marker markerOrigen;

    View
            btn_estado_turno,
            layout_header,
            layout_bottom_bar,
            layout_numero,
            update_postion;
    TextView
            tv_estado_turno,
            tv_conductor_numero,
            tv_turno_inicio,
            tv_turno_tiempo_transc;
    /**
     * Shift elapsed-time counter; `resetViewTurno` stops the previous instance before creating a
     * new one, so only one counter writes to `tv_turno_tiempo_transc`.
     */
    Cronometro turno_tiempo_transc;
    private View
            fa_alert,
            fa_current_position;
    /**
     * Null until `onMapReady`; `onSetPosition` checks it, but `clearMap`,
     * `MapPositionReservaActiva`, the route printers and `captureScreen` assume the map is already
     * ready.
     */
    GMapFragment mapFragment;
    /**
     * `markerMe` is the driver's own marker, created on the first position fix and moved
     * afterwards; `markerDest` is the trip destination pin, drawn once like `markerOrigen`.
     */
    Marker
            markerMe,
            markerDest;
    SwitchCompat switch_estado_turno;

    /**
     * Empty body means the base activity's template handling does nothing here; `onCreate` sets
     * `R.layout.v_home` itself.
     */
    @Override
    protected void setTemplateView(int idRview) {
        //  remuevo la vista por defecto
    }

    /**
     * Undoes the user's toggle at once and only applies it after the confirmation dialog is
     * accepted, so the switch never shows a shift state the server has not been asked for.
     * Example: switching on gives `isChecked=true`, the switch is put back off, and on confirm
     * `DISPONIBLE` is posted, the switch is set on through `setCheckTurno`, and the last known
     * position is pushed to the map. Programmatic changes made through `setCheckTurno` arrive with
     * `isEnabledChecked` false and are ignored.
     */
    CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isEnabledChecked) {
                final boolean _isChecked = isChecked;
                switch_estado_turno.setChecked(!_isChecked);
                if (isChecked) {
                    new GDialogQuest(getString(R.string.iniciar_turno), new Callback() {
                        @Override
                        public void execute(Object result) {
                            // Start of shift is requested as `DISPONIBLE` with an empty reason;
                            // the switch is turned on right away, and `setEstadoTurno` turns it
                            // back off if the request fails.
                            setEstadoTurno(Turno.DISPONIBLE,"");
                            setCheckTurno(_isChecked);
                            onSetPosition(AppGarrotro.getLastPosition());
                        }
                    }).show();
                } else {
                    new GDialogQuest(getString(R.string.terminar_turno), new Callback() {
                        @Override
                        public void execute(Object result) {
                            // Switching off only asks to end the shift
                            // (`SOLICITA_TERMINAR_TURNO`); the displayed state is replaced when
                            // the server response or an `estadoTurno` broadcast arrives.
                            setEstadoTurno(Turno.SOLICITA_TERMINAR_TURNO,"");
                            setCheckTurno(_isChecked);

                        }
                    }).show();
                }

            }
        }
    };
    /**
     * Opens a popup of shift-state requests whose menu item ids are the `Turno` request constants
     * themselves, so the clicked id is posted unchanged as `estadoTurno`. From `DISPONIBLE` the
     * options are QAP normal, QAP especial and end shift; from any other state except
     * `EN_SERVICIO` and `SOLICITA_DISPONIBLE` only "Disponible" is offered; in those two states
     * the popup opens with no items.
     */
    View.OnClickListener clickEstado = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Turno turno = user.getTurno();
            // With no shift or while out of service the popup is skipped; starting a shift goes
            // through the switch instead.
            if (turno == null || turno.getEstadoTurno() == Turno.FUERA_SERVICIO) {
                return;
            }

            if (turno == null) {
                return;
            }
            PopupMenu popup = new PopupMenu(HomeConductor.this, v);
            int estadoTurno = turno.getEstadoTurno();
            if (estadoTurno == Turno.DISPONIBLE) {
                popup.getMenu().add(0, Turno.SOLICITA_QAP_NORMAL, 1, "QAP Normal");
                popup.getMenu().add(0, Turno.SOLICITA_QAP_ESPECIAL, 2, "QAP Especial");
                popup.getMenu().add(0, Turno.SOLICITA_TERMINAR_TURNO, 2, "Terminar turno");
            } else if (estadoTurno != Turno.EN_SERVICIO && estadoTurno != Turno.SOLICITA_DISPONIBLE) {
                popup.getMenu().add(0, Turno.SOLICITA_DISPONIBLE, 1, "Disponible");
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final int ItemId = item.getItemId();
                    // A special QAP request needs a typed reason; the dialog's text result becomes
                    // the `mensaje` parameter.
                    if (item.getItemId() == Turno.SOLICITA_QAP_ESPECIAL) {
                        EditTextDialogFrg.newInstance("Solicitud estado QAP Especial", "Exponga el motivo de su solicitud", new Callback() {
                            @Override
                            public void execute(Object result) {
                                setEstadoTurno(ItemId, result.toString());
                            }
                        }).show(getSupportFragmentManager(), "estadoQAP");
                    } else if (item.getItemId() == Turno.SOLICITA_TERMINAR_TURNO) {
                        // Ending the shift from the menu asks for the same confirmation as the
                        // switch, but does not change the switch itself.
                        new GDialogQuest(getString(R.string.terminar_turno), new Callback() {
                            @Override
                            public void execute(Object result) {
                                setEstadoTurno(Turno.SOLICITA_TERMINAR_TURNO,"");
                            }
                        }).show();
                    } else {
                        // Normal QAP and "Disponible" are posted immediately with an empty reason.
                        setEstadoTurno(ItemId,"");
                    }
                    return true;
                }
            });
            popup.show(); //showing popup menu
        }
    };

    /**
     * Guard read by `checkBoxListener`; false only for the duration of `setCheckTurno`, so
     * code-driven switch changes do not open confirmation dialogs.
     */
    boolean isEnabledChecked = true;

    /**
     * Reservation id to its last known reservation state. Its size drives keep-screen-on (set when
     * the first entry arrives) and whether the driver's queue number is shown (only when empty);
     * `checkViajeActivo` finalizes every entry when the server reports no reservation.
     */
    Map<Integer, Integer> reservas_procesandose = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The header, bottom bar and queue-number views start hidden and are shown by
        // `resetViewTurno` once the shift state is known.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_home);

        View openDrawer = findViewById(R.id.openDrawer);
        openDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        tv_estado_turno = (TextView) findViewById(R.id.tv_estado_turno);
        switch_estado_turno = (SwitchCompat) findViewById(R.id.switch_estado_turno);
        switch_estado_turno.setOnCheckedChangeListener(checkBoxListener);
        btn_estado_turno = findViewById(R.id.btn_estado_turno);
        btn_estado_turno.setOnClickListener(clickEstado);

        layout_header = findViewById(R.id.layout_header);
        layout_bottom_bar = findViewById(R.id.layout_bottom_bar);
        layout_numero = findViewById(R.id.layout_numero);
        layout_bottom_bar.setVisibility(View.GONE);
        layout_header.setVisibility(View.GONE);

        layout_numero.setVisibility(View.GONE);
        tv_conductor_numero = (TextView) findViewById(R.id.tv_conductor_numero);
        tv_turno_inicio = (TextView) findViewById(R.id.tv_turno_inicio);
        tv_turno_tiempo_transc = (TextView) findViewById(R.id.tv_turno_tiempo_transc);

        // Panic alert: a tap asks for confirmation first, while a long press sends the alert
        // immediately with no dialog.
        fa_alert = findViewById(R.id.fa_alert);
        fa_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new GDialogQuest(getString(R.string.alert_panico), getString(R.string.alert), new Callback() {
                    @Override
                    public void execute(Object result) {
                        panico();
                    }
                }).show();
            }
        });
        fa_alert.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                panico();
                return true;
            }
        });

        fa_current_position = findViewById(R.id.fa_current_position);
        fa_current_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without any position fix there is nothing to zoom to, so location updates are
                // started instead; a later fix reaches the map through `onSetPosition`.
                if(AppGarrotro.getLastPosition() == null){
                    enableLocationUpdatesService();
                }else{
                    mapFragment.zoomPosition(AppGarrotro.getLastPosition());
                }
            }
        });

        update_postion = findViewById(R.id.update_postion);
        update_postion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual refresh reloads the profile and shift with a loading title, which also
                // redraws the shift views.
                getPerfil(getString(R.string.loadInfo));
            }
        });

        DisableSwipeRefreshLayout();
        // Handles the launch intent once, after the views exist, so a tapped message notification
        // lands on the messages list.
        fromNotification();

    }

    /**
     * Only reacts when the extras carry `action` equal to "message". `idReserva` is forwarded as
     * an int parsed from its string form, so a non-numeric value throws `NumberFormatException`.
     */
    void fromNotification(){
        Bundle ext = getIntent().getExtras();
        if (ext != null && ext.containsKey("action") && ext.get("action").equals("message")) {
            Intent intent = new Intent( getApplicationContext(), MessagesList.class );
            if(ext.containsKey("idReserva")){
                intent.putExtra("idReserva",  Integer.parseInt(ext.get("idReserva").toString() ) );
            }
            startActivity(intent);
        }
    }

    void panico() {
        // Plain GET to the panic endpoint with no parameters; the response body is not read.
        Request req = new Get(EndPoints.alerta_panico);
        new GAsyncTask() {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                return true;
            }
        }.executeQueue(req);
    }

    /**
     * Sets the switch from code with the listener guard lowered; the guard is restored right
     * after, so only this one `setChecked` call is skipped by `checkBoxListener`.
     */
    void setCheckTurno(boolean _isChecked) {
        isEnabledChecked = false;
        switch_estado_turno.setChecked(_isChecked);
        isEnabledChecked = true;
    }

    /**
     * Reloads `user`, then posts `estadoTurno` and `mensaje` to the shift endpoint. On success
     * with a `data` object the user's `Turno` is replaced and the views redrawn; on failure the
     * switch is flipped back, undoing the optimistic `setCheckTurno` made by the caller, and the
     * views are redrawn from the unchanged `Turno`. If building the JSON fails the request is
     * never queued.
     */
    void setEstadoTurno(final int estadoTurno, String motivo) {
        user = AppGarrotro.getUser_2();

        final Request req = new Post(EndPoints.turno);
        final JSONObject param = new JSONObject();
        try {
            param.put("estadoTurno", estadoTurno);
            param.put("mensaje", motivo);
            req.setParams(param);


            new GAsyncTask() {
                @Override
                protected boolean onSuccess(JSONObject result) throws Exception {
                    if (result.has("data")) {
                        Turno turno = new Turno();
                        turno.loadData(result.getJSONObject("data"));
                        user.setTurno(turno);
                        resetViewTurno();
                    }
                    return true;
                }

                @Override
                protected boolean onFailure(JSONObject result) throws Exception {
                    setCheckTurno(!switch_estado_turno.isChecked());
                    resetViewTurno();
                    return true;
                }
            }.executeQueue(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GMapFragment mapFrag) {
        mapFragment = mapFrag;
        // Finds a view by fixed numeric ids inside the map fragment's hierarchy and re-anchors it
        // through its `RelativeLayout` rules.
        View btn_gps = ( (View) mapFragment.getView().findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("4"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btn_gps.getLayoutParams();
        // position on left bottom
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlp.setMargins(30, 0, 0, 30);

        showMyLastPosition();
    }

    /**
     * Does nothing until a position fix exists; otherwise zooms there and creates or moves the
     * driver's marker.
     */
    void showMyLastPosition() {
        LatLng position = AppGarrotro.getLastPosition();
        if (position != null) {
            mapFragment.zoomPosition(position);
            onSetPosition(position);
        }
    }

    /**
     * The first non-null fix with a ready map creates the taxi marker and zooms to it; every later
     * fix just moves the marker. Fixes arriving before `onMapReady` only reach the base class, and
     * the marker appears when `onMapReady` calls `showMyLastPosition`.
     */
    @Override
    protected void onSetPosition(LatLng position) {
        super.onSetPosition(position);
        if (position == null) {
            return;
        }
        if (mapFragment != null && mapFragment.getGoogleMap() != null) {
            if (markerMe == null && mapFragment.getGoogleMap() != null) {
                markerMe = mapFragment.getGoogleMap().addMarker(new MarkerOptions()
                        .position(position)
                        .icon(
                                Utils.vectorToBitmap(R.drawable.ic_local_taxi_black_24dp,
                                        ContextCompat.getColor(this, R.color.primary),
                                        this))
                        .title("Mi posici\u00f3n actual")
                        .flat(true)
                );
                mapFragment.zoomPosition(position);
                AppMyLib.PutLog("Creando marker");
            } else {
                markerMe.setPosition(position);
                AppMyLib.PutLog("Moviendo marker");
            }
        }
    }

    /**
     * Draws the reservation pins without duplicates: the origin pin is added only while
     * `markerOrigen` is null and the view is zoomed to frame the driver and the origin. The
     * destination pin is added only in `PROCESO_SALIDA` or `PROCESO_LLEGADA`, again once, framing
     * the driver and the destination. Example: an update in `PROCESO_CONTACTO` draws the origin
     * only; a later one in `PROCESO_SALIDA` keeps that pin and adds the destination.
     */
    protected void MapPositionReservaActiva() {

        if (reserva_activa != null) {
            int state = reserva_activa.getEstadoReserva();
            LatLng position = reserva_activa.getOrigen().getPosition();
            if (position != null && markerOrigen == null) {
                markerOrigen = mapFragment.getGoogleMap().addMarker(
                        new MarkerOptions()
                                .position(position)
                                .icon(
                                        Utils.vectorToBitmap(R.drawable.ic_person_pin_black_24dp,
                                                ContextCompat.getColor(this, R.color.primary),
                                                this)
                                )
                                .title("Origen de viaje")
                                .flat(true)
                );
                mapFragment.zoomPosition(AppGarrotro.getLastPosition(), position, 200);
            }

            if (state == Reserva.PROCESO_SALIDA || state == Reserva.PROCESO_LLEGADA) {
                position = reserva_activa.getDestino().getPosition();
                if (position != null && markerDest == null) {
                    markerDest = mapFragment.getGoogleMap().addMarker(
                            new MarkerOptions()
                                    .position(position)
                                    .icon(Utils.vectorToBitmap(R.drawable.ic_place_black_24dp, ContextCompat.getColor(this, R.color.primary), this))
                                    .title("Destino de viaje")
                                    .flat(true)
                    );
                    mapFragment.zoomPosition(AppGarrotro.getLastPosition(), position, 200);
                }
            }


        } else {
            // With no active reservation both trip pins are removed and their references nulled so
            // a later reservation redraws them.
            resetMarketMap();
        }


    }


    /**
     * The loading title is shown on a fresh start (no saved state) or when the refresh does not
     * come from resuming; a resume after a saved state refreshes silently with a null title.
     */
    @Override
    public void updateView(boolean fromResumen) {
        String titleLoad = null;
        if (mSavedInstanceState == null || !fromResumen) {
            titleLoad = getString(R.string.loadInfo);
        }
        checkViajeActivo(titleLoad);
        getPerfil(titleLoad);

    }

    @Override
    public void onResume() {
        super.onResume();
        // escuchando broadcast actualizando la informacion del turno
        addBroadcastReceiver("estadoTurno", new Callback() {
            @Override
            public void execute(Object result) {
                try {
                    Map param = (Map) result;
                    JSONObject data = new JSONObject(param);
                    Turno turno = new Turno();
                    turno.loadData(data);
                    user.setTurno(turno);
                    resetViewTurno();
                    if (turno.getEstadoTurno() == Turno.FUERA_DEL_CARRO) {
                        checkViajeActivo(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppGarrotro.PutLog(e.getMessage());
                }
            }
        });

        // A reservation pushed by broadcast goes through `loadReservaActiva`; `CONDUCTOR_ASIGNADO`
        // switches the local shift to "EN SERVICIO" without a server call.
        addBroadcastReceiver("estadoReservaPrueba", new Callback() {
            @Override
            public void execute(Object result) {
                Map param = (Map) result;
                try {
                    JSONObject data = new JSONObject(param);
                    loadReservaActiva(data);
                    int estadoReserva = reserva_activa.getEstadoReserva();
                    if (estadoReserva == Reserva.CONDUCTOR_ASIGNADO) {
                        user.getTurno().setEstadoTurno(Turno.EN_SERVICIO);
                        user.getTurno().setEstadoTurnoTitle("EN SERVICIO");
                        resetViewTurno();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Asks the server for the reservation in progress. A `data` object is loaded as the active
     * reservation; without one, every locally tracked reservation is finalized. Responses arriving
     * while the activity is not resumed are ignored.
     */
    public void checkViajeActivo(final String titleLoad) {
        // consulto si hay una reserva en proceso
        final Request req = new Get(EndPoints.reservas_procesandose);
        new GAsyncTask(titleLoad) {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                if (!isResumen) {
                    return false;
                }
                if (result.has("data")) {
                    JSONObject reserva = result.getJSONObject("data");
                    loadReservaActiva(reserva);
                } else {
                    if (reservas_procesandose.size() > 0) {
                        // Iterates over a copy because `onFinalizar` removes entries from
                        // `reservas_procesandose` during the loop.
                        for (Map.Entry<Integer, Integer> entry : new ArrayList<>(reservas_procesandose.entrySet())) {
                            onFinalizar(entry.getKey());
                        }
                    }


                }
                return false;
            }
        }.executeQueue(req, 10);
    }

    /**
     * Reuses `AppState`'s reservation object, fills it from the JSON and stores it back, so other
     * screens see the same state.
     */
    void loadReservaActiva(JSONObject reserva) throws JSONException {
        reserva_activa = AppState.getReserva();
        reserva_activa.loadData(reserva);
        AppState.setReserva(reserva_activa);
        int idReserva = reserva_activa.getId();

        // si no existen reservas procesandose, mantengo la pantalla encendida hasta que no se procesen
        if (reservas_procesandose.size() == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final int estadoReserva = reserva_activa.getEstadoReserva();
        // `put` overwrites an existing id, so repeated loads of one reservation update its state
        // instead of adding entries.
        reservas_procesandose.put(idReserva, estadoReserva);
        // The panel fragment is tagged "reserva_" plus the id so `onFinalizar` can find and remove
        // it; state loss is allowed because this can run from an async or broadcast callback after
        // the activity state is saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.reservas_procesandose, ReservaActivaFrg.newInstance(reserva.toString()), "reserva_" + idReserva)
                .commitAllowingStateLoss();


        MapPositionReservaActiva();


    }

    /**
     * Loads the profile, then stores it and rebuilds `user`, the drawer and the shift views in
     * that order, since `resetViewTurno` reads the freshly loaded `user`.
     */
    void getPerfil(final String titleLoad) {
        // obtengo informacion del perfil del usuario
        final Request req = new Get(EndPoints.perfil);
        new GAsyncTask(titleLoad) {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                AppGarrotro.setUserData(result.getJSONObject("data"));
                user = AppGarrotro.getUser_2();
                setupDrawer(null);
                resetViewTurno();
                return true;
            }
        }.executeQueue(req);
    }

    /**
     * Without a `Turno` nothing is redrawn. Out of service: switch off, start-shift tooltip,
     * header shown, bars hidden, location updates stopped and the "buzon" topic left. Any other
     * state reverses this, shows the queue position only when no reservation is tracked, and
     * restarts the elapsed-time counter from the shift's entry time.
     */
    void resetViewTurno() {
        Turno turno = user.getTurno();

        if (turno == null) {
            return;
        }

        tv_estado_turno.setText(turno.getEstadoTurnoTitle());

        if (turno.getEstadoTurno() == Turno.FUERA_SERVICIO) {
            setCheckTurno(false);
            showToolTip(switch_estado_turno, "Inicie el turno");
            layout_header.setVisibility(View.VISIBLE);
            layout_bottom_bar.setVisibility(View.GONE);
            layout_numero.setVisibility(View.GONE);
            disableLocationUpdatesService();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("buzon");
        } else {
            enableLocationUpdatesService();

            FirebaseMessaging.getInstance().subscribeToTopic("buzon");
            setCheckTurno(true);

            layout_header.setVisibility(View.GONE);
            if (reservas_procesandose.size() == 0) {
                layout_numero.setVisibility(View.VISIBLE);
                tv_conductor_numero.setText(String.valueOf(user.getPosicionTurno()));
            } else {
                layout_numero.setVisibility(View.GONE);
            }
            tv_turno_inicio.setText(turno.getHoraIngreso());
            if (turno_tiempo_transc != null) {
                turno_tiempo_transc.Stop();
            }
            turno_tiempo_transc = new Cronometro(turno.getTiempoIngreso(), tv_turno_tiempo_transc);
            turno_tiempo_transc.showHours(true);
        }


    }

    /**
     * The tooltip only appears while there is no shift or it is out of service, matching the only
     * call site.
     */
    void showToolTip(View target, String title) {
        if (user.getTurno() == null || user.getTurno().getEstadoTurno() == Turno.FUERA_SERVICIO) {

            Tooltip.make(this,
                    new Tooltip.Builder(101)

                            .anchor(target, Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy()
                                    .insidePolicy(true, false)
                                    .outsidePolicy(true, false), 7000)
                            .activateDelay(3000)
                            .showDelay(2000)
                            .text(title)
                            .maxWidth(500)
                            .withArrow(true)
                            .withOverlay(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.mToolTipLayoutStyle)
                            .build()
            ).show();
        }

    }


    //****** implements ReservaActivaFrg.OnMainListener ******/
    @Override
    public void onFinalizar(int idReserva) {
        reservas_procesandose.remove(idReserva);
        Fragment frg = getSupportFragmentManager().findFragmentByTag("reserva_" + idReserva);
        if (frg != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(frg)
                    .commitAllowingStateLoss();
        }

        AppState.resetReserva();
        clearMap();
        showMyLastPosition();
        getPerfil(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onUpdateState(String data) {
        // Expects `reserva_activa` to be set, since the fragment only reports updates for a
        // reservation loaded through `loadReservaActiva`.
        reserva_activa.loadData(data);
        AppState.setReserva(reserva_activa);
        int reservaEstado = reserva_activa.getEstadoReserva();
        // A finished reservation tears the panel down; any other state replaces the fragment with
        // the new data and refreshes the map pins.
        if (reservaEstado == Reserva.FINALIZADO) {
            onFinalizar(reserva_activa.getId());
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.reservas_procesandose, ReservaActivaFrg.newInstance(data), "reserva_" + reserva_activa.getId())
                    .commit();

            MapPositionReservaActiva();

            // `EN_PROCESO` marks the local shift "EN SERVICIO" without a server call, and
            // `PROCESO_CONTACTO` makes sure location updates are running.
            if (reservaEstado == Reserva.EN_PROCESO) {
                user.getTurno().setEstadoTurno(Turno.EN_SERVICIO);
                user.getTurno().setEstadoTurnoTitle("EN SERVICIO");
                resetViewTurno();
            } else if (reservaEstado == Reserva.PROCESO_CONTACTO) {
                enableLocationUpdatesService();
            } else if (reservaEstado == Reserva.PROCESO_SALIDA) {
                // agrego el origen como punto del recorrido
                LatLng position = reserva_activa.getOrigen().getPosition();
                // The origin is recorded as the first route point when the trip leaves; without an
                // origin position only a log line is written.
                if (position != null) {
                    AppState.getReserva().addPoint(position);

                } else {
                    AppGarrotro.PutLog("La reserva no tiene posicion inicial");
                }
            } else if (reservaEstado == Reserva.PROCESO_LLEGADA) {

            }

        }

    }

    /**
     * Clears the map, marks the route's ends and draws the whole route as one primary-colour line.
     * With a single point the end markers are skipped but the one-point polyline is still added.
     */
    public void imprimirRecorridoLine() {
        AppGarrotro.PutLog("Imprimiendo Recorrido Line");
        clearMap();
        ArrayList<LatLng> points = reserva_activa.getRecorrido();
        if (points.size() > 0) {
            imprimirRecorridoExtremos(points);
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(points);
            lineOptions.width(7);
            lineOptions.color(getResources().getColor(R.color.primary));

            mapFragment.getGoogleMap().addPolyline(lineOptions);
            AppGarrotro.PutLog("Puntos imprimidos :" + points.toString());
        }

    }

    /**
     * Metodo que a partir de los puntos de la reserva, extrae los intermedios
     * y saca los recorridos en ciertos puntos.
     */
    public void imprimirRecorridoPto() {
        AppGarrotro.PutLog("Imprimiendo Recorrido pto");
        // `paso` is the straight-line distance from first to last point divided by 25, truncated
        // to an int, in `CalculateDistance`'s unit. Interior points are walked while summing
        // segment lengths; once the sum exceeds `paso` a small marker is placed and the sum
        // restarts at zero. Example: first-to-last distance 1000 gives `paso` 40, so a marker
        // appears roughly every 40 units of travelled path. Below 25 `paso` becomes 0, and every
        // interior point reached by a non-zero step is marked.
        clearMap();
        ArrayList<LatLng> points = reserva_activa.getRecorrido();
        if (points.size() > 0) {
            imprimirRecorridoExtremos(points);

            LatLng position0 = points.get(0);
            LatLng position=points.get(points.size()-1);

            int paso=(int)(GMapFragment.CalculateDistance(position0,position)/25.0);


            double dist = 0D;
            for (int i = 1; i < points.size() - 1; i++) {

                LatLng position01 = points.get(i-1);
                LatLng position1 = points.get(i);

                dist += GMapFragment.CalculateDistance(position01,position1);

                if(dist<=paso)
                    continue;
                dist = 0D;

                MarkerOptions param = new MarkerOptions().position(position1);
                param.icon(Utils.vectorToBitmap(R.drawable.ic_adjust_black_18dp,
                               ContextCompat.getColor(this, R.color.primary),
                               this));
                mapFragment.getGoogleMap().addMarker(param);
            }
        }
    }

    /**
     * Needs at least two points: marks the first with the start icon and the last with the place
     * icon in the accent colour, then frames both on screen.
     */
    public void imprimirRecorridoExtremos(ArrayList<LatLng> points) {
        if (points.size() > 1) {
            LatLng position0 = points.get(0);
            MarkerOptions param0 = new MarkerOptions().position(position0);
            param0.icon(Utils.vectorToBitmap(R.drawable.ic_adjust_black_24dp,
                    ContextCompat.getColor(this, R.color.accent),
                    this));
            mapFragment.getGoogleMap().addMarker(param0);

            LatLng position=points.get(points.size()-1);
            MarkerOptions param = new MarkerOptions().position(position);
            param.icon(Utils.vectorToBitmap(R.drawable.ic_place_black_24dp,
                    ContextCompat.getColor(this, R.color.accent),
                    this));
            mapFragment.getGoogleMap().addMarker(param);

            mapFragment.zoomPosition(position0, position);
        }
    }

    /**
     * Marker references are nulled before `GoogleMap.clear()` removes every overlay, so later
     * calls create new markers instead of moving removed ones.
     */
    void clearMap() {
        resetMarketMap();
        if(markerMe != null) {
            markerMe.remove();
            markerMe = null;
        }
        mapFragment.getGoogleMap().clear();
    }

    /**
     * Snapshot is asynchronous: the callback encodes the bitmap, writes it to a fixed file under
     * `AppMyLib.getRootFile()`, overwriting the previous capture, and uploads it. Any I/O or
     * upload setup exception is logged and the upload is skipped.
     */
    public void captureScreen(final boolean isLine) {

        AppGarrotro.PutLog("Capturando Recorrido 2");

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                Bitmap bitmap = snapshot;
                String fileName="screen-map.jpg";


                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

                File f = new File(AppMyLib.getRootFile(), fileName);

                try {
                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        fo.write(bytes.toByteArray());
                    } finally {
                        fo.close();
                    }
                    sendMapFile(f.getAbsolutePath(),isLine);

                } catch (Exception e) {
                    e.printStackTrace();
                    AppGarrotro.PutLog("Exception" + e.getMessage() + "-" + e.getStackTrace());
                }
            }
        };

        // Whatever is drawn on the map when the snapshot is taken is what gets uploaded, so the
        // caller must draw the route first.
        mapFragment.getGoogleMap().snapshot(callback);
    }

    /**
     * The upload URL ends in "/line" or "/pto" depending on `isLine`. After a successful "line"
     * upload the map is redrawn as spaced points and captured again with `isLine` false, whose
     * success ends the chain, so each route is uploaded at most twice.
     */
    void sendMapFile(final String pictureProfileUrl, final boolean isLine){
        AppGarrotro.PutLog("Enviado captura del recorrido : "+pictureProfileUrl);

        String url=  EndPoints.reserva_imagen;
        if(isLine){
            url+= "/line";
        } else{
            url+= "/pto";
        }
        Request request = new PostFile(url, pictureProfileUrl);
        new GAsyncTask() {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                // tras enviar la captura en linea, envio la de puntos
                if(isLine) {
                    imprimirRecorridoPto();
                    captureScreen(false);
                }
                return false;
            }
        }.execute(request);
    }

    /**
     * Removes only the trip's origin and destination pins, leaving the driver's marker in place.
     */
    void resetMarketMap(){
        if(markerOrigen !=null) {
            markerOrigen.remove();
            markerOrigen = null;
        }
        if(markerDest != null) {
            markerDest.remove();
            markerDest = null;
        }
    }


    /**
     * Replaces `reserva_activa` with a new reservation built from fixed coordinates, frames its
     * first and last points, draws it as spaced points and starts the capture and upload chain
     * with `isLine` true.
     */
    void addRecorridoTest() {
        LatLng inicio = Reserva.StrToLatLng("-41.4611099,-72.9373876");
        LatLng fin =Reserva.StrToLatLng("-41.4573845,-72.9379105");
        mapFragment.zoomPosition(inicio, fin, 200);




        reserva_activa = new Reserva();
        reserva_activa.addPoint(inicio);
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4610712,-72.9373621" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4608944,-72.9373383" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4607238,-72.9373288" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4606842,-72.937317" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4606701,-72.9373079" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.460567,-72.937742"  ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4605092,-72.9381806" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4604755,-72.9385593" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.46048,-72.938576"   ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4604766,-72.9387641" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4604877,-72.9389694" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.459881,-72.9388665"));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4589238,-72.9376406" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4580522,-72.9372466" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4580093,-72.9372643" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4576734,-72.9376395" ));
        reserva_activa.addPoint(Reserva.StrToLatLng("-41.4574093,-72.9378812" ));
        reserva_activa.addPoint(fin);


        imprimirRecorridoPto();

        captureScreen(true);

    }


}
