/*
 * Exercises the library's screens, dialogs, adapters, form and report binders, requests and
 * services under Robolectric, driving them as a caller would against the stub server; host and app
 * come from HostedApp. Small helpers run the host until a condition holds, give a screen the
 * window focus that drop-downs need, add views with ids, find the selected dot and run a filter
 * until it publishes its count. Public static subclasses (Slider, Tab, Tabs, Acc, CtrAcc,
 * ResultFrg) supply what the library leaves to its callers, such as images, tabs, inflation steps
 * or a result receiver. Tests whose lists or requests call the server log in first through the
 * program's start screens.
 */
package es.garnelor.mylibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cl.garrotro.conductor.AppHost;
import cl.garrotro.conductor.HostedApp;
import cl.garrotro.conductor.HomeConductor;
import es.garnelor.mylibrary.ViewsHolder.DrawerViewHolder;
import es.garnelor.mylibrary.adapters.AutoCompleteAdapter;
import es.garnelor.mylibrary.adapters.GAdapterFilter;
import es.garnelor.mylibrary.adapters.GAdapterJson;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;
import es.garnelor.mylibrary.adapters.ViewPagerAdapter;
import es.garnelor.mylibrary.entities.DrawerEntity;
import es.garnelor.mylibrary.map.GMapFragment;
import es.garnelor.mylibrary.map.LocationMapActivity;
import es.garnelor.mylibrary.map.mPlace2;
import es.garnelor.mylibrary.map.mPlace;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;
import es.garnelor.mylibrary.request.Store;
import es.garnelor.mylibrary.views.Accordian;
import es.garnelor.mylibrary.views.AutoCompletePlus;
import es.garnelor.mylibrary.views.BottonLayout;
import es.garnelor.mylibrary.views.ButtonIcon;
import es.garnelor.mylibrary.views.CtrAccordian;
import es.garnelor.mylibrary.views.DelayAutoComplete;
import es.garnelor.mylibrary.views.MultiSwipeRefreshLayout;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's own screens and controls, used as a caller would, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends HostedApp {

    /**
     * Gives each wait 5000 ms and returns whether the condition came true in time; the few callers
     * that ignore the result check the outcome right after.
     */
    boolean until(BooleanSupplier cond) throws Exception {
        return host.runUntil(cond, 5000);
    }

    String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The window manager's part: the screen in front is shown and has the window focus (drop-downs need both). */
    static void focus(Activity act) {
        // In place of a window manager, the decor view's root is first told that the app is
        // visible and then given the window focus.
        ViewRootImpl root = act.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        root.windowFocusChanged(true);
    }

    BaseActivity hostScreen() throws Exception {
        // Each call starts a new BaseActivity in front and gives it focus.
        BaseActivity act = (BaseActivity) host.start(new Intent(app, BaseActivity.class));
        focus(act);
        return act;
    }

    /** As driver 1 through the program's start (Splash, Login), for the lists that need a session. */
    BaseActivity loggedInHostScreen() throws Exception {
        // Logs in first, so the session is in place before the host screen opens.
        assertNotNull(host.logIn("11.111.111-1", "TEST_PASSWORD"));
        return hostScreen();
    }

    static <V extends View> V add(ViewGroup parent, V view, int id) {
        // The id is set before the view joins its parent, and the view is returned with its own
        // type so callers can keep it in a typed local.
        view.setId(id);
        parent.addView(view);
        return view;
    }

    static int selectedDot(LinearLayout dots) {
        // Gives the index of the last dot whose drawable was created from selecteditem_dot, or -1
        // when there is none; dots drawn as [non, selected, non] give 1.
        int found = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.selecteditem_dot) found = i;
        }
        return found;
    }

    /** Runs a query through the adapter's filter; the count it publishes. */
    static int filter(Filterable adapter, String text) throws Exception {
        // -1 means "not published yet", since a published count is never negative; the one-element
        // array lets the listener lambda write it.
        final int[] count = {-1};
        adapter.getFilter().filter(text, c -> count[0] = c);
        // Idles the main looper every 20 ms of real time until the count arrives or 5 s pass; a
        // filter that never publishes leaves -1.
        for (long end = System.currentTimeMillis() + 5000; count[0] < 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    @Test
    public void placePickerSuggestsPicksAndNamesTheCentre() throws Exception {
        // An Address with only its first line set gives that line as the place's address.
        Address oneLine = new Address(Locale.getDefault());
        oneLine.setAddressLine(0, "Illapel 10");
        assertEquals("Illapel 10", new mPlace2(oneLine).getAddress());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The latitude and longitude extras set where the map opens, which is checked below
        // against the camera target.
        LocationMapActivity act = (LocationMapActivity) host.start(new Intent(app, LocationMapActivity.class)
            .putExtra("latitude", -41.4590).putExtra("longitude", -72.9280));
        GMapFragment frg = (GMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.map);
        assertTrue(until(() -> frg.getGoogleMap() != null));
        assertEquals(new LatLng(-41.4590, -72.9280), frg.getGoogleMap().getCameraPosition().target);
        DelayAutoComplete field = (DelayAutoComplete) act.findViewById(R.id.autocomplete_text);
        // Focus comes first: the suggestion drop-down shows only in a screen that is visible and
        // focused.
        focus(act);
        field.requestFocus();
        // Two typed letters bring suggestions, and the first one's address begins with the place's
        // name.
        field.setText("Ae");
        assertTrue(until(field::isPopupShowing));
        assertEquals("Aeropuerto El Tepual, Ruta 226 km 12, Puerto Montt, Los Lagos, Chile", ((mPlace) field.getAdapter().getItem(0)).getAddress());

        field.setListSelection(0);
        // Completing with the first suggestion moves the camera to that place at zoom 13; the
        // field then shows the address without the leading name, so "Aeropuerto El Tepual, " is
        // dropped.
        field.performCompletion();
        GoogleMap map = frg.getGoogleMap();
        assertTrue(until(() -> map.getCameraPosition().target.equals(new LatLng(-41.4389, -73.0940))));
        assertEquals(13f, map.getCameraPosition().zoom, 0);
        assertTrue(until(() -> text(field).equals("Ruta 226 km 12, Puerto Montt, Los Lagos, Chile")));

        // A camera move made by hand is geocoded back, and the field then shows the address of the
        // new centre.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-41.4811, -72.9621), 15));
        assertTrue(until(() -> text(field).startsWith("Av. Angelmó 2400")));
        // Clearing empties the field and hides the clear button while keeping its space
        // (INVISIBLE, not GONE).
        act.findViewById(R.id.autocomplete_clear).performClick();
        assertEquals("", text(field));
        assertEquals(View.INVISIBLE, act.findViewById(R.id.autocomplete_clear).getVisibility());
    }

    @Test
    public void webViewLoadsTheUrlAndDropsItsDialogWhenThePageEnds() throws Exception {
        String url = AppState.API_URL + "imagenes/avatar.png";
        Activity act = host.start(new Intent(app, GWebView.class).putExtra("url", url));
        WebView web = (WebView) act.findViewById(R.id.myWebView);
        // Robolectric's WebView records the URL it was asked to load without fetching it.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The screen turns on both JavaScript and DOM storage.
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        // The loading dialog holds only the loadInfo text.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals(asList(act.getString(R.string.loadInfo)), AppHost.texts(loading.getWindow().getDecorView()));
        // No page really loads here, so the end of the page is delivered by calling the screen's
        // WebViewClient directly, which closes the loading dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(loading.isShowing());
        ((GWebView) act).loadUrl(url); // a later page shows the dialog again
        assertTrue(loading.isShowing());
        // Without a url extra nothing is loaded, and the shadow reports an empty last URL.
        Activity noUrl = host.start(new Intent(app, GWebView.class).putExtra("titulo", "Ayuda"));
        assertEquals("", shadowOf((WebView) noUrl.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }

    /**
     * Supplies three pages of images but only two titles; the test reads titles on the first two
     * pages only.
     */
    public static class Slider extends ViewPagerSlider {
        @Override
        protected int[] getImageResources() {
            return new int[]{R.drawable.ic_launcher, R.drawable.ic_home_white_24dp, R.drawable.ic_mail_black_24dp};
        }

        @Override
        protected String[] getImageTitles() {
            return new String[]{"Bienvenido", "Su turno"};
        }
    }

    @Test
    public void sliderDotsAndTitlesFollowThePageAndFinishIsStored() throws Exception {
        Activity act = host.start(new Intent(app, Slider.class));
        LinearLayout dots = (LinearLayout) act.findViewById(R.id.viewPagerCountDots);
        View next = act.findViewById(R.id.btn_next), title = act.findViewById(R.id.viewPagerModalTitle);
        // The dots row gets one dot per image.
        assertEquals(3, dots.getChildCount());
        assertEquals(0, selectedDot(dots));
        assertEquals("Bienvenido", text(title));

        // next moves one page on: the second dot is selected and the second title is shown.
        next.performClick();
        assertEquals(1, selectedDot(dots));
        assertEquals("Su turno", text(title));
        // Closing hides the title box, and paging goes on without it.
        act.findViewById(R.id.viewPagerModalClose).performClick();
        assertEquals(View.GONE, act.findViewById(R.id.viewPagerModal).getVisibility());

        // On the last page the next button is gone, and finish is the way out.
        next.performClick();
        assertEquals(2, selectedDot(dots));
        assertEquals(View.GONE, next.getVisibility());
        // Finishing stores "true" under closeSlider in SharedPref and ends the screen.
        act.findViewById(R.id.btn_finish).performClick();
        assertEquals("true", SharedPref.getValue("closeSlider"));
        assertTrue(act.isFinishing());
    }

    public static class Tab extends ItemTabFragment {
        /**
         * Counts the calls to onUserVisible.
         */
        int visible;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            // The page shows the tab's title and its action id, for example "Pendientes 7" for the
            // first tab.
            TextView text = new TextView(getContext());
            text.setText(getTitle() + " " + getActionId());
            return text;
        }

        @Override
        protected void onUserVisible() {
            visible++;
        }
    }

    public static class Tabs extends BaseTabActivity {
        @Override
        protected void setupViewPager() {
            // Each tab gets an action id, a title and the fragment class to create; the ids then
            // show up in the page texts.
            addNewTab(7, "Pendientes", Tab.class);
            addNewTab(8, "Finalizadas", Tab.class);
        }
    }

    @Test
    public void tabScreenShowsItsTabsAndResumesTheVisibleOne() throws Exception {
        Activity act = host.start(new Intent(app, Tabs.class));
        TabLayout tabs = (TabLayout) act.findViewById(R.id.tablayout);
        ViewPager pager = (ViewPager) act.findViewById(R.id.viewpager);
        assertEquals("Finalizadas", tabs.getTabAt(1).getText().toString());
        // The first tab's page is among the pager's texts from the start.
        assertTrue(AppHost.texts(pager).contains("Pendientes 7"));

        tabs.getTabAt(1).select();
        assertTrue(until(() -> pager.getCurrentItem() == 1));
        // The adapter gives back the fragments the pager shows; both are read after the second tab
        // is selected.
        Tab first = (Tab) ((ViewPagerAdapter) pager.getAdapter()).getItem(0), second = (Tab) ((ViewPagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals("Finalizadas 8", text(second.getView()));
        int shown = second.visible, hidden = first.visible;
        // Starting and finishing another screen pauses and then resumes Tabs; only the tab on show
        // counts a new visible call, while the hidden tab's count stays.
        host.start(new Intent(app, BaseActivity.class)).finish();
        until(() -> host.front() == act);
        assertTrue(second.visible > shown);
        assertEquals(hidden, first.visible);
    }

    @Test
    public void dialogsCallBackWithTheChoice() throws Exception {
        Activity act = hostScreen();
        Object[] got = new Object[1];
        // Every dialog's callback stores its result in got[0], so each step checks what the latest
        // callback gave.
        Callback keep = result -> got[0] = result;

        GDialog info = new GDialog("Texto", "Titulo", keep);
        info.show();
        assertEquals(asList("Titulo", "Texto", act.getString(R.string.accept)), AppHost.texts(info.getWindow().getDecorView()));
        info.findViewById(R.id.btnAccept).performClick();
        // The info dialog's accept gives true and closes the dialog.
        assertEquals(true, got[0]);
        assertFalse(info.isShowing());

        GDialogQuest quest = new GDialogQuest("¿Seguro?", keep);
        quest.setOnCancel(keep);
        quest.show();
        // With setOnCancel given the same callback, cancel gives false.
        quest.findViewById(R.id.btnCancel).performClick();
        assertEquals(false, got[0]);

        GDialogOptions options = new GDialogOptions("Elija", asList("Uno", "Dos"), keep);
        options.show();
        // A picked option gives its index: 1 for "Dos".
        shadowOf((ListView) options.findViewById(R.id.listView)).performItemClick(1);
        assertEquals(1, got[0]);

        // Cleared, so the next assert can tell that accepting without a pick made no call.
        got[0] = null;
        GDialogOptionsQuest pick = new GDialogOptionsQuest("Elija", asList("A", "B", "C"), keep);
        pick.show();
        pick.findViewById(R.id.btnAccept).performClick();
        assertNull(got[0]);
        // Accepting with nothing picked shows the must_select toast instead.
        assertEquals(act.getString(R.string.must_select), ShadowToast.getTextOfLatestToast());
        shadowOf((ListView) pick.findViewById(R.id.listView)).performItemClick(2);
        pick.findViewById(R.id.btnAccept).performClick();
        // After row 2 is picked, accept gives its index 2 and closes the dialog.
        assertEquals(2, got[0]);
        assertFalse(pick.isShowing());

        // DialogStandard.quest builds a platform AlertDialog with the question as its message; its
        // positive button runs the listener.
        DialogStandard.quest(act, "¿Borrar?", (d, which) -> got[0] = "borrar");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Borrar?", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "borrar".equals(got[0])));

        // The text dialog is a fragment; the wait ends when a dialog other than the last alert is
        // the latest, and its positive button then hands the typed text to the callback.
        EditTextDialogFrg.newInstance("Motivo", "Escriba", keep).show(((BaseActivity) act).getSupportFragmentManager(), "txt");
        until(() -> ShadowDialog.getLatestDialog() != alert);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.etText)).setText("Pasajero no llegó");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "Pasajero no llegó".equals(got[0])));
    }

    @Test
    public void listPagerPagesAndDeletesTheSelection() throws Exception {
        // Frames come with the clock here, as on a device: while pages load, this screen can ask
        // for a frame on every frame, and Robolectric's default (the next frame at once, within
        // the same idle) would then never let the looper go idle.
        BaseActivity act = loggedInHostScreen();
        ShadowChoreographer.setPaused(true);
        ListView list = add((ViewGroup) act.findViewById(R.id.center_content), new ListView(act), View.NO_ID);
        GReport report = new GReport(act);
        // The report shows each row's direccionOrigen in its textViewItem.
        report.new GField(R.id.textViewItem, "direccionOrigen");
        GListViewPager pager = new GListViewPager(list, new GAdapterJson(act, R.layout.list_row_title, report), act);
        // Two rows per page, fewer than the rows the server holds, so the list has to page.
        pager.perPage = 2;
        pager.activePager();
        pager.initListMultipleSelect();
        // Loads the first page; the pager asks for the following ones by itself.
        pager.load("/conductores/reservas/finalizado");
        // the first page fits on the screen, so the list asks for the next ones up to an empty page
        assertTrue(until(() -> !pager.pagerActive && !pager.loading));
        // Three rows at two per page means at least a second page was loaded after the first.
        assertEquals(asList("Av. Diego Portales 1001, Puerto Montt", "Av. Angelmó 2400, Puerto Montt", "Illapel 10, Puerto Montt"),
            AppHost.texts(list));

        // Checking row 1 in multiple-select mode brings up the delete action.
        list.setItemChecked(1, true);
        View root = act.getWindow().getDecorView();
        assertTrue(until(() -> AppHost.withText(root, act.getString(R.string.delete)) != null));
        AppHost.withText(root, act.getString(R.string.delete)).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, the list shrinks to two rows with the checked one gone.
        assertTrue(until(() -> AppHost.texts(list).size() == 2));
        assertEquals(asList("Av. Diego Portales 1001, Puerto Montt", "Illapel 10, Puerto Montt"), AppHost.texts(list));

        // a list off screen stays on its first page; loading it again starts from that page
        ListView off = add(new LinearLayout(act), new ListView(act), View.NO_ID);
        // off sits in a LinearLayout that never joins the window, so the list never gets a size.
        GListViewPager again = new GListViewPager(off, new GAdapterJson(act, R.layout.list_row_title, report), act);
        again.perPage = 2;
        again.activePager();
        // Loading twice gives the same two rows each time: a new load replaces the first page
        // rather than adding to it.
        for (int i = 0; i < 2; i++) {
            again.load("/conductores/reservas/finalizado");
            assertTrue(until(() -> !again.loading));
            assertEquals(2, again.adapter.getCount());
            assertEquals("Av. Diego Portales 1001, Puerto Montt", ((JSONObject) again.adapter.getItem(0)).getString("direccionOrigen"));
        }
    }

    @Test
    public void filterAdapterAsksTheServerOrFiltersItsCache() throws Exception {
        // A session is needed, since these adapters ask the server for vehicles.
        BaseActivity act = loggedInHostScreen();
        GReport report = new GReport(act);
        report.new GField(R.id.textViewItem, "patente");
        report.new GField(R.id.textViewItem, "modelo");
        String url = "/conductores/vehiculosDisponibles";
        // With the last argument false, each query goes to the server, here filtered by "gris".
        GAdapterFilter live = new GAdapterFilter(act, R.layout.list_row_title, report, url, false);
        assertEquals(1, filter(live, "gris"));
        assertEquals("GHTR-45", live.getItem(0).getString("patente"));

        // With caching on, the first query fills the adapter's cache and later queries are
        // answered from it.
        GAdapterFilter cached = new GAdapterFilter(act, R.layout.list_row_title, report, url, true);
        // "carn" finds the Carnival row, whatever the case of the letters.
        assertEquals(1, filter(cached, "carn"));
        assertEquals("KLMN-67", cached.getItem(0).getString("patente"));
        // Points the app at a port where nothing listens; the cached adapter still answers, which
        // shows it no longer needs the server.
        AppState.API_URL = "http://127.0.0.1:1/";
        // "ghtr" matches the plate GHTR-45 regardless of case.
        assertEquals(1, filter(cached, "ghtr"));
        assertEquals("Accent", cached.getItem(0).getString("modelo"));
        // A third field widens the search to the make as well.
        report.new GField(R.id.textViewItem, "marcaMovil");
        assertEquals(2, filter(cached, "a")); // each row once, though its model and make both match
        // A fresh adapter without cache has to ask the unreachable server, and the noConnect toast
        // follows.
        filter(new GAdapterFilter(act, R.layout.list_row_title, report, url, false), "gris");
        assertEquals(act.getString(R.string.noConnect), ShadowToast.getTextOfLatestToast());
        JSONArray rows = new JSONArray();
        // Twenty rows P1 to P20 with empty model and make, put straight into the cache through an
        // instance initializer.
        for (int i = 1; i <= 20; i++) rows.put(new JSONObject().put("patente", "P" + i).put("modelo", "").put("marcaMovil", ""));
        GAdapterFilter many = new GAdapterFilter(act, R.layout.list_row_title, report, url, true) {{ dataCache = rows; }};
        // Only P20, the last of the twenty rows, contains "p20", so the cached search reaches past
        // the first rows.
        assertEquals(1, filter(many, "p20"));
    }

    @Test
    public void autoCompletePlusSuggestsFromTheServerAndKeepsThePick() throws Exception {
        BaseActivity act = loggedInHostScreen();
        AutoCompletePlus plus = add((ViewGroup) act.findViewById(R.id.center_content), new AutoCompletePlus(act), View.NO_ID);
        GReport report = new GReport(act);
        report.new GField(R.id.textViewItem, "patente");
        report.setTitle("patente");
        // The adapter builds each query's request through getRequest; here it is a POST with the
        // typed text as the filter parameter.
        plus.setAdapter(new AutoCompleteAdapter(act, R.layout.list_row_title, report) {
            @Override
            protected Request getRequest(String text) {
                Request req = new Post("/conductores/vehiculosDisponibles");
                req.addParam("filter", text);
                return req;
            }
        });
        DelayAutoComplete field = (DelayAutoComplete) plus.findViewById(R.id.autocomplete_text);
        field.requestFocus();
        // The two typed letters "Ki" bring a single suggestion from the server.
        field.setText("Ki");
        assertTrue(until(field::isPopupShowing));
        assertEquals(1, field.getAdapter().getCount());
        field.setListSelection(0);
        // Completing writes the report's title field, patente, into the text box and keeps the
        // whole row as the selection.
        field.performCompletion();
        assertEquals("KLMN-67", text(field));
        assertEquals("Carnival", plus.getSelected().getString("modelo"));
        // Clearing drops the selection and empties the field.
        plus.findViewById(R.id.autocomplete_clear).performClick();
        assertNull(plus.getSelected());
        assertEquals("", text(field));
    }

    /** A tab as the accordions read it: the title at 0, the panel (closed, as a layout would have it) at 1. */
    static LinearLayout tab(Activity act, int id) {
        // tab(act, 1) gives title id 1 and panel id 101; the accordion tests look panels up by
        // this +100 rule.
        LinearLayout tab = new LinearLayout(act);
        add(tab, new TextView(act), id);
        add(tab, new LinearLayout(act), id + 100).setVisibility(View.GONE);
        return tab;
    }

    /** The inflater's part: the tabs are added as children, then onFinishInflate. */
    public static class Acc extends Accordian {
        public Acc(Activity act, View... tabs) {
            super(act);
            for (View t : tabs) addView(t);
            onFinishInflate();
        }
    }

    /**
     * Takes the same steps as Acc, for the other accordion.
     */
    public static class CtrAcc extends CtrAccordian {
        public CtrAcc(Activity act, View... tabs) {
            super(act);
            for (View t : tabs) addView(t);
            onFinishInflate();
        }
    }

    @Test
    public void accordionsOpenTheTappedPanelAndCloseTheOthers() throws Exception {
        BaseActivity act = hostScreen();
        ViewGroup center = (ViewGroup) act.findViewById(R.id.center_content);
        // The first child is a plain layout with no title or panel; the first real tab is still
        // the one opened at the start.
        center.addView(new Acc(act, new LinearLayout(act), tab(act, 1), tab(act, 2)));
        assertTrue(act.findViewById(1).isSelected());
        assertEquals(View.VISIBLE, act.findViewById(101).getVisibility());
        // A tap on title 2 closes panel 101, opens panel 102 and moves the selection.
        act.findViewById(2).performClick();
        assertTrue(until(() -> act.findViewById(101).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, act.findViewById(102).getVisibility());
        assertTrue(act.findViewById(2).isSelected() && !act.findViewById(1).isSelected());

        center.removeAllViews();
        // A child with a title but no panel, placed between two full tabs.
        LinearLayout titleOnly = new LinearLayout(act);
        add(titleOnly, new TextView(act), 5);
        center.addView(new CtrAcc(act, tab(act, 3), titleOnly, tab(act, 4)));
        // CtrAccordian also opens the first tab's panel at the start.
        assertEquals(View.VISIBLE, act.findViewById(103).getVisibility());
        // Tapping tab 4, past the title-only child, still closes panel 103 and opens panel 104.
        act.findViewById(4).performClick();
        assertTrue(until(() -> act.findViewById(103).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, act.findViewById(104).getVisibility());
    }

    @Test
    public void buttonsReadTheirTextIconAndFont() throws Exception {
        BaseActivity act = hostScreen();
        // The attributes are built by hand in place of a layout: a text and an icon reference.
        BottonLayout button = new BottonLayout(act, Robolectric.buildAttributeSet().addAttribute(R.attr.btn_text, "Llamar")
            .addAttribute(R.attr.btn_icon, "@drawable/ic_phone_black_24dp").build());
        assertEquals("Llamar", text(button.findViewById(R.id.btnText)));
        // The icon comes from the drawable named in btn_icon.
        assertEquals(R.drawable.ic_phone_black_24dp, shadowOf(((ImageView) button.findViewById(R.id.btnIcon)).getDrawable()).getCreatedFromResId());

        ButtonIcon icon = new ButtonIcon(act, Robolectric.buildAttributeSet().addAttribute(R.attr.iconCode, "\u260E")
            .addAttribute(android.R.attr.text, "Central").build());
        // The icon code and the text are joined with two spaces.
        assertEquals("\u260E  Central", text(icon));
        // The typeface equals the one FontManager loads for the fontawesome file under fonts/.
        assertEquals(FontManager.getInstance(act).loadFont("fonts/" + act.getString(R.string.fontawesome)), icon.getTypeface());
    }

    @Test
    public void swipeRefreshGivesThePullToAScrolledChild() throws Exception {
        BaseActivity act = hostScreen();
        MultiSwipeRefreshLayout swipe = (MultiSwipeRefreshLayout) act.findViewById(R.id.swipeRefreshLayout);
        // A scroll view far taller than the screen, placed inside the swipe layout's content.
        ScrollView scroll = add((ViewGroup) act.findViewById(R.id.center_content), new ScrollView(act), View.NO_ID);
        add(scroll, new View(act), View.NO_ID).setMinimumHeight(5000);
        // Registers the scroll view with the swipe layout, which then asks it whether it can still
        // scroll up.
        act.scrollInsideSwipe(scroll);
        assertTrue(until(() -> scroll.getHeight() > 0));
        // At the top the child can't scroll up, so a pull would refresh.
        assertFalse(swipe.canChildScrollUp());
        scroll.scrollTo(0, 800);
        // Scrolled down by 800 px, the child can scroll up, so the layout leaves the pull to it.
        assertTrue(swipe.canChildScrollUp());
    }

    @Test
    public void formFieldsShowLoadedValuesCheckThemAndGiveThemBack() throws Exception {
        BaseActivity act = hostScreen();
        LinearLayout root = add((ViewGroup) act.findViewById(R.id.center_content), new LinearLayout(act), View.NO_ID);
        // Plain ids from 1 to 18 serve here since these views are made in code; each view is
        // matched to a form field below by the same id.
        EditText mail = add(root, new EditText(act), 1);
        mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Switch active = add(root, new Switch(act), 2);
        add(root, new CheckBox(act), 3);
        Spinner pay = add(root, new Spinner(act), 4), seats = add(root, new Spinner(act), 5);
        RadioGroup kind = add(root, new RadioGroup(act), 6);
        add(kind, new RadioButton(act), 61);
        add(kind, new RadioButton(act), 62);
        TextView date = add(root, new TextView(act), 7);
        add(root, new Button(act), 8);
        TextView time = add(root, new TextView(act), 9);
        add(root, new Button(act), 10);
        // Ids 11 to 14 differ only in input type: decimal number, plain text, capitalised words
        // and email subject.
        add(root, new EditText(act), 11).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        add(root, new EditText(act), 12);
        add(root, new EditText(act), 13).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        add(root, new EditText(act), 14).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        add(root, new AutoCompleteTextView(act), 15);
        RadioGroup seat = add(root, new RadioGroup(act), 16);
        add(root, new Spinner(act), 17);
        EditText card = add(root, new EditText(act), 18);

        GForm form = new GForm(act, root);
        form.new GEditText(1, "email");
        form.new GSwitch(2, "activo");
        form.new GCheckBox(3, "acepta");
        GForm.GSpinner payField = form.new GSpinner(4, "tipoPago");
        payField.initData("nombre", "id");
        // org.json's parser accepts the unquoted keys and single quotes.
        payField.addDataJson(new JSONArray("[{id: 49, nombre: 'Efectivo'}, {id: 70, nombre: 'Tarjeta'}]"));
        payField.addHint("Forma de pago");
        // Seats from 1 to 4 become the spinner's entries.
        form.new GSpinnerNumeric(5, "pasajeros", 1, 4);
        GForm.GRadioGrupo kindField = form.new GRadioGrupo(6, "caracter");
        // Button 61 stands for "31" and button 62 for "34", so caracter '34' checks button 62.
        kindField.add(61, "31");
        kindField.add(62, "34");
        // The date shows in text view 7 and is picked through button 8; the time works the same
        // way with 9 and 10.
        form.new GDate(7, "fecha", 8);
        form.new GTime(9, "hora", 10);
        form.new GEditText(11, "tarifa");
        // Neither required nor saved, so getValues gives "" for it whatever it holds.
        form.new GEditText(12, "nota").notRequire().setSaveValue(false);
        form.new GEditText(13, "nombre");
        form.new GEditText(14, "asunto");
        form.new GAutoComplete(15, "destino", "nombre").notRequire();
        // The radio group is filled from JSON: asiento is each option's value and lugar its label.
        form.new GRadioGrupoJson(seat, "asiento", "lugar").addData(new JSONArray("[{asiento: '1', lugar: 'Adelante'}]"));
        GForm.GSpinnerSimple cardType = form.new GSpinnerSimple(17, "tipoTarjeta");
        cardType.addData(new String[]{"0"});
        cardType.setSelectPos(0);
        // The card field is checked against the card type chosen in spinner 17.
        form.new GEditText(18, "tarjeta").addValider(form.new ValiderCard(cardType));

        JSONObject data = new JSONObject("{email: 'ana@example.com', activo: '1', acepta: '0', tipoPago: '70', pasajeros: '3',"
            + " caracter: '34', fecha: '2024-05-17', hora: '08:30:00', tarifa: '12.5', nombre: 'Ana María', asunto: 'Viaje al aeropuerto',"
            + " asiento: '1', tipoTarjeta: '0', tarjeta: '4111111111111111'}");
        // setValues places each value by key: tipoPago '70' selects "Tarjeta", pasajeros '3'
        // selects "3" and fecha '2024-05-17' shows as 17/05/2024.
        form.setValues(data);
        assertTrue(active.isChecked());
        assertEquals("Tarjeta", pay.getSelectedItem());
        assertEquals("3", seats.getSelectedItem());
        assertEquals(62, kind.getCheckedRadioButtonId());
        assertEquals("17/05/2024 08:30:00", text(date) + " " + text(time));
        assertTrue(form.isValid());
        // Loaded values do not count as an edit.
        assertFalse(form.isEdited());
        JSONObject values = form.getValues();
        // getValues gives back each loaded value unchanged, as a string.
        for (Iterator<String> k = data.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(key, data.getString(key), values.getString(key));
        }
        assertEquals("", values.getString("nota"));
        assertEquals("", values.getString("destino"));
        // The field that is not saved still goes out as "" when the form is merged into a request;
        // the Post's string form is JSON whose parameters entry holds another JSON string.
        assertEquals("", new JSONObject(new JSONObject(form.mergeValues(new Post("x")).toString()).getString("parameters")).getString("nota"));

        act.findViewById(8).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 11 is December: the field shows 24/12/2024 and the
        // value is 2024-12-24.
        picker.updateDate(2024, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> text(date).equals("24/12/2024")));
        assertEquals("2024-12-24", form.getValues().getString("fecha"));
        // A picked date counts as an edit.
        assertTrue(form.isEdited());

        // An address with nothing after the @, and below it a card number one digit off from the
        // loaded one.
        mail.setText("ana@");
        payField.setSelectPos(2);
        kind.clearCheck();
        seat.clearCheck();
        card.setText("4111111111111112");
        // isValid sets each failing field's error and collects the messages.
        assertFalse(form.isValid());
        assertEquals(act.getString(R.string.mailInvalid), mail.getError().toString());
        assertEquals(act.getString(R.string.formError), card.getError().toString());
        // The joined error lists the messages in this order, each followed by a newline.
        assertEquals(act.getString(R.string.mailInvalid) + "\n" + act.getString(R.string.fieldEmpty) + "\n" + act.getString(R.string.formError) + "\n", form.getError());
        // Cleared radio groups give "" instead of their last value.
        assertEquals(asList("", ""), asList(form.getValues().getString("caracter"), form.getValues().getString("asiento")));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void reportFieldsFillARowAndItsRecycledView() throws Exception {
        BaseActivity act = hostScreen();
        LinearLayout row = new LinearLayout(act);
        // the report keeps each field's view as a tag under the field's id, so these are resource ids
        int[] id = {R.id.dialog_title, R.id.dialog_sub_title, R.id.dialog_content_text, R.id.textViewItem, R.id.viewPagerCountDots, R.id.btnAccept};
        for (int i = 0; i < 4; i++) add(row, new TextView(act), id[i]);
        LinearLayout stars = add(row, new LinearLayout(act), id[4]);
        View call = add(row, new Button(act), id[5]);
        GReport report = new GReport(act);
        report.new GField(id[0], "nombres");
        report.new GField(id[1], "nota");
        report.new GFieldTextFormat(id[2], "tarifa", "$ %s");
        report.new GFieldTextHtml(id[3], "obs");
        // The rating dots are drawn from the two given drawables, one for selected and one for not
        // selected.
        report.new GFieldStart(id[4], "rating").setItems(R.drawable.selecteditem_dot, R.drawable.selecteditem_dot_non);
        int[] calls = {0};
        // The click field wires the button to the listener.
        report.new GFieldClick(id[5], v -> calls[0]++);

        // false marks a new row; the null nota is left out of the texts, tarifa is formatted
        // through "$ %s" and the HTML tags are dropped.
        report.setValues(row, new JSONObject("{nombres: 'Ana', nota: null, tarifa: 18000, obs: '<b>Vuelo</b> 08:30', rating: 4.6}"), false);
        assertEquals(asList("Ana", "$ 18000", "Vuelo 08:30"), AppHost.texts(row));
        // Five dots; for 4.6 the last selected dot is at index 3.
        assertEquals(5, stars.getChildCount());
        assertEquals(3, selectedDot(stars));
        LinearLayout starText = new LinearLayout(act);
        // GStartText draws the rating as text stars in the fontawesome font; star 3 is the one
        // checked.
        new GReport(act).new GStartText(View.NO_ID, "rating", R.string.fontawesome).setData(starText, new JSONObject("{rating: 4.6}"));
        TextView star = (TextView) starText.getChildAt(3);
        // The star takes the medium text size and the accent colour.
        assertEquals(act.getResources().getDimension(R.dimen.text_size_medium), star.getTextSize(), 0);
        assertEquals(act.getColor(R.color.accent), star.getCurrentTextColor());
        call.performClick();
        assertEquals(1, calls[0]);

        // true marks a recycled row: every value is written again, nota included this time, and
        // rating 1 leaves dot 0 as the last selected.
        report.setValues(row, new JSONObject("{nombres: 'Pedro', nota: 'Frecuente', tarifa: 3900, obs: 'Sin equipaje', rating: 1}"), true);
        assertEquals(asList("Pedro", "Frecuente", "$ 3900", "Sin equipaje"), AppHost.texts(row));
        assertEquals(0, selectedDot(stars));
    }

    @Test
    public void requestsSendTheirQueryKeepCachedAnswersApartAndLogNoKeys() throws Exception {
        loggedInHostScreen();
        // External requests go to the map API instead of the app's server.
        Get place = new Get(GMapFragment.API_MAP + "/geocode/json");
        place.setExternal(true);
        place.addParam("address", "Mall Paseo");
        assertTrue(place.execute());
        assertEquals("Mall Paseo Costanera", place.getResult().getJSONArray("results").getJSONObject(0).getString("name"));
        Get corner = new Get(GMapFragment.API_MAP + "/geocode/json");
        corner.setExternal(true);
        corner.addParam("address", "Mall Paseo & Costanera"); // one value, which no place holds whole
        // ZERO_RESULTS shows that the ampersand was sent inside the value instead of splitting the
        // parameter.
        assertTrue(corner.execute());
        assertEquals("ZERO_RESULTS", corner.getResult().getString("status"));

        String url = "/conductores/vehiculosDisponibles";
        // With CACHE_SAVE on, answers are stored; once CACHE_LOAD is on, later requests may be
        // answered from the store.
        AppState.CACHE_SAVE = true;
        Post grey = new Post(url);
        grey.addParam("filter", "gris");
        assertTrue(grey.execute());
        AppState.CACHE_LOAD = true;
        Post carnival = new Post(url);
        carnival.addParam("filter", "carn");
        assertTrue(carnival.execute());
        // The carnival request gets its own answer, not the one saved for gris, so cached answers
        // are kept apart by their parameters.
        assertEquals("KLMN-67", carnival.getResult().getJSONArray("data").getJSONObject(0).getString("patente"));
        Store store = Store.getInstance();
        // resetData empties the stored answer under the request's title.
        store.resetData(grey.getTitle());
        assertEquals("", store.getData(grey.getTitle()));

        // Cleared, so only this request's log lines are checked.
        AppMyLib.MessagesLog = "";
        assertFalse(new Post("/no/existe").execute());
        assertTrue(AppMyLib.MessagesLog.contains("404"));
        // The failure log names the status but holds neither the session token nor the API key.
        assertFalse(AppMyLib.MessagesLog.contains(SharedPref.getAuthToken()) || AppMyLib.MessagesLog.contains(AppState.API_KEY));
    }

    public static class ResultFrg extends Fragment {
        /**
         * Stays -1 until a result reaches the fragment.
         */
        int request = -1;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            request = requestCode;
        }
    }

    @Test
    public void hostScreenPassesOnPermissionAnswersAndResultsAndListensOnceAfterARefresh() throws Exception {
        BaseActivity act = hostScreen();
        Object[] granted = {null};
        // Not yet granted: checkPermission returns false and asks the platform, and the callback
        // waits for the answer.
        assertFalse(act.checkPermission(Manifest.permission.CAMERA, r -> granted[0] = r));
        // The answer is delivered under the request code the screen used, and the denial reaches
        // the callback as false.
        act.onRequestPermissionsResult(shadowOf(act).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, granted[0]);

        ResultFrg frg = new ResultFrg();
        act.getSupportFragmentManager().beginTransaction().add(frg, "result").commitNow();
        // Started from the fragment, the request passes through the screen; the result must come
        // back to the fragment with code 7.
        frg.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 7);
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(7, frg.request);

        // These private fields are read by reflection: the swipe layout's listener, the screen's
        // notification receiver and the broadcast manager's map of receivers.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"), receiver = BaseActivity.class.getDeclaredField("mBroadcastReceiverNotification"),
            receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        for (Field f : asList(listener, receiver, receivers)) f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(act.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // After a refresh the receiver is registered exactly once.
        assertEquals(1, ((Map<Object, List<?>>) receivers.get(LocalBroadcastManager.getInstance(act))).get(receiver.get(act)).size());
    }

    @Test
    public void recycledDrawerRowsShowTheirNewContent() throws Exception {
        BaseActivity act = hostScreen();
        RecyclerView list = add((ViewGroup) act.findViewById(R.id.center_content), new RecyclerView(act), View.NO_ID);
        list.setLayoutManager(new LinearLayoutManager(act));
        RecyclerViewAdapter<DrawerEntity> adapter = new RecyclerViewAdapter<>(act, R.layout.item_drawer, DrawerViewHolder.class);
        adapter.add(new DrawerEntity("", 0, 1, 0));
        adapter.add(new DrawerEntity("Buz\u00f3n", R.drawable.ic_mail_black_24dp, 2, 3));
        // One holder is bound twice, as happens to a recycled row.
        RecyclerViewCustom row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0); // a divider with no count
        adapter.onBindViewHolder(row, 1);
        ViewGroup item = (ViewGroup) row.itemView;
        // After the second bind the row has three children, with its text, icon and count box all
        // visible, none left hidden from the divider.
        assertEquals(3, item.getChildCount());
        assertTrue(item.findViewById(R.id.textViewItem).getVisibility() == View.VISIBLE && item.findViewById(R.id.imgIcon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ((View) item.findViewById(R.id.textViewCant).getParent()).getVisibility());

        list.setAdapter(adapter);
        adapter.addAll(new ArrayList<>(asList(new DrawerEntity("Perfil", R.drawable.ic_mail_black_24dp, 3, 0))));
        // The two rows plus the one just added.
        assertTrue(until(() -> list.getChildCount() == 3));
        adapter.clear();
        // Clearing leaves the list empty.
        assertTrue(until(() -> list.getChildCount() == 0));
    }

    @Test
    public void locationServiceListensOnceAndStopsWhenDestroyed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two start commands, with start ids 1 and 2.
        ServiceController<LocationMonitoringService> service = Robolectric.buildService(LocationMonitoringService.class).create().startCommand(0, 1).startCommand(0, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // One listener after two starts.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        service.destroy();
        // Destroying the service removes its listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
