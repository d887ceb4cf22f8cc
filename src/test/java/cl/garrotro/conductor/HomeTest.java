/*
 * Robolectric tests that drive the driver app's home screen through an AppHost, which logs in
 * against a stub server. They check its views, dialogs, state popup, toasts, map markers, location
 * listeners, FCM topics and notifications, then cross-check what the server stored by calling its
 * API with the session token the app saved. Every test passes through setUp, which grants location
 * permissions, clears the last position and resets the LocalBroadcastManager singleton, and then
 * usually through login, which stores the home screen in h. The helpers below read or act on h, so
 * they need login first. push feeds messages to a freshly built MessagingService, and locate
 * injects GPS fixes through the shadow LocationManager.
 */
package cl.garrotro.conductor;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cl.garrotro.conductor.fcm.InstanceIDService;
import cl.garrotro.conductor.fcm.MessagingService;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.SharedPref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: Home after logging in (profile, shift, popup, panic, map and position, drawer, push). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends HostedApp {

    /**
     * Home screen returned by host.logIn; null until login runs, so every helper that reads it
     * needs login first.
     */
    HomeConductor h;

    @Before
    public void setUp() {
        // Granted up front so the screen can start location updates without asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a fresh process: no last position, no receivers left registered by earlier tests' screens
        AppMyLib.setLastPosition(null);
        // Nulling the static mInstance makes the next getInstance build a new manager, so
        // receivers registered by activities of earlier tests in the same process no longer get
        // broadcasts.
        try {
            java.lang.reflect.Field f = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails setup outright instead of letting tests run
            // against stale receivers.
            throw new IllegalStateException(e);
        }
    }

    /** From the launcher: Splash, Login with the driver's rut and password, Home with its profile. */
    void login(String rut, String pass) throws Exception {
        h = host.logIn(rut, pass);
        assertNotNull(h);
        // The shift label starts as "Turno"; a change within 10 s is taken as the sign that the
        // profile arrived and was applied.
        assertTrue(host.runUntil(() -> !text(R.id.tv_estado_turno).equals("Turno"), 10000));
        // Extra time for the rest of the profile's UI, such as the drawer and the map, to settle.
        idle(300);
    }

    void idle(long ms) throws Exception {
        // The condition never holds, so runUntil spends the whole ms and its result is ignored;
        // this is a plain wait.
        host.runUntil(() -> false, ms);
    }

    String text(int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // INVISIBLE and GONE both count as not shown.
        return h.findViewById(id).getVisibility() == View.VISIBLE;
    }

    SwitchCompat turnoSwitch() {
        return (SwitchCompat) h.findViewById(R.id.switch_estado_turno);
    }

    /** Clicks accept or cancel on the dialog in front and returns its text. */
    String answer(boolean accept) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Asserting isShowing makes a stale, already dismissed dialog fail the test instead of
        // being clicked.
        assertTrue(d.isShowing());
        String t = ((TextView) d.findViewById(R.id.dialog_content_text)).getText().toString();
        d.findViewById(accept ? R.id.btnAccept : R.id.btnCancel).performClick();
        return t;
    }

    boolean toast(String part) throws Exception {
        // String.valueOf turns a missing toast's null into "null", so contains never throws while
        // polling for up to 5 s.
        return host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part), 5000);
    }

    /** The shift state popup's list, or null when none is showing. */
    ListView popup() {
        ListView list = null;
        // Scans every window root the shadow window manager tracks. A popup window's root class
        // name contains PopupDecorView, and the ListView of the last such window is kept.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(h.getWindowManager())).getViews()) {
            if (v.getClass().getName().contains("PopupDecorView")) list = find(v, ListView.class);
        }
        return list;
    }

    static <T> T find(View v, Class<T> cls) {
        // Depth-first search in pre-order, so the view itself is matched before its children and
        // the first match found wins.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    void choose(ListView list, String item) {
        List<String> items = AppHost.texts(list);
        // The item must be among the list's texts. Its index serves as both adapter position and
        // child index, which only agree while the list is not scrolled.
        int i = items.indexOf(item);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    /** Asks the stub server directly with the app's session (what it stored). */
    static JSONObject api(String method, String path, String body) throws Exception {
        // The two-argument form returns "<code> <body>". Cutting at the first space drops the
        // status, so "200 {...}" becomes the JSON; the code itself is not checked.
        String answer = api(method, "/" + path, body, SharedPref.getAuthToken());
        return new JSONObject(answer.substring(answer.indexOf(' ') + 1));
    }

    static JSONObject perfil() throws Exception {
        return api("GET", "conductores/perfil", null).getJSONObject("data");
    }

    /** The drawer's menu rows (scrolled through as a user would) and their texts. */
    List<String> rows() throws Exception {
        RecyclerView menu = (RecyclerView) h.findViewById(R.id.menu_primary);
        List<String> rows = new ArrayList<>();
        // Each row's texts are joined with ", ", so a row with a label and a badge of 3 reads
        // "Historial, 3".
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) rows.add(String.join(", ", AppHost.texts(row(i))));
        return rows;
    }

    View row(int i) throws Exception {
        final RecyclerView menu = (RecyclerView) h.findViewById(R.id.menu_primary);
        // An unbound row has no view holder. The loop scrolls to it and polls again, for up to 3
        // s, until the RecyclerView binds it.
        assertTrue(host.runUntil(() -> {
            if (menu.findViewHolderForAdapterPosition(i) != null) return true;
            menu.scrollToPosition(i);
            return false;
        }, 3000));
        return menu.findViewHolderForAdapterPosition(i).itemView;
    }

    List<Marker> markers(String title) {
        List<Marker> out = new ArrayList<>();
        // Matches titles exactly, so other markers on the map are ignored.
        for (Marker m : h.mapFragment.getGoogleMap().getMarkers()) if (title.equals(m.getTitle())) out.add(m);
        return out;
    }

    void locate(double lat, double lng) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The current wall and elapsed-realtime clocks make the fix look fresh to code that
        // compares timestamps.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners currently registered with the shadow
        // manager; none registered means nothing happens.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle(300);
    }

    boolean locating() {
        // True while any listener is registered, which the tests read as the app requesting
        // location updates.
        return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty();
    }

    void push(String... kv) throws Exception {
        Bundle b = new Bundle();
        // kv alternates key and value, so it needs an even count; an odd count throws on the last
        // key.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        // A new service is built and created for every push, and its onMessageReceived is called
        // directly without any FCM transport.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        idle(300);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void onShiftProfileFillsDrawerAndShift() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        // The server is shared by all tests in the class, so the unread count is read back from it
        // rather than assumed.
        int unread = perfil().getInt("cantMensajes"); // 2 unless another test read them
        // The Buzón row gets a badge only when unread is above zero.
        assertEquals(Arrays.asList("Inicio", "Mi vehículo", "Buzón" + (unread > 0 ? ", " + unread : ""), "Perfil", "Historial, 3", "Cerrar sesión"), rows());
        assertEquals("Juan Carlos Soto Vargas", ((TextView) h.findViewById(R.id.tv_full_name)).getText().toString());
        assertEquals(4.5f, ((RatingBar) h.findViewById(R.id.ratingBarUser)).getRating(), 0.01f);
        // The profile picture loads asynchronously; a RoundedBitmapDrawable shows it has arrived
        // and been rounded.
        assertTrue(host.runUntil(() -> ((android.widget.ImageView) h.findViewById(R.id.img_profile)).getDrawable() instanceof RoundedBitmapDrawable, 5000));

        assertEquals("Disponible", text(R.id.tv_estado_turno));
        assertTrue(turnoSwitch().isChecked());
        assertFalse(shown(R.id.layout_header));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("buzon"));
        // An on-shift driver is tracked from login onward.
        assertTrue(locating());
    }

    @Test
    public void offShiftShowsHeaderTooltipAndNoPopup() throws Exception {
        // A driver whose stored shift is off.
        login("22.222.222-2", "clave222");
        assertEquals("Fuera de servicio", text(R.id.tv_estado_turno));
        assertFalse(turnoSwitch().isChecked());
        assertTrue(shown(R.id.layout_header));
        assertFalse(shown(R.id.layout_numero));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("buzon"));
        assertFalse(locating());
        assertTrue(host.runUntil(() -> AppHost.texts(h.getWindow().getDecorView()).contains("Inicie el turno"), 5000));
        TextView tip = AppHost.withText(h.getWindow().getDecorView(), "Inicie el turno");
        // white text on a plain dark background, so it reads over the toolbar and the header
        assertEquals(h.getResources().getColor(R.color.tooltip_background), ((ColorDrawable) tip.getBackground()).getColor());
        assertTrue(tip.getPaddingLeft() > 0 && tip.getPaddingTop() > 0);
        // While off shift, the state button opens no popup.
        h.findViewById(R.id.btn_estado_turno).performClick();
        idle(200);
        assertNull(popup());
    }

    @Test
    public void switchStartsAndEndsShiftOnServerAnswer() throws Exception {
        login("22.222.222-2", "clave222");
        // Assigns a vehicle through the stub server's own endpoint so that starting the shift can
        // succeed.
        api("GET", "conductores/asignar_vehiculo/3", null); // the central gives her a vehicle
        turnoSwitch().performClick();
        // The click does not flip the switch; it stays off until the confirmation and the server's
        // answer.
        assertFalse(turnoSwitch().isChecked());
        assertEquals(h.getString(R.string.iniciar_turno), answer(true));
        assertTrue(host.runUntil(() -> text(R.id.tv_estado_turno).equals("Disponible"), 5000));
        assertTrue(turnoSwitch().isChecked());
        assertTrue(shown(R.id.layout_numero));
        assertFalse(shown(R.id.layout_header));
        assertEquals("2", text(R.id.tv_conductor_numero));
        // Characters 11 to 15 of a value shaped yyyy-MM-dd HH:mm:ss are its HH:mm, which the
        // screen shows with " Hrs.".
        assertEquals(perfil().getJSONObject("turno").getString("fechaIngreso").substring(11, 16) + " Hrs.", text(R.id.tv_turno_inicio));
        String t0 = text(R.id.tv_turno_tiempo_transc);
        idle(2100);
        // The elapsed-time clock starts near zero and must tick within 2.1 s.
        assertTrue(t0.startsWith("0:00:0") && !t0.equals(text(R.id.tv_turno_tiempo_transc)));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("buzon"));
        assertTrue(locating());

        turnoSwitch().performClick();
        // Again the click alone leaves the switch as it was, here on.
        assertTrue(turnoSwitch().isChecked());
        assertEquals(h.getString(R.string.terminar_turno), answer(true));
        assertTrue(host.runUntil(() -> text(R.id.tv_estado_turno).equals("Fuera de servicio"), 5000));
        assertFalse(turnoSwitch().isChecked());
        assertTrue(shown(R.id.layout_header));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("buzon"));
        assertFalse(locating());
        assertEquals(22, perfil().getJSONObject("turno").getInt("estadoTurno"));
    }

    @Test
    public void refusedOrCancelledShiftChangeLeavesSwitch() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        turnoSwitch().performClick();
        // Cancelling the confirmation sends nothing and the switch stays on.
        answer(false);
        assertTrue(turnoSwitch().isChecked());
        turnoSwitch().performClick();
        answer(true);
        // The server refuses to end the shift of a driver on a trip. The app shows its message and
        // keeps the state, and the server's code stays as it was.
        assertTrue(toast("Tiene un viaje en curso"));
        assertTrue(turnoSwitch().isChecked());
        assertEquals("Disponible", text(R.id.tv_estado_turno));
        assertEquals(19, perfil().getJSONObject("turno").getInt("estadoTurno"));
    }

    @Test
    public void statePopupOffersItemsByState() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        h.findViewById(R.id.btn_estado_turno).performClick();
        idle(200);
        // Items offered while Disponible.
        assertEquals(Arrays.asList("QAP Normal", "QAP Especial", "Terminar turno"), AppHost.texts(popup()));
        choose(popup(), "Terminar turno");
        assertEquals(h.getString(R.string.terminar_turno), answer(false));

        h.findViewById(R.id.btn_estado_turno).performClick();
        idle(200);
        choose(popup(), "QAP Especial");
        idle(200);
        // QAP Especial asks for a reason in an AlertDialog whose text ends up in the server's
        // motivo field.
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etText)).setText("Pinchazo");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> text(R.id.tv_estado_turno).equals("QAP Especial"), 5000));
        assertEquals("Pinchazo", perfil().getJSONObject("turno").getString("motivo"));

        h.findViewById(R.id.btn_estado_turno).performClick();
        idle(200);
        // While in QAP Especial, the only way back offered is Disponible.
        assertEquals(Arrays.asList("Disponible"), AppHost.texts(popup()));
        choose(popup(), "Disponible");
        assertTrue(host.runUntil(() -> text(R.id.tv_estado_turno).equals("Disponible"), 5000));
    }

    @Test
    public void panicAsksFirstAndLongPressSendsAtOnce() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        h.findViewById(R.id.fa_alert).performClick();
        assertEquals(h.getString(R.string.alert_panico), answer(true));
        assertTrue(toast("Alerta de pánico N° "));
        // Non-digit runs become spaces and the first number is kept, so "Alerta de pánico N° 7
        // ..." gives 7.
        int n = Integer.parseInt(ShadowToast.getTextOfLatestToast().replaceAll("\\D+", " ").trim().split(" ")[0]);
        int asked = questions();
        h.findViewById(R.id.fa_alert).performLongClick();
        // A long press sends the next alert at once, so its number is n + 1 and no new question
        // dialog appears.
        assertTrue(toast("Alerta de pánico N° " + (n + 1) + " "));
        assertEquals(asked, questions());
    }

    @Test
    public void panicPressedLongAsksNothing() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        View b = h.findViewById(R.id.fa_alert);
        int asked = questions();
        long t = android.os.SystemClock.uptimeMillis();
        // A raw touch held past the long-press timeout and then released is how a user holds the
        // button. It must count as a long press and not as a click that asks first.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        b.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(toast("Alerta de p\u00e1nico N\u00b0 "));
        idle(300);
        assertEquals(asked, questions());
    }

    int questions() {
        int n = 0;
        // Counts question dialogs among every dialog shown so far, so the tests compare this count
        // before and after an action.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof es.garnelor.mylibrary.GDialogQuest) n++;
        return n;
    }

    @Test
    public void positionsMoveOwnMarkerAndReachServer() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        // The view with id 4 in the map fragment must sit in a RelativeLayout aligned to the
        // parent's bottom, not its top. getRules gives 0 for an unset rule and -1 for a set one.
        View gps = h.mapFragment.getView().findViewById(4);
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) gps.getLayoutParams();
        assertEquals(0, lp.getRules()[android.widget.RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(-1, lp.getRules()[android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM]);

        locate(-41.47, -72.94);
        assertEquals(1, markers("Mi posición actual").size());
        // The first fix must reach the server as "lat,lng" within 5 s.
        assertTrue(host.runUntil(() -> {
            try { return "-41.47,-72.94".equals(perfil().getJSONObject("turno").getString("ultimaPosicion")); } catch (Exception e) { return false; }
        }, 5000));
        // The main looper jumps past the service's request interval so the next fix is taken up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11)); // the service asks every 10 s
        locate(-41.48, -72.95);
        List<Marker> me = markers("Mi posición actual");
        // A second fix moves the one own marker instead of adding another.
        assertEquals(1, me.size());
        assertEquals(-41.48, me.get(0).getPosition().latitude, 1e-9);
        assertEquals("-41.48,-72.95", perfil().getJSONObject("turno").getString("ultimaPosicion"));

        // The camera is moved away first, so the button's recentring onto the last fix is
        // observable.
        h.mapFragment.zoomPosition(new LatLng(0, 0));
        h.findViewById(R.id.fa_current_position).performClick();
        assertEquals(-41.48, h.mapFragment.getGoogleMap().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void homeStoppedBeforeServiceConnectsStartsNoUpdates() throws Exception {
        login("22.222.222-2", "clave222");
        h.findViewById(R.id.fa_current_position).performClick();
        // The click starts binding the location service. Pausing and stopping Home before the
        // binding answers must leave no listener registered.
        host.stack.get(0).pause().stop(); // Home (the only screen) stops before the binding's answer
        idle(300);
        assertFalse(locating());
    }

    @Test
    public void currentPositionStartsUpdatesAndUpdateReloadsProfile() throws Exception {
        login("22.222.222-2", "clave222");
        // Off shift there are no updates until the current-position button asks for them.
        assertFalse(locating());
        h.findViewById(R.id.fa_current_position).performClick();
        idle(200);
        assertTrue(locating());
        locate(-41.46, -72.93);
        assertEquals(1, markers("Mi posición actual").size());

        // the central changes her name; the update button shows it
        api("POST", "conductores/perfil", "{\"nombres\":\"María Ignacia\",\"apellidos\":\"Pérez Muñoz\",\"rut\":\"22.222.222-2\","
                + "\"email\":\"maria.perez@example.com\",\"fono\":\"+56987654321\",\"direccion\":\"Av. Presidente Ibáñez 850\"}");
        // The update button reloads the profile, so the name changed on the server shows up.
        h.findViewById(R.id.update_postion).performClick();
        assertTrue(host.runUntil(() -> ((TextView) h.findViewById(R.id.tv_full_name)).getText().toString().equals("María Ignacia Pérez Muñoz"), 5000));
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        Class<?>[] screens = {HomeConductor.class, MyVehiculo.class, MessagesList.class, Perfil.class, HistorialList.class};
        // Row i opens screens[i]. Row 0 starts a new Home on top, which is why the front only has
        // to differ from h.
        for (int i = 0; i < screens.length; i++) {
            row(i).performClick();
            final android.app.Activity home = h;
            assertTrue(host.runUntil(() -> host.front() != home, 5000));
            assertEquals(screens[i], host.front().getClass());
            // Finishing each screen returns to the original Home before the next row is tried.
            host.front().finish();
            assertTrue(host.runUntil(() -> host.front() == home, 5000));
        }
        // The sixth row logs out and lands on Login.
        row(5).performClick();
        assertNotNull(host.runUntilFront(Login.class, 5000));
    }

    @Test
    public void pushForScreenInFrontIsBroadcast() throws Exception {
        login("22.222.222-2", "clave222");
        // With Home in front, a shift-state push updates the screen directly and posts no
        // notification.
        push("action", "estadoTurno", "estadoTurno", "20", "estadoTurnoTitle", "QAP Normal", "posicionTurno", "0");
        assertEquals("QAP Normal", text(R.id.tv_estado_turno));
        assertTrue(turnoSwitch().isChecked());
        assertTrue(notifications().isEmpty());

        push("action", "estadoReservaPrueba", "idReserva", "201", "estadoReserva", "61", "fechaInicio", "2026-08-01 10:00:00",
                "direccionOrigen", "Illapel 10", "posicionOrigen", "-41.474,-72.943", "direccionDestino", "Av. Seminario s/n",
                "posicionDestino", "-41.459,-72.928", "title", "Viaje", "body", "Nuevo viaje asignado");
        // A trip push adds a fragment tagged reserva_ followed by its idReserva and switches the
        // label to EN SERVICIO.
        assertNotNull(h.getSupportFragmentManager().findFragmentByTag("reserva_201"));
        assertEquals("EN SERVICIO", text(R.id.tv_estado_turno));
        assertEquals(1, notifications().size());
        // This notification has no content intent, because the screen it concerns is already in
        // front.
        assertNull(notifications().get(0).contentIntent);
        h.findViewById(R.id.btn_estado_turno).performClick();
        idle(200);
        // During a trip the state popup offers nothing.
        assertTrue(AppHost.texts(popup()).isEmpty());
    }

    @Test
    public void pushForOtherScreenPostsNotificationThatOpensIt() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        push("action", "message", "idReserva", "101", "title", "Mensaje", "body", "La pasajera espera");
        Notification n = notifications().get(0);
        // A message push while Home is in front gets a notification that opens MessagesList, with
        // idReserva kept as a string extra.
        n.contentIntent.send();
        MessagesList list = host.runUntilFront(MessagesList.class, 5000);
        assertNotNull(list);
        assertEquals("101", list.getIntent().getStringExtra("idReserva"));
        assertTrue(host.runUntil(() -> AppHost.texts(list.getWindow().getDecorView()).contains("La pasajera espera en la entrada principal."), 5000));

        push("action", "estadoTurno", "title", "Turno", "body", "Su turno cambió");
        // A shift push opens Home.
        notifications().get(1).contentIntent.send();
        assertNotNull(host.runUntilFront(HomeConductor.class, 5000));

        push("title", "Aviso", "body", "Sin acción");
        // A push without an action gets no content intent.
        assertNull(notifications().get(2).contentIntent);
    }

    @Test
    public void pushWithNoTrackedScreenCarriesItsData() throws Exception {
        host.launch();
        assertNotNull(host.runUntilFront(Login.class, 10000)); // Login is no BaseActivity
        push("action", "message", "idReserva", "101", "title", "Mensaje", "body", "La pasajera espera");
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The notification's intent is marked as coming from a notification and carries the push's
        // data.
        assertTrue(open.getBooleanExtra("from_notification", false));
        assertEquals("101", open.getStringExtra("idReserva"));
    }

    @Test
    public void homeFromMessageNotificationOpensTripMessages() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        host.start(new Intent(app, HomeConductor.class).putExtra("action", "message").putExtra("idReserva", "101"));
        MessagesList list = host.runUntilFront(MessagesList.class, 5000);
        assertNotNull(list);
        // Home passes idReserva on as an int extra, while the notification path keeps it a string.
        assertEquals(101, list.getIntent().getIntExtra("idReserva", 0));
    }

    @Test
    public void tokenRefreshSendsToken() throws Exception {
        login("11.111.111-1", "TEST_PASSWORD");
        // Clears the app's "fcm" preferences so nothing stored there since login carries into the
        // refresh.
        app.getSharedPreferences("fcm", Context.MODE_PRIVATE).edit().clear().commit();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refresh must send the current token, which the server keeps as tokenFCM.
        Robolectric.buildService(InstanceIDService.class).create().get().onTokenRefresh();
        idle(500);
        assertEquals(token, perfil().getString("tokenFCM"));
    }
}
