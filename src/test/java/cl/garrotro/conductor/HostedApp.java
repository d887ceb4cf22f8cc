package cl.garrotro.conductor;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Base of the test classes: a fresh stub server per class, the app pointed at it, a host. */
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
}
