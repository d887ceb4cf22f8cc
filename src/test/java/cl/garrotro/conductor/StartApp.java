package cl.garrotro.conductor;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program under Robolectric, its host here, against the stub server: the launcher
 * activity first, then every screen it opens, printing each screen in front and its texts.
 * Run it with the README's start command; an argument-free run lasts 15 s of the host's time.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The server listens where the app's API_URL setting points.
        AppHost.startServer(new java.net.URL(AppState.API_URL).getPort());
        AppHost host = new AppHost();
        host.launch();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 15) * 1000;
        Activity shown = null;
        Dialog dialog = null;
        while (System.currentTimeMillis() < end) {
            host.runUntil(() -> true, 0);
            if (host.front() != shown) {
                shown = host.front();
                System.out.println("== Screen: " + shown.getClass().getSimpleName());
                System.out.println("   " + AppHost.texts(shown.getWindow().getDecorView()));
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("== Dialog: " + AppHost.texts(latest.getWindow().getDecorView()));
            }
        }
        AppHost.stopServer();
    }
}
