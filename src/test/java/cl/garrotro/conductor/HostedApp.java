package cl.garrotro.conductor;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Base of the test classes: a fresh stub server per class, the app pointed at it, a host; and the tests' shared helpers. */
public abstract class HostedApp {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer(0);
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    protected AppHost host;
    protected Application app;

    @Before
    public void hostApp() {
        AppHost.useServer();
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
    }

    /** A request of the test's own to the stub server, with a session token or none: "<code> <body>". */
    static String api(String method, String path, String body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.port + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Api-Key", "conductor-dev-key");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(UTF_8)); }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return code + " " + new String(in.readAllBytes(), UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills and sends the sign-up form (Registrar) for Pablo Reyes Toro, 33.333.333-3, with this mail and phone. */
    static void signUp(Activity reg, String mail, String phone) {
        type(reg, R.id.etNombre, "Pablo");
        type(reg, R.id.etApellido, "Reyes Toro");
        type(reg, R.id.etRut, "33.333.333-3");
        type(reg, R.id.etEmail, mail);
        type(reg, R.id.etTelefono, phone);
        type(reg, R.id.etDireccion, "Urmeneta 300, Puerto Montt");
        reg.findViewById(R.id.btnRegistrar).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
