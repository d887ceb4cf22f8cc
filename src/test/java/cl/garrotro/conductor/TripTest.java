/*
 * Drives the driver app's Home screen through a trip in progress under Robolectric, against a stub
 * server that each test starts on a free port and stops afterwards. A test logs in through the
 * launcher with home(), which waits for the fragment tagged "reserva_<id>". It then acts on that
 * fragment through its stage buttons and popup menu, and trip() looks the fragment up again
 * because each answered stage replaces it. The server's own copy is checked, and moved on as the
 * central would, through api(), which logs in once per test instance and keeps the token in a
 * field. moveTo() feeds GPS fixes through the platform's LocationManager.
 */
package cl.garrotro.conductor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.frg.ReservaActivaFrg;
import es.garnelor.mylibrary.AppMyLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip in progress on Home (issue 7); a fresh server per test, since each test moves trip 101 or 109 on. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

    /**
     * Created anew in setUp; home is set only by home(), so the helpers that read it (trip,
     * markers, screenOn, menu) must run after a test has called home().
     */
    AppHost host;
    HomeConductor home;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so no test meets the server, or the trip
        // states, that another test left behind.
        AppHost.startServer(0);
        AppHost.useServer();
        // a fresh process: no trip nor position kept from the test before
        AppState.resetReserva();
        AppGarrotro.setLastPosition(null);
        // Granted before any screen starts, so the app's location requests are allowed and the
        // fixes that moveTo simulates can reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Runs after each test, passing or failing, so the next test's server starts alone.
        AppHost.stopServer();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void tripLoadsOnHomeAndGoesWhenTheServerHasNone() throws Exception {
        ReservaActivaFrg frg = home(101);
        List<String> texts = AppHost.texts(frg.getView());
        // The fragment's texts must hold both the trip title and the origin address; the whole
        // list goes into the failure message.
        assertTrue(texts.toString(), texts.contains("Nuevo viaje asignado") && texts.contains("Antonio Varas 400, Puerto Montt"));
        assertTrue(screenOn());
        // Before the trip is accepted, Home shows only the origin marker, placed at the trip's
        // origin.
        assertEquals(Arrays.asList("Origen de viaje"), markers());
        assertEquals(new LatLng(-41.4717, -72.9396), home.markerOrigen.getPosition());
        TextView timer = (TextView) frg.getView().findViewById(R.id.tv_aceptado);
        String before = timer.getText().toString();
        // Right after login the timer reads 02 or 03 before the colon; runUntil then lets up to
        // 3000 ms of host time pass for the text to change, which shows that the timer ticks.
        assertTrue(before, before.matches("0[23]:\\d\\d"));
        host.runUntil(() -> !timer.getText().toString().equals(before), 3000);
        assertFalse(before.equals(timer.getText().toString()));
        View more = frg.getView().findViewById(R.id.layout_more);
        frg.getView().findViewById(R.id.viaje_title).performClick();
        // After a tap on the title, layout_more stays hidden.
        assertEquals(View.GONE, more.getVisibility());

        // the central takes the trip away; back on Home the trip is finalized
        api("POST", "/conductores/reserva", "{\"estadoReserva\":62,\"mensaje\":\"central\"}");
        // With the central's change already stored, the messages screen is opened for trip 101;
        // finishing it brings Home back to the front, where the trip is dropped.
        pick(frg, "Mensajes");
        MessagesList list = host.runUntilFront(MessagesList.class, 5000);
        assertEquals(101, list.getIntent().getIntExtra("idReserva", 0));
        list.finish();
        // Both conditions are waited for together, for up to 8000 ms: the fragment gone and Home
        // in front again.
        host.runUntil(() -> trip(101) == null && host.front() == home, 8000);
        assertNull(trip(101));
        // With the trip finalized, Home no longer keeps the screen on.
        assertFalse(screenOn());
    }

    @Test
    public void stageButtonsWalkTheTripWithTheServer() throws Exception {
        // Walks four stages; index k gives, for the stage the trip is in, the one button that must
        // be selected, the state the server must store after advancing, the menu item that
        // advances it (null means tap the button instead) and the menu titles offered. For k = 1:
        // btn_contacto is selected, the menu has three items, "Avisar llegada" is picked and the
        // server then stores PROCESO_CONTACTO.
        ReservaActivaFrg frg = home(101);
        int[] buttons = {R.id.btn_aceptado, R.id.btn_contacto, R.id.btn_salida, R.id.btn_llegada};
        int[] states = {Reserva.EN_PROCESO, Reserva.PROCESO_CONTACTO, Reserva.PROCESO_SALIDA, Reserva.PROCESO_LLEGADA};
        String[] viaMenu = {null, "Avisar llegada", null, "Finalizar viaje"};
        String[][] menus = {
                {"Aceptar", "Cancelar", "Mensajes", "Observaciones"},
                {"Avisar llegada", "Mensajes", "Observaciones"},
                {"Iniciar viaje", "Avisar llegada", "Solicitar llamada", "Mensajes", "Observaciones"},
                {"Finalizar viaje", "Mensajes", "Observaciones"}};
        for (int k = 0; k < 4; k++) {
            // Only the k-th of the four stage buttons may be selected; b == k is the expected
            // value for each button.
            for (int b = 0; b < 4; b++) assertEquals("stage " + k + " button " + b, b == k, frg.getView().findViewById(buttons[b]).isSelected());
            assertEquals(Arrays.asList(menus[k]), menu(frg));
            // In the stage that offers "Solicitar llamada", the observations dialog and the call
            // request are checked before the trip moves on.
            if (k == 2) {
                pick(frg, "Observaciones");
                assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Lleva dos maletas grandes"));
                ShadowDialog.getLatestDialog().dismiss();
                // Clears earlier toasts, so the wait below sees only the answer to the call
                // request.
                ShadowToast.reset();
                pick(frg, "Solicitar llamada");
                host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
                assertEquals("La central lo llamar\u00e1 al +56912345678", ShadowToast.getTextOfLatestToast());
            }
            if (viaMenu[k] != null) pick(frg, viaMenu[k]);
            else frg.getView().findViewById(buttons[k]).performClick();
            // Each answered stage replaces the trip's fragment, so the old one is kept in a final
            // local for the lambda, and the new one is fetched once the two differ.
            final ReservaActivaFrg old = frg;
            host.runUntil(() -> trip(101) != old, 5000);
            frg = trip(101);
            assertEquals(states[k], stored(101).getInt("estadoReserva"));
            // After the first stage is accepted, Home's shift status shows the driver in service.
            if (k == 0) assertEquals("EN SERVICIO", ((TextView) home.findViewById(R.id.tv_estado_turno)).getText().toString());
        }
        // After the last stage the map shows the destination, the payment fragment "pago" is
        // attached and the menu shrinks to two items.
        assertTrue(markers().contains("Destino de viaje"));
        assertNotNull(frg.getChildFragmentManager().findFragmentByTag("pago"));
        assertEquals(Arrays.asList("Mensajes", "Observaciones"), menu(frg));
    }

    @Test
    public void rejectSendsTheReasonAndTheTripLeavesHome() throws Exception {
        ReservaActivaFrg frg = home(101);
        // "Cancelar" opens a dialog whose etText takes the reason; its positive button sends it.
        pick(frg, "Cancelar");
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etText)).setText("Pinchazo de neum\u00e1tico");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trip's fragment leaves Home once the server has stored the rejection.
        host.runUntil(() -> trip(101) == null, 5000);
        assertNull(trip(101));
        assertFalse(screenOn());
        // The server keeps both the rejection state and the reason exactly as typed, accent
        // included.
        JSONObject r = stored(101);
        assertEquals(Reserva.CONDUCTOR_RECHAZA, r.getInt("estadoReserva"));
        assertEquals("Pinchazo de neum\u00e1tico", r.getString("motivoRechazo"));
    }

    @Test
    public void routeIsRecordedFromTheOriginThenCapturedAndUploaded() throws Exception {
        // These two posts leave the stored trip in PROCESO_CONTACTO, as
        // outOfOrderStateIsRefusedAndTheTripStays checks, so Home opens it in that stage and
        // btn_salida is the next stage's button.
        api("POST", "/conductores/reserva", "{\"estadoReserva\":25}");
        api("POST", "/conductores/reserva", "{\"estadoReserva\":63}");
        ReservaActivaFrg frg = home(101);
        frg.getView().findViewById(R.id.btn_salida).performClick();
        // Waits for the fragment that replaces frg once the server has answered.
        host.runUntil(() -> trip(101) != frg, 5000);
        LatLng[] route = {new LatLng(-41.4700, -72.9500), new LatLng(-41.4600, -72.9800), new LatLng(-41.4450, -73.0600)};
        // Each point goes through moveTo, which waits until the app's last position equals that
        // point.
        for (LatLng p : route) moveTo(p);
        // a re-enabled location service hands the last position again: repeats aside, origin first, then the route
        assertEquals(Arrays.asList(new LatLng(-41.4717, -72.9396), route[0], route[1], route[2]),
                new ArrayList<>(new LinkedHashSet<>(AppState.getReserva().getRecorrido())));

        // The recorded route is drawn as a line and then captured; the test waits up to 8000 ms
        // for the server to hold the points image.
        home.imprimirRecorridoLine();
        home.captureScreen(true);
        host.runUntil(() -> stored(101).has("imagenRecorridoPto"), 8000);
        // The capture also leaves a non-empty screen-map.jpg in the library's root folder.
        assertTrue(new File(AppMyLib.getRootFile(), "screen-map.jpg").length() > 0);
        JSONObject r = stored(101);
        for (String k : new String[]{"imagenRecorridoLine", "imagenRecorridoPto"}) {
            // Each stored image is fetched by its URL and must start with the PNG signature, whose
            // bytes 1 to 3 read "PNG"; the length check makes sure those bytes exist.
            byte[] png = get(r.getString(k));
            assertTrue(k, png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        }
        // redrawn as points: start and end of the route marked
        List<LatLng> at = new ArrayList<>();
        // Gathers every marker position on Home's map after the redraw as points.
        for (Marker m : home.mapFragment.getGoogleMap().getMarkers()) at.add(m.getPosition());
        assertTrue(at.toString(), at.contains(new LatLng(-41.4717, -72.9396)) && at.contains(route[2]));
    }

    @Test
    public void cardPaymentEndsTheTrip() throws Exception {
        // Four state changes stored before login bring trip 101 to its payment stage, so Home
        // opens it with the "pago" fragment attached.
        for (int s : new int[]{25, 63, 64, 65}) api("POST", "/conductores/reserva", "{\"estadoReserva\":" + s + "}");
        ReservaActivaFrg frg = home(101);
        // A GPS fix is given before the fare is read.
        moveTo(new LatLng(-41.4389, -73.0940));
        View pago = frg.getChildFragmentManager().findFragmentByTag("pago").getView();
        assertEquals("$18.000", ((TextView) pago.findViewById(R.id.tv_tarifa)).getText().toString());
        // Chooses card payment, then confirms.
        pago.findViewById(R.id.rb_tarjeta).performClick();
        pago.findViewById(R.id.btnAccept).performClick();
        // Waits up to 8000 ms until the trip is gone and the shift status has returned to
        // "Disponible".
        host.runUntil(() -> trip(101) == null && "Disponible".equals(((TextView) home.findViewById(R.id.tv_estado_turno)).getText().toString()), 8000);
        assertNull(trip(101));
        assertFalse(screenOn());
        // With no trip left, the driver's own position is the only marker.
        assertEquals(Arrays.asList("Mi posici\u00f3n actual"), markers());
        assertEquals("Disponible", ((TextView) home.findViewById(R.id.tv_estado_turno)).getText().toString());
        // The paid trip is looked up in the server's list of finished trips and must carry a
        // payment type and a payment date.
        JSONObject paid = finished(101);
        assertEquals(70, paid.getInt("tipoPago"));
        assertTrue(paid.has("fechaPago"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void voucherTripOnlyConfirmsThePayment() throws Exception {
        // Switches driver before home() and before any api() call; api() logs in once and keeps
        // its token, so changing these later would leave the test's own session on the first
        // driver.
        rut = "9.876.543-3";
        pass = "clave333";
        ReservaActivaFrg frg = home(109);
        View pago = frg.getChildFragmentManager().findFragmentByTag("pago").getView();
        // Trip 109's payment view offers no choice of payment method, only the fare and the
        // confirm button.
        assertNull(pago.findViewById(R.id.group_metodos_pago));
        assertEquals("$5.200", ((TextView) pago.findViewById(R.id.tv_tarifa)).getText().toString());
        pick(frg, "Observaciones");
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("El viaje no tiene observaciones"));
        ShadowDialog.getLatestDialog().dismiss();
        pago.findViewById(R.id.btnAccept).performClick();
        host.runUntil(() -> trip(109) == null, 5000);
        assertNull(trip(109));
        // Confirming stores the payment type, read back from the finished list.
        assertEquals(48, finished(109).getInt("tipoPago"));
    }

    @Test
    public void stageAnsweredAfterHomeReloadedTheTripStillShows() throws Exception {
        ReservaActivaFrg frg = home(101);
        // The trip is accepted first, so the reload below is taken while the trip is in process.
        frg.getView().findViewById(R.id.btn_aceptado).performClick();
        host.runUntil(() -> trip(101) != frg, 5000);
        // The trip in progress as the server gives it at this point, kept to be replayed after the
        // next stage is sent.
        JSONObject reload = api("GET", EndPoints.reservas_procesandose, null).getJSONObject("data");
        // Sends the contact stage from the fragment that replaced the first one.
        trip(101).getView().findViewById(R.id.btn_contacto).performClick();
        // back on Home, the reload of the trip in progress replaces the fragment before the stage's answer is handled
        home.loadReservaActiva(reload);
        home.getSupportFragmentManager().executePendingTransactions();
        // The stage's answer must still reach the new fragment: the state moves to
        // PROCESO_CONTACTO and btn_salida becomes the selected button.
        host.runUntil(() -> AppState.getReserva().getEstadoReserva() == Reserva.PROCESO_CONTACTO && trip(101).getView().findViewById(R.id.btn_salida).isSelected(), 5000);
        assertEquals(Reserva.PROCESO_CONTACTO, AppState.getReserva().getEstadoReserva());
        assertTrue(trip(101).getView().findViewById(R.id.btn_salida).isSelected());
        assertEquals("Esperando al cliente", ((TextView) trip(101).getView().findViewById(R.id.viaje_title)).getText().toString());
    }

    @Test
    public void outOfOrderStateIsRefusedAndTheTripStays() throws Exception {
        ReservaActivaFrg frg = home(101);
        // The central moves the stored trip on while Home still shows it in its first stage.
        api("POST", "/conductores/reserva", "{\"estadoReserva\":25}");
        api("POST", "/conductores/reserva", "{\"estadoReserva\":63}");
        // Clears earlier toasts, so the wait below sees only the refusal.
        ShadowToast.reset();
        // the screen still offers accept; the server is two steps further and refuses going back
        frg.getView().findViewById(R.id.btn_aceptado).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("El viaje est\u00e1 en 'En contacto' y no puede pasar a 'En proceso'", ShadowToast.getTextOfLatestToast());
        // The refused change leaves the same fragment instance in place and the server's state as
        // it was.
        assertEquals(frg, trip(101));
        assertEquals(Reserva.PROCESO_CONTACTO, stored(101).getInt("estadoReserva"));
    }

    @Test
    public void routeScreenFollowsTheVehicleAgainAfterAPause() throws Exception {
        home(101);
        api("POST", "/conductores/reserva", "{\"estadoReserva\":25}");
        // The trip's detail screen, opened after the server moved the trip on; its title must
        // follow the server's state.
        ReservaDetalles detail = (ReservaDetalles) host.start(new Intent(home, ReservaDetalles.class).putExtra("idReserva", 101));
        assertTrue(host.runUntil(() -> "Buscando al cliente".equals(((TextView) detail.findViewById(R.id.viaje_title)).getText().toString()), 5000));
        RutaActivity ruta = (RutaActivity) host.start(new Intent(home, RutaActivity.class));
        // The route screen is ready once its map fragment exists and two polylines are drawn.
        assertTrue(host.runUntil(() -> ruta.mapFragment != null && ruta.mapFragment.getGoogleMap().getPolylines().size() == 2, 5000));
        Activity other = host.start(new Intent(home, MyVehiculo.class)); // the route screen pauses past a poll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The vehicle's position changes on the server while the route screen is paused.
        api("POST", "/conductores/vehiculo/posicion", "{\"ultimaPosicion\":\"-41.45,-72.95\"}");
        // Finishing the other screen resumes the route screen, which must then mark the new
        // position within 5000 ms.
        other.finish();
        assertTrue(host.runUntil(() -> {
            for (Marker m : ruta.mapFragment.getGoogleMap().getMarkers()) if (m.getPosition().equals(new LatLng(-41.45, -72.95))) return true;
            return false;
        }, 5000));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in from the launcher and waits for the trip's fragment on Home. */
    ReservaActivaFrg home(int id) throws Exception {
        // Logs in with rut and pass and keeps the resulting Home in the field that the other
        // helpers read.
        home = host.logIn(rut, pass);
        assertNotNull(home);
        // Waits up to 8000 ms for the trip's fragment, Home's map fragment and its user together;
        // the assert below fails the test when the fragment never came.
        host.runUntil(() -> trip(id) != null && home.mapFragment != null && home.user != null, 8000);
        assertNotNull(trip(id));
        return trip(id);
    }

    ReservaActivaFrg trip(int id) {
        Fragment f = home.getSupportFragmentManager().findFragmentByTag("reserva_" + id);
        // Gives null both when no fragment has the tag and when the one found has no view yet or
        // no longer has one, so a wait for removal also ends once the fragment is detached.
        return f != null && f.getView() != null ? (ReservaActivaFrg) f : null;
    }

    boolean screenOn() {
        // Reads the keep-screen-on bit of Home's window flags.
        return (home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    List<String> markers() {
        List<String> out = new ArrayList<>();
        // Marker titles, in the order the map gives its markers.
        for (Marker m : home.mapFragment.getGoogleMap().getMarkers()) out.add(m.getTitle());
        return out;
    }

    /** Opens the trip menu and answers its item titles in order (the menu stays open). */
    List<String> menu(ReservaActivaFrg frg) throws Exception {
        // menuList(frg) reopens the menu, so the titles read are those of a fresh popup.
        ListAdapter a = menuList(frg).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(((MenuItem) a.getItem(i)).getTitle()));
        return out;
    }

    /** Picks an item of the trip menu. */
    void pick(ReservaActivaFrg frg, String title) throws Exception {
        // The index comes from a freshly opened menu; menuList(null) then gives that same popup's
        // list without reopening it, and the item at that position is clicked.
        int i = menu(frg).indexOf(title);
        assertTrue(title, i >= 0);
        menuList(null).performItemClick(null, i, i);
        // A condition that is never true makes runUntil run the host for the whole 300 ms, giving
        // the app time to act on the pick.
        host.runUntil(() -> false, 300);
    }

    /** The list of the popup menu, opened first from the trip's menu button unless frg is null. */
    ListView menuList(ReservaActivaFrg frg) throws Exception {
        if (frg != null) {
            // Dismisses any popup still showing, so the latest popup after the tap is the one this
            // button opens.
            closePopup();
            frg.getView().findViewById(R.id.viaje_menu).performClick();
            host.runUntil(() -> false, 100);
        }
        // Searches the latest popup's content for its list.
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    void closePopup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) p.dismiss();
    }

    static ListView find(View v) {
        // Depth-first: the view itself if it is a ListView, else the first ListView among its
        // children in order, else null.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** A GPS position through the platform's LocationManager, handed on by LocationUpdatesService. */
    void moveTo(LatLng p) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the service asks for a position each 10 s
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p.latitude);
        l.setLongitude(p.longitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // The fix reaches the app asynchronously; waiting up to 3000 ms for the app's last
        // position to equal p keeps the next step from reading an older position.
        host.runUntil(() -> p.equals(AppGarrotro.getLastPosition()), 3000);
    }

    /** The trip as the server keeps it. */
    JSONObject stored(int id) {
        try {
            // Checked exceptions are wrapped so that stored() can be called inside runUntil's
            // lambdas, which as BooleanSupplier bodies may not throw them.
            return api("GET", "/conductores/reserva/" + id, null).getJSONObject("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    JSONObject finished(int id) throws Exception {
        // Only the first page of up to 20 finished trips is searched; a trip that is not on it
        // gives null.
        JSONArray l = api("GET", "/conductores/reservas/finalizado/1/20", null).getJSONArray("data");
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getInt("idReserva") == id) return l.getJSONObject(i);
        return null;
    }

    /**
     * token stays null until the first api() call; rut and pass serve both the app's login and
     * that session unless a test changes them first.
     */
    String token, rut = "11.111.111-1", pass = "TEST_PASSWORD";

    /** A request to the server as the test's driver, in a session of its own (the central's side, or a check). */
    JSONObject api(String method, String path, String body) throws Exception {
        if (token == null) {
            // Set to "" before the nested login call, so that call skips this branch instead of
            // recursing and sends an empty token.
            token = "";
            JSONObject r = api("POST", "/conductores/login", "{\"rut\":\"" + rut + "\",\"pass\":\"" + pass + "\"}");
            token = r.getJSONObject("data").getString("tokenKey");
        }
        String answer = HostedApp.api(method, path, body, token);
        // The text up to the first space is dropped and the rest is parsed as JSON; with no space,
        // indexOf gives -1 and the whole answer is parsed.
        return new JSONObject(answer.substring(answer.indexOf(' ') + 1));
    }

    static byte[] get(String url) throws Exception {
        // try-with-resources closes the stream once every byte has been read.
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }
}
