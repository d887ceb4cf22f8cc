/*
 * Drives the app's access screens under Robolectric against the stub server. Each test reaches a
 * screen through the host helpers, types and clicks as a user would, and lets runUntil move the
 * looper until the expected state shows up, because requests finish asynchronously. The checks
 * look at what the user sees (dialogs, toasts, the activity in front), what SharedPref kept, and
 * how the server answers direct api calls. The helpers chain: toLogin launches and waits for
 * Login, logIn types fixed credentials and waits for HomeConductor, and toHomeLoaded also waits
 * for the filled drawer and the joined topic.
 */
package cl.garrotro.conductor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.TestConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: start, version check, login, password recovery and reset, sign-up, logout, 401, TestConfig. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest extends HostedApp {

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog was shown or the latest one is no longer showing,
        // so contains checks fail instead of throwing. Otherwise it joins every visible text in
        // the dialog with "|".
        return d != null && d.isShowing() ? String.join("|", AppHost.texts(d.getWindow().getDecorView())) : "";
    }

    /** The code in the last MAIL line for this address. */
    String mailCode(String email) throws Exception {
        // A one-element array lets the lambda store the result, because lambdas can only capture
        // effectively final locals.
        final String[] code = {null};
        host.runUntil(() -> {
            // The reader thread keeps adding to serverLines, so the loop holds the list's own lock
            // to avoid a ConcurrentModificationException while iterating.
            synchronized (AppHost.serverLines) {
                // Scans every line so that the last match wins; the code is the third
                // space-separated field. If nothing matches within 5000 ms, the method returns
                // null.
                for (String l : AppHost.serverLines) if (l.startsWith("MAIL " + email + " ")) code[0] = l.split(" ")[2];
            }
            return code[0] != null;
        }, 5000);
        return code[0];
    }

    Login toLogin() throws Exception {
        host.launch();
        Login login = host.runUntilFront(Login.class, 10000);
        assertNotNull(login);
        return login;
    }

    HomeConductor toHome() throws Exception {
        return logIn(toLogin());
    }

    HomeConductor logIn(Login login) throws Exception {
        type(login, R.id.etEmailLogin, "11.111.111-1");
        type(login, R.id.etContrasena, "TEST_PASSWORD");
        login.findViewById(R.id.btnLogin).performClick();
        // Waiting for HomeConductor covers the login round trip; after 10 s without it the result
        // is null and the assert fails.
        HomeConductor home = host.runUntilFront(HomeConductor.class, 10000);
        assertNotNull(home);
        return home;
    }

    /** Home with the profile loaded: the drawer filled and, on shift, the "buzon" topic joined. */
    HomeConductor toHomeLoaded() throws Exception {
        HomeConductor home = toHome();
        // drawerItem stays null until the profile answer fills the menu, so this polls for the
        // logout entry.
        assertTrue(host.runUntil(() -> drawerItem(home, app.getString(R.string.logout)) != null, 8000));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("buzon"));
        return home;
    }

    @Test
    public void splashThenLoginThenHome() throws Exception {
        toHome();
        String token = SharedPref.getAuthToken();
        assertFalse(token.isEmpty());
        String fcm = FirebaseInstanceId.getInstance().getToken();
        // The push token reaches the server after login, so the profile is polled until it
        // contains that token.
        assertTrue(host.runUntil(() -> api("GET", "/conductores/perfil", null, token).contains(fcm), 5000));
    }

    @Test
    public void loginErrorsStayOnLogin() throws Exception {
        Login login = toLogin();
        type(login, R.id.etEmailLogin, "11.111.111-1");
        login.findViewById(R.id.btnLogin).performClick();
        // With only the RUT typed, the form check shows a dialog without sending anything, and no
        // user name is stored.
        assertTrue(dialogText().contains(app.getString(R.string.formEmpty)));
        assertEquals("", SharedPref.getUserName());
        // Dismissing it keeps later dialogText calls from seeing this dialog.
        ShadowDialog.getLatestDialog().dismiss();

        type(login, R.id.etContrasena, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password does reach the server: the answer is a toast, Login stays in front, and
        // no token is saved.
        assertTrue(host.runUntil(() -> "RUT o contrase\u00f1a incorrectos".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(host.front() == login && !login.isFinishing());
        assertEquals("", SharedPref.getAuthToken());

        login.onBackPressed();
        // Back on Login asks for confirmation in a dialog instead of finishing.
        assertTrue(dialogText().contains(app.getString(R.string.close_app)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void userNameTestIsNoAccount() throws Exception {
        Login login = toLogin();
        // The user name "test" gets the same rejection as any wrong pair, and no token is saved.
        type(login, R.id.etEmailLogin, "test");
        type(login, R.id.etContrasena, "cualquiera");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(host.runUntil(() -> "RUT o contrase\u00f1a incorrectos".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(host.front() == login && !login.isFinishing());
        assertEquals("", SharedPref.getAuthToken());
    }

    @Test
    public void storedCredentialsLogInOnResume() throws Exception {
        host.launch();
        // Set after the launch, while Splash is still running. Reaching Home with nothing typed
        // shows that the stored pair was used to log in.
        SharedPref.setUserName("11.111.111-1");
        SharedPref.setPassw("TEST_PASSWORD");
        assertNotNull(host.runUntilFront(HomeConductor.class, 15000));
        assertTrue(api("GET", "/conductores/perfil", null, SharedPref.getAuthToken()).contains("\"id\":1"));
    }

    void setVersion(int version) {
        // Changes the installed version that Robolectric reports. Both the int and the long fields
        // are set, so the check sees the same value whichever one it reads.
        android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = version;
        info.setLongVersionCode(version);
    }

    @Test
    public void updateRequiredOpensDownloadOptionalCancelGoesToLogin() throws Exception {
        // At this version the start check must show the required-update dialog. Accepting it must
        // open the store page and leave Splash in front.
        setVersion(90);
        host.launch();
        assertTrue(host.runUntil(() -> dialogText().contains(app.getString(R.string.t_update)), 8000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=cl.garrotro.conductor", view.getDataString());
        // A condition that is always false just runs the looper for 500 ms, giving the app time to
        // leave Splash if it were going to.
        host.runUntil(() -> false, 500);
        assertTrue(host.front() instanceof Splash);

        setVersion(120);
        // Restarts the launcher activity, now at a version where the update is optional;
        // cancelling the dialog must go on to Login.
        host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(host.runUntil(() -> dialogText().contains(app.getString(R.string.t_update_optional)), 8000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertNotNull(host.runUntilFront(Login.class, 5000));
    }

    @Test
    public void skippedVersionCheckGoesToLogin() throws Exception {
        // The flag is static and shared by every test, so finally restores it even when toLogin
        // fails.
        AppState.Ckeck_Version = false;
        try {
            toLogin();
        } finally {
            AppState.Ckeck_Version = true;
        }
    }

    @Test
    public void passwordRecoveryThenReset() throws Exception {
        Login login = toLogin();
        login.findViewById(R.id.btnPassRocorder).performClick();
        PasswordRecover recover = host.runUntilFront(PasswordRecover.class, 5000);
        // An empty address is rejected with a toast, and the screen stays.
        recover.findViewById(R.id.btnAccept).performClick();
        assertEquals(app.getString(R.string.mailInvalid), ShadowToast.getTextOfLatestToast());
        assertTrue(host.front() == recover);

        type(recover, R.id.etEmail, "maria.perez@example.com");
        recover.findViewById(R.id.btnAccept).performClick();
        PasswordReset reset = host.runUntilFront(PasswordReset.class, 5000);
        assertNotNull(reset);
        String code = mailCode("maria.perez@example.com");
        // Types a code that is sure to differ from the mailed one: "000000", or "111111" if the
        // mail happened to carry "000000".
        type(reset, R.id.etCodigo, "000000".equals(code) ? "111111" : "000000");
        type(reset, R.id.etContrasena, "nueva123");
        type(reset, R.id.etConfirmarContrasena, "nueva123");
        reset.findViewById(R.id.btnAccept).performClick();
        assertTrue(host.runUntil(() -> "C\u00f3digo de activaci\u00f3n incorrecto".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The right code with a mismatched confirmation must still be refused by the password
        // check.
        type(reset, R.id.etCodigo, code);
        type(reset, R.id.etConfirmarContrasena, "otra123");
        reset.findViewById(R.id.btnAccept).performClick();
        assertTrue(host.runUntil(() -> "Las contrase\u00f1as no coinciden".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(host.front() == reset);

        type(reset, R.id.etConfirmarContrasena, "nueva123");
        reset.findViewById(R.id.btnAccept).performClick();
        // A new Login instance, not the first one, must come to the front. The API login that
        // follows then proves the password behind the mailed address was changed.
        assertTrue(host.runUntil(() -> host.front() instanceof Login && host.front() != login, 5000));
        assertTrue(api("POST", "/conductores/login", "{\"rut\":\"22.222.222-2\",\"pass\":\"nueva123\"}", null).startsWith("200"));
    }

    @Test
    public void signUpThenSetPassword() throws Exception {
        Activity reg = host.start(new Intent(app, Registrar.class));
        // The first attempt must stop at the phone length check. The failed API login for the new
        // RUT shows that no account was created.
        signUp(reg, "pablo.reyes@example.com", "12345678");
        // Runs the looper for 500 ms so that any request the click might start would have time to
        // land.
        host.runUntil(() -> false, 500);
        assertEquals(app.getString(R.string.noLength), String.valueOf(((TextView) reg.findViewById(R.id.etTelefono)).getError()));
        assertTrue(host.front() == reg);
        assertTrue(api("POST", "/conductores/login", "{\"rut\":\"33.333.333-3\",\"pass\":\"x\"}", null).contains("incorrectos")); // unknown RUT: nothing was sent

        type(reg, R.id.etTelefono, "+56911122233");
        reg.findViewById(R.id.btnRegistrar).performClick();
        assertTrue(host.runUntil(() -> dialogText().contains("Bienvenido Pablo"), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        PasswordReset reset = host.runUntilFront(PasswordReset.class, 5000);
        // Reached from sign-up, the reset screen hides the email field and needs only the mailed
        // code and the new password.
        assertEquals(View.GONE, reset.findViewById(R.id.etEmail).getVisibility());
        type(reset, R.id.etCodigo, mailCode("pablo.reyes@example.com"));
        type(reset, R.id.etContrasena, "pablo123");
        type(reset, R.id.etConfirmarContrasena, "pablo123");
        reset.findViewById(R.id.btnAccept).performClick();
        assertNotNull(host.runUntilFront(Login.class, 5000));
        assertTrue(api("POST", "/conductores/login", "{\"rut\":\"33.333.333-3\",\"pass\":\"pablo123\"}", null).startsWith("200"));
    }

    /** The drawer's item with this text, scrolled into view (the drawer is taller than the host's screen). */
    View drawerItem(HomeConductor home, String text) {
        android.support.v7.widget.RecyclerView menu = home.findViewById(R.id.menu_primary);
        // Scrolling to the last position lays out the bottom rows as children; only children that
        // are laid out are searched below.
        if (menu.getAdapter() != null) menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (AppHost.texts(menu.getChildAt(i)).contains(text)) return menu.getChildAt(i);
        return null;
    }

    /**
     * Checks each sign of a closed session: Login in front, token and password cleared, the
     * password field empty, the topic left, and the old token refused by the server with 401.
     */
    void assertSessionClosed(String oldToken) throws Exception {
        assertNotNull(host.runUntilFront(Login.class, 8000));
        assertEquals("", SharedPref.getAuthToken());
        assertEquals("", SharedPref.getPassw());
        assertEquals("", ((EditText) host.front().findViewById(R.id.etContrasena)).getText().toString());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("buzon"));
        assertTrue(api("GET", "/conductores/perfil", null, oldToken).startsWith("401"));
    }

    @Test
    public void logoutFromDrawer() throws Exception {
        HomeConductor home = toHomeLoaded();
        String token = SharedPref.getAuthToken();
        drawerItem(home, app.getString(R.string.logout)).performClick();
        assertSessionClosed(token);
    }

    @Test
    public void unauthorizedAnswerClosesSession() throws Exception {
        HomeConductor home = toHomeLoaded();
        String token = SharedPref.getAuthToken();
        // Logging out directly on the server voids the token without the app knowing. The next
        // request the app makes, from the update_postion click, must get 401, close the session
        // and show the noAccess toast.
        assertTrue(api("GET", "/conductores/logout", null, token).startsWith("200"));
        home.findViewById(R.id.update_postion).performClick();
        assertSessionClosed(token);
        assertEquals(app.getString(R.string.noAccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnConfigOpensTestConfig() throws Exception {
        host.launch();
        // The long press must open TestConfig from Splash here, then from Login and from Home
        // below.
        host.front().findViewById(R.id.click_config).performLongClick();
        assertNotNull(host.runUntilFront(TestConfig.class, 3000));
        host.front().finish();
        AppHost.useServer(); // TestConfig picks the listed local server (port 8089); the test's server has its own port
        Login login = host.runUntilFront(Login.class, 10000);
        login.findViewById(R.id.click_config).performLongClick();
        assertNotNull(host.runUntilFront(TestConfig.class, 3000));
        host.front().finish();
        AppHost.useServer();
        // Waits for the same Login instance to come back to the front after TestConfig finishes.
        host.runUntil(() -> host.front() == login, 3000);
        HomeConductor home = logIn(login);
        assertTrue(host.runUntil(() -> drawerItem(home, app.getString(R.string.logout)) != null, 8000));
        home.findViewById(R.id.click_config).performLongClick();
        assertNotNull(host.runUntilFront(TestConfig.class, 3000));
    }
}
