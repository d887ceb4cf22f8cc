/*
 * Robolectric tests for the profile form, the picture upload, the hidden TestConfig screen, the
 * response cache and error reporting, all run against the host's test server. Most tests go from
 * launch through Login to Perfil as the second driver. They check what the screen shows (toasts,
 * field errors) and also what the server kept, read back with the app's own Get request. Several
 * tests change static AppState flags and the shadowed network, and some set them back before
 * ending. Intents started by the app are read from the shadowed application in the order they were
 * started.
 */
package cl.garrotro.conductor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.TestConfig;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: profile and picture, TestConfig, the response cache and error reports. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest extends HostedApp {

    Login launch() throws Exception {
        // Starts the app through the host and waits up to 10000 ms for Login to be in front.
        host.launch();
        return host.runUntilFront(Login.class, 10000);
    }

    /** From the launcher: logs in as driver 2 and opens Perfil from the drawer. */
    Perfil openPerfil() throws Exception {
        Login login = launch();
        type(login, R.id.etEmailLogin, "22.222.222-2");
        type(login, R.id.etContrasena, "clave222");
        login.findViewById(R.id.btnLogin).performClick();
        final HomeConductor home = host.runUntilFront(HomeConductor.class, 10000);
        // Waits for the header text that loads after login, which shows the user data has arrived.
        host.runUntil(() -> AppHost.texts(home.findViewById(R.id.navHeaderView)).toString().contains("Mar"), 5000);
        RecyclerView menu = home.findViewById(R.id.menu_primary);
        // A manual measure and layout pass makes the menu create its rows, so getChildAt(3), the
        // profile item, exists.
        menu.measure(0, 0);
        menu.layout(0, 0, 500, 2000);
        menu.getChildAt(3).performClick();
        return host.runUntilFront(Perfil.class, 5000);
    }

    static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        // Gives null when the field shows no error, so tests can compare it directly with the
        // expected string.
        return e == null ? null : e.toString();
    }

    /** Clicks and runs until a new toast shows; gives its text. */
    String clickForToast(Activity a, int id) throws Exception {
        // The reset keeps a toast from an earlier step from being taken as this click's result; if
        // no toast shows within 5000 ms, the result is null.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Perfil's save with both password fields (required) and the given phone. */
    String save(Perfil p, String fono) throws Exception {
        type(p, R.id.etTelefono, fono);
        type(p, R.id.etContrasena, "clave222");
        type(p, R.id.etConfirmarContrasena, "clave222");
        return clickForToast(p, R.id.btnRegistrar);
    }

    /** The profile the server keeps, through the app's own request. */
    static JSONObject serverProfile() throws Exception {
        Get get = new Get("/conductores/perfil");
        // execute returns whether the request succeeded; the profile sits under the data key of
        // the result.
        assertTrue(get.execute());
        return get.getResult().getJSONObject("data");
    }

    @Test
    public void profileSaveIsKeptByServerAndUser() throws Exception {
        Perfil p = openPerfil();
        assertEquals("María José", text(p, R.id.etNombre));
        type(p, R.id.etDireccion, "Urmeneta 300, Puerto Montt");
        assertEquals("Perfil actualizado", save(p, "912345678"));
        // Read from the server rather than the screen, so the check covers what was actually sent.
        JSONObject kept = serverProfile();
        assertEquals("912345678", kept.getString("fono"));
        assertEquals("Urmeneta 300, Puerto Montt", kept.getString("direccion"));
        // The app's in-memory user is updated as well.
        assertEquals("912345678", AppGarrotro.getUser_2().getPhoneNumber());
    }

    /**
     * The validators Perfil and Registrar use: required, email, phone length 9 to 15 inclusive.
     * The e-mails with '#' pass the server's check, so reaching it would have stored them.
     */
    @Test
    public void invalidFormsShowFormErrorAndSendNothing() throws Exception {
        Perfil p = openPerfil();
        String formError = p.getString(R.string.formError);
        // Eight digits is one below the minimum of 9.
        assertEquals(formError, save(p, "12345678"));
        assertEquals(p.getString(R.string.noLength), error(p, R.id.etTelefono));
        // Sixteen digits is one above the maximum of 15.
        assertEquals(formError, save(p, "1234567890123456"));
        type(p, R.id.etEmail, "maria#perez@example.com");
        // The phone is valid here, so only the e-mail check fails.
        assertEquals(formError, save(p, "123456789"));
        assertEquals(p.getString(R.string.mailInvalid), error(p, R.id.etEmail));
        // The server still holds the previous e-mail, which shows the invalid form sent nothing.
        assertEquals("maria.perez@example.com", serverProfile().getString("email"));
        type(p, R.id.etEmail, "maria.perez@example.com");
        type(p, R.id.etNombre, "");
        assertEquals(formError, save(p, "123456789"));
        assertEquals(p.getString(R.string.fieldEmpty), error(p, R.id.etNombre));
        type(p, R.id.etNombre, "María José");
        // Fifteen digits is the inclusive upper bound, so the save goes through.
        assertEquals("Perfil actualizado", save(p, "123456789012345"));
        assertEquals("123456789012345", serverProfile().getString("fono"));

        Registrar r = (Registrar) host.start(new Intent(app, Registrar.class));
        signUp(r, "pablo#1@example.com", "912345678");
        // Allows time for any request to reach the server before its received lines are checked.
        host.runUntil(() -> false, 1000);
        assertEquals(r.getString(R.string.mailInvalid), error(r, R.id.etEmail));
        // serverLines holds what the test server received; the rejected address must not appear in
        // it.
        assertFalse(AppHost.serverLines.toString().contains("pablo#1@example.com"));
    }

    /** Taps the picture and takes the given item of the choice: 0 the camera, 1 the gallery. */
    Perfil choosePicture(int item) throws Exception {
        Perfil p = openPerfil();
        // Granted beforehand so the camera item does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        p.findViewById(R.id.img_upload).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // item serves both as the list position and as the row id.
        choose.getListView().performItemClick(null, item, item);
        return p;
    }

    static byte[] avatar() throws Exception {
        // Fetches the server's sample avatar to use as picture bytes.
        try (InputStream in = new URL(AppState.API_URL + "imagenes/avatar.png").openStream()) {
            return in.readAllBytes();
        }
    }

    /** uCrop is started for the result; the test plays it. The cropped picture is shown and uploaded. */
    void cropAndUpload(Perfil p, byte[] cropped) throws Exception {
        // Kept so the new upload's URL can be told apart from the old one.
        final String before = serverProfile().getString("rutaImagen");
        IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Also takes the crop start off the application's list, so later reads of that list see
        // only newer intents.
        shadowOf(app).getNextStartedActivity();
        Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Plays uCrop: writes the cropped bytes to the output URI the app chose, then returns
        // RESULT_OK with that same URI.
        try (OutputStream o = new FileOutputStream(out.getPath())) {
            o.write(cropped);
        }
        shadowOf(p).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        assertNotNull(((ImageView) p.findViewById(R.id.img_upload)).getDrawable());
        // A one-element array lets the lambda store the last URL it read.
        final String[] url = {""};
        host.runUntil(() -> {
            try {
                url[0] = serverProfile().getString("rutaImagen");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Done once the path names perfil_2 and differs from the earlier one, meaning a new
            // upload has been stored.
            return url[0].contains("perfil_2") && !url[0].equals(before);
        }, 5000);
        try (InputStream in = new URL(url[0]).openStream()) {
            // The served file must be byte for byte the bytes the crop returned.
            assertArrayEquals(cropped, in.readAllBytes());
        }
    }

    @Test
    public void pictureFromCameraIsCroppedAndUploaded() throws Exception {
        Perfil p = choosePicture(0);
        byte[] picture = avatar();
        // The host plays the camera: it writes the picture where the app asked.
        host.takePicture(p, picture);
        cropAndUpload(p, picture);
    }

    @Test
    public void pictureFromGalleryIsCroppedAndUploaded() throws Exception {
        Perfil p = choosePicture(1);
        IntentForResult gallery = shadowOf(p).getNextStartedActivityForResult();
        // The gallery is reached through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The gallery hands back a picture file.
        byte[] picture = avatar();
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), picture);
        shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropAndUpload(p, picture);
    }

    TestConfig openTestConfig() throws Exception {
        // A long click on click_config on the Login screen opens TestConfig.
        launch().findViewById(R.id.click_config).performLongClick();
        return host.runUntilFront(TestConfig.class, 3000);
    }

    @Test
    public void testConfigSetsServerProxyAndFlags() throws Exception {
        TestConfig tc = openTestConfig();
        // A short pause so TestConfig applies its initial selection.
        host.runUntil(() -> false, 200);
        // The test server's URL is not in the list, so the first entry, the local server, is taken.
        assertEquals(tc.getResources().getStringArray(R.array.test_list_server_value)[0], AppState.API_URL);
        assertFalse(tc.findViewById(R.id.et_server).isShown());
        // Remember the four flags; each checkbox click must flip exactly its own flag.
        boolean load = AppState.CACHE_LOAD, save = AppState.CACHE_SAVE, report = AppState.REPORT_ERROR, position = AppState.LOCATION_TEST;
        for (int id : new int[]{R.id.ch_cache_load, R.id.ch_cache_save, R.id.ch_crash, R.id.ch_test_position}) {
            tc.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList(!load, !save, !report, !position),
                Arrays.asList(AppState.CACHE_LOAD, AppState.CACHE_SAVE, AppState.REPORT_ERROR, AppState.LOCATION_TEST));
        ((Spinner) tc.findViewById(R.id.sp_proxy)).setSelection(2);
        ((Spinner) tc.findViewById(R.id.sp_server)).setSelection(1);
        // Lets the spinner selections reach their listeners; choosing server item 1 shows the
        // free-text server field checked below.
        host.runUntil(() -> false, 200);
        assertEquals(2, AppState.USE_PROXY);
        AppState.USE_PROXY = 0; // no request of this JVM goes through proxy 2's settings
        assertTrue(tc.findViewById(R.id.et_server).isShown());
        String typed = "http://localhost:" + AppHost.port + "/";
        type(tc, R.id.et_server, typed);
        // Finishing TestConfig applies the typed server and returns to Login.
        tc.finish();
        assertNotNull(host.runUntilFront(Login.class, 3000));
        assertEquals(typed, AppState.API_URL);
    }

    @Test
    public void testConfigExportsImportsAndMailsTheLog() throws Exception {
        // Mounted external storage and both storage permissions let the export write its copy into
        // the library's root folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Login login = launch();
        type(login, R.id.etEmailLogin, "22.222.222-2");
        type(login, R.id.etContrasena, "mala");
        // The failed login puts its message in the log, which the mailed report must then contain.
        assertEquals("RUT o contraseña incorrectos", clickForToast(login, R.id.btnLogin));
        login.findViewById(R.id.click_config).performLongClick();
        TestConfig tc = host.runUntilFront(TestConfig.class, 3000);

        tc.findViewById(R.id.btn_exportar_log).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(AppState.REPORT_MAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("RUT o contraseña incorrectos"));

        String exported = clickForToast(tc, R.id.btn_exportar);
        String prefix = "Ha exportado correctamente la BD en ";
        assertTrue(exported, exported.startsWith(prefix));
        // The copy's path is the rest of the toast text.
        File copy = new File(exported.substring(prefix.length()));
        assertEquals(AppMyLib.getRootFile(), copy.getParentFile());
        File db = app.getDatabasePath(AppGarrotro.getAppName() + ".db");
        byte[] bytes = Files.readAllBytes(copy.toPath());
        // The header shows a SQLite database was written; the next assertion compares it byte for
        // byte with the app's own database.
        assertEquals("SQLite format 3", new String(bytes, 0, 15, "US-ASCII"));
        assertArrayEquals(Files.readAllBytes(db.toPath()), bytes);

        // a file, then a picker's document: a content URI with no file path; after the imports the cache works
        Uri doc = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // Reading the content URI returns the exported copy's bytes, as a picker's document would.
        shadowOf(app.getContentResolver()).registerInputStream(doc, new FileInputStream(copy));
        for (Uri picked : Arrays.asList(Uri.fromFile(copy), doc)) {
            tc.findViewById(R.id.btn_importar).performClick();
            IntentForResult pick = shadowOf(tc).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            ShadowToast.reset();
            shadowOf(tc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals("Ha importado correctamente la BD", ShadowToast.getTextOfLatestToast());
        }
        // After both imports the store still writes and reads back.
        Store.getInstance().update("clave", "{}");
        assertEquals("{}", Store.getInstance().getData("clave"));
    }

    /** CACHE_SAVE keeps a 200 answer; CACHE_LOAD answers from it offline; uncached offline is "no connection". */
    @Test
    public void responseCacheBranches() throws Exception {
        Perfil p = openPerfil();
        String noConnect = p.getString(R.string.noConnect);
        // With CACHE_SAVE on, a successful answer to this exact request and its params is kept.
        AppState.CACHE_SAVE = true;
        assertEquals("Perfil actualizado", save(p, "+56900000001"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the app treat itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // CACHE_LOAD is still off, so the kept answer is not read and the save fails.
        assertEquals(noConnect, save(p, "+56900000002"));
        // The kept answer is keyed by the request and its params: other params find none.
        AppState.CACHE_LOAD = true;
        assertEquals(noConnect, save(p, "+56900000003"));
        // Same params as the kept answer, so it is served from the cache and the user is updated
        // from it.
        assertEquals("Perfil actualizado", save(p, "+56900000001"));
        assertEquals("+56900000001", AppGarrotro.getUser_2().getPhoneNumber());
        p.finish();
        HomeConductor home = host.runUntilFront(HomeConductor.class, 3000);
        // The profile's GET was never kept.
        assertEquals(noConnect, clickForToast(home, R.id.update_postion));
        // Restore the network and turn cache loading off before asking the server directly.
        shadowOf(cm).setActiveNetworkInfo(network);
        AppState.CACHE_LOAD = false;
        assertEquals("+56900000001", serverProfile().getString("fono")); // the network never saw the others
    }

    static String log() throws Exception {
        // Reads the whole log file from the library's root folder as UTF-8.
        return new String(Files.readAllBytes(new File(AppMyLib.getRootFile(), "logs.txt").toPath()), "UTF-8");
    }

    @Test
    public void handlerExceptionIsLoggedAndMailed() throws Exception {
        launch();
        AppState.REPORT_ERROR = true;
        // onSuccess throws, with the server's update value in the message, so the failure happens
        // inside the result handler.
        new GAsyncTask() {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                throw new IllegalStateException("handler fault " + result.getJSONObject("data").getString("update"));
            }
        }.executeQueue(new es.garnelor.mylibrary.request.Post("/central/should_update?app=conductor&version=138&so=android"));
        // Idled here rather than in host.runUntil, which takes the started mail intent off the list.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(AppState.REPORT_MAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The message carries the value read from the server's answer.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: handler fault 1"));
        assertTrue(log().contains("IllegalStateException: handler fault 1"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndMailedOnlyWhenReportOn() throws Exception {
        launch();
        AppState.REPORT_ERROR = true;
        // An exception that nothing catches on a plain thread goes to the uncaught-exception
        // handler.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker fault");
        });
        worker.start();
        // join returns only after the dying thread has run its handler, so the intent and the log
        // are already written.
        worker.join();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(AppState.REPORT_MAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: worker fault"));
        assertTrue(log().contains("IllegalStateException: worker fault"));
        // With reports off, a second fault must start no mail and add nothing to the log.
        AppState.REPORT_ERROR = false;
        worker = new Thread(() -> {
            throw new IllegalStateException("second fault");
        });
        worker.start();
        worker.join();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(log().contains("second fault"));
    }
}
