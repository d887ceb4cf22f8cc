/*
 * Robolectric tests that drive the driver app's list and trip screens through the shared host.
 * Each test logs in, then reaches a screen either from the drawer or by a direct intent. It then
 * polls the host until the data from the test server shows. Helpers read back what the views hold
 * (row texts, adapter counts, map markers and polylines, message row gravity), so assertions
 * compare plain strings and numbers. Screens that act on the current trip, such as the message
 * form and the route, are opened only after that trip's detail screen.
 */
package cl.garrotro.conductor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import es.garnelor.mylibrary.map.GMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** History, reservation lists, trip detail, messages, route screen and vehicles (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends HostedApp {

    /**
     * Credentials of the driver most tests log in as; the vehicle and paging tests log in as a
     * second driver instead.
     */
    static final String RUT = "11.111.111-1", PASS = "TEST_PASSWORD";

    /** From the launcher through Login to Home. */
    void login(String rut, String pass) throws Exception {
        // The drawer menu fills after Home appears, so wait for more than four rows: at least
        // five, which drawer(4, ...) needs to find the history item.
        HomeConductor home = host.logIn(rut, pass);
        assertTrue(until(() -> ((RecyclerView) home.findViewById(R.id.menu_primary)).getChildCount() > 4));
    }

    /** Taps the drawer item at pos (home, vehicle, mailbox, profile, history, logout). */
    <T extends Activity> T drawer(int pos, Class<T> cls) throws Exception {
        ((RecyclerView) host.front().findViewById(R.id.menu_primary)).getChildAt(pos).performClick();
        // Polls up to 5000 ms until an activity of cls is in front and returns it typed.
        return host.runUntilFront(cls, 5000);
    }

    /** Starts a screen nothing in the app opens, by intent. */
    <T extends Activity> T open(Class<T> cls, String key, int value) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        // An extra is added only when a key is given; callers pass null and 0 for screens that
        // take none.
        if (key != null) i.putExtra(key, value);
        return cls.cast(host.start(i));
    }

    /**
     * Returns whether cond held before 5000 ms passed; tests wrap it in assertTrue so a timeout
     * fails the test.
     */
    boolean until(BooleanSupplier cond) throws Exception {
        return host.runUntil(cond, 5000);
    }

    boolean waitText(String text) throws Exception {
        // front() is read again on each poll, so the check follows whichever activity is in front
        // at that moment.
        return until(() -> AppHost.texts(host.front().getWindow().getDecorView()).contains(text));
    }

    /**
     * Reads only the children currently laid out, so rows off screen are absent; tests scroll
     * first where order matters.
     */
    static List<String> rows(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < rv.getChildCount(); k++)
            out.add(((TextView) rv.getChildAt(k).findViewById(id)).getText().toString());
        return out;
    }

    /**
     * Counts adapter items, not laid-out children, so rows off screen are included.
     */
    static int count(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.RecView)).getAdapter().getItemCount();
    }

    /** The detail screen of a trip, loaded. */
    ReservaDetalles detail(int id, String origin) throws Exception {
        ReservaDetalles d = open(ReservaDetalles.class, "idReserva", id);
        // Waiting on the origin text confirms both that the requested trip arrived and that the
        // views were filled.
        assertTrue(until(() -> text(d, R.id.viaje_origen).equals(origin)));
        return d;
    }

    static GoogleMap map(Activity a) {
        // Only works on a FragmentActivity whose R.id.map fragment is a GMapFragment.
        return ((GMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
    }

    static List<String> markers(GoogleMap map) {
        List<String> out = new ArrayList<>();
        // Gives each marker as its title, a space, then the position's string form, for example
        // "origen (-41.481,-72.962)", in the map's own order.
        for (Marker m : map.getMarkers()) out.add(m.getTitle() + " " + m.getPosition());
        return out;
    }

    static int gravity(RecyclerView rv, int pos) {
        // The mask drops the vertical bits so the result compares directly with LEFT or RIGHT; a
        // position that is not bound gives a null holder and throws.
        return ((LinearLayout) rv.findViewHolderForAdapterPosition(pos).itemView).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /** What the end of a pull-down gesture does (its animation needs drawing, which the host does not do). */
    static void pull(Activity a) throws Exception {
        // Calls the private listener by reflection, as the end of the gesture would; the field
        // name must match the SwipeRefreshLayout in use.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    @Test
    public void historyFromDrawerListsFinishedTripsAndOpensDetail() throws Exception {
        login(RUT, PASS);
        // Drawer item 4 is the history.
        HistorialList h = drawer(4, HistorialList.class);
        RecyclerView rv = h.findViewById(R.id.RecView);
        assertTrue(until(() -> count(h) == 3));
        assertEquals("Av. Diego Portales 1001, Puerto Montt", rows(rv, R.id.viaje_origen).get(0));
        assertEquals("Camino a Chinquihue km 6, Puerto Montt", rows(rv, R.id.viaje_destino).get(0));
        // Only the ending is fixed; the time before it comes from the trip.
        assertTrue(rows(rv, R.id.viaje_title).get(0).endsWith(" Hrs."));
        // Scrolling past the last card asks page 2 (empty: paging ends); scrolling again adds nothing.
        for (int k = 0; k < 2; k++) {
            // Scroll down to reach the end and trigger the next page request, run 800 ms for it,
            // then scroll back so the next round reaches the end again.
            rv.scrollBy(0, 3000);
            host.runUntil(() -> false, 800);
            rv.scrollBy(0, -3000);
        }
        assertEquals(3, count(h));
        // Lets the list settle after scrolling back, so child 0 is the first card when it is
        // clicked.
        host.runUntil(() -> false, 300);
        rv.getChildAt(0).performClick();
        ReservaDetalles d = host.runUntilFront(ReservaDetalles.class, 5000);
        // A finished cash trip shows its kind with the amount in brackets.
        assertTrue(until(() -> text(d, R.id.viaje_precio).equals("Efectivo ( $7.200 )")));
        assertEquals("Camino a Chinquihue km 6, Puerto Montt", text(d, R.id.viaje_destino));
    }

    @Test
    public void reservationTabsEachLoadTheirList() throws Exception {
        login(RUT, PASS);
        // actionId chooses the starting tab; opReservasConfirmadas opens page 1 of the three
        // checked below.
        ReservasTab tabs = open(ReservasTab.class, "actionId", R.id.opReservasConfirmadas);
        assertEquals(1, tabs.viewPager.getCurrentItem());
        String[] origins = {"Av. Juan Soler Manfredini 1500, Pelluco", "Av. Seminario s/n, Puerto Montt", "Illapel 10, Puerto Montt"};
        for (int k = 0; k < 3; k++) {
            final int page = k;
            // The pager creates a page's fragment view lazily, so the view must be non-null before
            // its list is read; each page holds exactly one trip.
            assertTrue(until(() -> tabs.adapter.getItem(page).getView() != null
                    && ((RecyclerView) tabs.adapter.getItem(page).getView().findViewById(R.id.RecView)).getAdapter().getItemCount() == 1));
            RecyclerView rv = tabs.adapter.getItem(page).getView().findViewById(R.id.RecView);
            assertEquals(Arrays.asList(origins[k]), rows(rv, R.id.viaje_origen));
        }
        // HistorialTab takes no extra; its first page is the list of finished trips.
        HistorialTab history = open(HistorialTab.class, null, 0);
        assertTrue(until(() -> history.adapter.getItem(0).getView() != null
                && ((RecyclerView) history.adapter.getItem(0).getView().findViewById(R.id.RecView)).getAdapter().getItemCount() == 3));
        // A short pause so the rows are laid out before rows() reads them.
        host.runUntil(() -> false, 300);
        RecyclerView finished = history.adapter.getItem(0).getView().findViewById(R.id.RecView);
        assertEquals("Av. Diego Portales 1001, Puerto Montt", rows(finished, R.id.viaje_origen).get(0));
    }

    @Test
    public void detailShowsTripAndChatWithUnreadCount() throws Exception {
        login(RUT, PASS);
        ReservaDetalles d = detail(101, "Antonio Varas 400, Puerto Montt");
        assertEquals("Ana Rojas Díaz", text(d, R.id.viaje_persona));
        // The chat button shows the unread count in brackets, and the bare label when there are
        // none.
        assertTrue(until(() -> text(d, R.id.btnChat).equals("Mensajes (1)")));
        d.findViewById(R.id.btnChat).performClick();
        MessagesList chat = host.runUntilFront(MessagesList.class, 5000);
        assertTrue(waitText("La pasajera espera en la entrada principal."));
        // The chat title is found in the same decor view as the messages.
        assertTrue(AppHost.texts(chat.getWindow().getDecorView()).contains("Mensajes del viaje"));
        // Back on the detail, the count is reloaded: the message was read.
        chat.finish();
        // Both conditions are needed: the detail must be in front again, and its label must have
        // been reloaded.
        assertTrue(until(() -> host.front() == d && text(d, R.id.btnChat).equals("Mensajes")));
    }

    @Test
    public void mailboxShowsNewestAtBottomAndSends() throws Exception {
        login(RUT, PASS);
        // Drawer item 2 is the mailbox.
        MessagesList m = drawer(2, MessagesList.class);
        RecyclerView rv = m.findViewById(R.id.RecView);
        assertTrue(until(() -> count(m) == 3));
        assertEquals(Arrays.asList("Recuerde revisar la presión de los neumáticos.", "Recibido, gracias.",
                "Mañana hay corte de tránsito en Av. Diego Portales."), rows(rv, R.id.tv_message));
        // Received rows align left and the driver's own rows align right.
        assertEquals(Gravity.LEFT, gravity(rv, 0));
        assertEquals(Gravity.RIGHT, gravity(rv, 1));
        // An empty text sends nothing.
        int toasts = ShadowToast.shownToastCount();
        m.findViewById(R.id.btnSend).performClick();
        host.runUntil(() -> false, 500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        ((EditText) m.findViewById(R.id.et_message)).setText("Hola central");
        m.findViewById(R.id.btnSend).performClick();
        // The sent message is appended as a fourth item.
        assertTrue(until(() -> count(m) == 4));
        host.runUntil(() -> false, 300);
        // After the pause the list has scrolled to the bottom, so the last laid-out child holds
        // the newest message.
        assertEquals("Hola central", rows(rv, R.id.tv_message).get(rv.getChildCount() - 1));
        assertEquals(Gravity.RIGHT, gravity(rv, 3));
        // A successful send clears the input.
        assertEquals("", text(m, R.id.et_message));
    }

    @Test
    public void messageFormPutsMessageForStoredTrip() throws Exception {
        login(RUT, PASS);
        // Loading trip 103's detail makes it the trip the form writes for.
        ReservaDetalles d = detail(103, "Av. Angelmó 2400, Puerto Montt");
        MessageForm form = open(MessageForm.class, null, 0);
        form.findViewById(R.id.btnAceptar).performClick();
        // An empty text stops with a toast and leaves the form open for the next attempt.
        assertEquals("Escriba un mensaje", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.etmsg)).setText("Pasajera dejada en Pelluco");
        form.findViewById(R.id.btnAceptar).performClick();
        // A successful send closes the form and leaves the detail in front.
        assertTrue(until(() -> host.front() == d));
        d.findViewById(R.id.btnChat).performClick();
        host.runUntilFront(MessagesList.class, 5000);
        assertTrue(waitText("Pasajera dejada en Pelluco"));
    }

    @Test
    public void routeScreenDrawsRouteOrFollowsVehicle() throws Exception {
        login(RUT, PASS);
        // A finished trip: origin and destination markers and the route from the directions service.
        detail(103, "Av. Angelmó 2400, Puerto Montt");
        // RutaActivity shows the trip whose detail was loaded last.
        Activity ruta = open(RutaActivity.class, null, 0);
        GoogleMap map = map(ruta);
        // Exactly one polyline: the route between origin and destination.
        assertTrue(until(() -> map.getPolylines().size() == 1));
        assertEquals(Arrays.asList("origen (-41.481,-72.962)", "destino (-41.48,-72.905)"), markers(map));
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        // The route's first point matches the origin's latitude and its last point matches the
        // destination's longitude, within 1e-4.
        assertEquals(-41.481, points.get(0).latitude, 1e-4);
        assertEquals(-72.905, points.get(points.size() - 1).longitude, 1e-4);
        // Trip 101 accepted on Home (EN_PROCESO): origin -> vehicle 1's last position -> destination.
        ruta.finish();
        // Close the route and then the detail to get back to Home, where btn_aceptado accepts the
        // trip.
        host.runUntil(() -> false, 300);
        host.front().finish();
        host.runUntilFront(HomeConductor.class, 5000).findViewById(R.id.btn_aceptado).performClick();
        assertTrue(until(() -> "Viaje 101: En proceso".equals(ShadowToast.getTextOfLatestToast())));
        ReservaDetalles d = detail(101, "Antonio Varas 400, Puerto Montt");
        assertTrue(until(() -> text(d, R.id.viaje_title).equals("Buscando al cliente")));
        GoogleMap live = map(open(RutaActivity.class, null, 0));
        // Two polylines now, one for each leg, and a third marker at the vehicle.
        assertTrue(until(() -> live.getPolylines().size() == 2));
        assertEquals(Arrays.asList("origen (-41.4717,-72.9396)", "destino (-41.4389,-73.094)", "coche (-41.47,-72.94)"), markers(live));
    }

    @Test
    public void vehiclesShowNoneThenAssignChosen() throws Exception {
        // This driver has no vehicle yet, so the empty view shows and the data block is hidden.
        login("22.222.222-2", "clave222");
        MyVehiculo mine = drawer(1, MyVehiculo.class);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.emptyElement).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.dataVehiculo).getVisibility());
        VehiculosDisponibles list = open(VehiculosDisponibles.class, null, 0);
        RecyclerView rv = list.findViewById(R.id.RecView);
        // Child count is used here because both vehicles fit on screen.
        assertTrue(until(() -> rv.getChildCount() == 2));
        assertEquals(Arrays.asList("GHTR-45", "KLMN-67"), rows(rv, R.id.tv_patente));
        rv.getChildAt(0).performClick();
        // Tapping a row opens a confirmation dialog that names the vehicle's model.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Seleccionar el vehículo Accent"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        // Accepting returns to MyVehiculo, which now shows the chosen plate.
        MyVehiculo assigned = host.runUntilFront(MyVehiculo.class, 5000);
        assertEquals("GHTR-45", text(assigned, R.id.tv_patente));
        assertEquals(View.VISIBLE, assigned.findViewById(R.id.dataVehiculo).getVisibility());
    }

    @Test
    public void pagingLoadsOlderPageAndStopsAtEmptyPage() throws Exception {
        login("22.222.222-2", "clave222");
        MessagesList m = drawer(2, MessagesList.class);
        RecyclerView rv = m.findViewById(R.id.RecView);
        // Sends six messages; a page shows at most five, so n stops at 5 while the last item must
        // always be the one just sent.
        for (int k = 1; k <= 6; k++) {
            final int n = Math.min(k, 5);
            ((EditText) m.findViewById(R.id.et_message)).setText("m" + k);
            m.findViewById(R.id.btnSend).performClick();
            final String last = "m" + k;
            // Adapter item n - 1 is the bottom row, where the newest message sits.
            assertTrue(until(() -> count(m) == n && m.adapter.getItem(n - 1).getMensaje().equals(last)));
        }
        // Page 1 holds the 5 newest, newest at the bottom; a pull adds page 2 (the oldest) on top.
        rv.scrollToPosition(0);
        pull(m);
        assertTrue(until(() -> count(m) == 6));
        // Page 2 is inserted above the visible rows, so scroll to the top again once it has landed
        // before reading the first row.
        host.runUntil(() -> false, 300);
        rv.scrollToPosition(0);
        host.runUntil(() -> false, 300);
        // m1 is the oldest message and comes from page 2.
        assertEquals("m1", rows(rv, R.id.tv_message).get(0));
        // Page 3 is empty: paging ends, and later pulls ask for nothing more.
        for (int k = 0; k < 2; k++) {
            pull(m);
            host.runUntil(() -> false, 800);
        }
        // Still six: neither extra pull added rows.
        assertEquals(6, count(m));
    }

    @Test
    public void priceTextFollowsPaymentTypeAndState() throws Exception {
        login(RUT, PASS);
        // Cash, trip in progress (assigned or accepted): the kind alone, destination hidden.
        ReservaDetalles d = detail(101, "Antonio Varas 400, Puerto Montt");
        // A trip in progress shows only the payment kind, with no amount.
        assertEquals("Efectivo", text(d, R.id.viaje_precio));
        assertEquals(View.GONE, d.findViewById(R.id.viaje_destino).getVisibility());
        // Voucher (48), finished: "Vale" with the amount; the company shows.
        d = detail(102, "Illapel 10, Puerto Montt");
        assertEquals("Vale ( $3.900 )", text(d, R.id.viaje_precio));
        assertEquals("Cliente - Salmones Australes S.A.", text(d, R.id.viaje_empresa));
        assertEquals(View.VISIBLE, d.findViewById(R.id.viaje_destino).getVisibility());
        // Cash (49), finished: "Efectivo" with the amount.
        d = detail(103, "Av. Angelmó 2400, Puerto Montt");
        // Same format as the voucher: the kind, then the amount in brackets with a dot between the
        // thousands, here 6500.
        assertEquals("Efectivo ( $6.500 )", text(d, R.id.viaje_precio));
    }
}
