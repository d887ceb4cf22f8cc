package cl.garrotro.conductor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric, as a device would: runs the stub server,
 * starts the launcher activity and every activity the app asks for, binds its services, and runs
 * the main looper with the clock moving.
 */
public final class AppHost {

    static Process server;
    static int port;
    static final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    MediaProvider media;

    /** Starts stubs/server/Server.java on 127.0.0.1 (port 0: a free one) and returns its port. */
    public static int startServer(int wanted) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/server/Server.java", String.valueOf(wanted)).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("listening ")) {
            System.out.println(line);
        }
        if (line == null) throw new IllegalStateException("the stub server did not start");
        port = Integer.parseInt(line.substring("listening ".length()).trim());
        Thread reader = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) serverLines.add(l);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(AppHost::stopServer));
        return port;
    }

    public static void stopServer() {
        if (server != null) server.destroy();
    }

    /** Points the app's server settings (read at start from strings.xml) at the running server. */
    public static void useServer() {
        AppState.API_URL = "http://127.0.0.1:" + port + "/";
        es.garnelor.mylibrary.map.GMapFragment.API_MAP = AppState.API_URL + "maps/api";
    }

    /** Binds each declared service that answers onBind, as the system would on bindService. */
    public void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) return;
        for (ServiceInfo si : info.services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
            Intent intent = new Intent(app, cls);
            Service service = Robolectric.buildService(cls, intent).create().get();
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
            }
        }
    }

    /**
     * The device's media provider, as far as the app reaches it: a file the platform scans (the
     * camera's EXTRA_OUTPUT below target 30) gets a content URI that opens that file.
     */
    public static class MediaProvider extends ContentProvider {
        final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method)) return null;
            files.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", files.size()));
            return out;
        }

        /** The file a content URI that this provider gave stands for. */
        public File file(Uri uri) {
            return new File(files.get((int) ContentUris.parseId(uri) - 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the activity the manifest names as launcher, with the device's providers and the app's services. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        bindServices();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** From the launcher: Splash, then Login with the driver's rut and password, then Home. */
    public HomeConductor logIn(String rut, String pass) throws Exception {
        launch();
        Login login = runUntilFront(Login.class, 10000);
        ((EditText) login.findViewById(R.id.etEmailLogin)).setText(rut);
        ((EditText) login.findViewById(R.id.etContrasena)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        return runUntilFront(HomeConductor.class, 10000);
    }

    /** Starts an activity by intent, pausing the one in front, as the system does. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) previous.pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
        stack.add(next);
        next.setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        return next.get();
    }

    /**
     * Plays the camera for the ACTION_IMAGE_CAPTURE the activity started: writes the picture to
     * the file its EXTRA_OUTPUT stands for and answers RESULT_OK with no data.
     */
    public void takePicture(Activity activity, byte[] picture) throws Exception {
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(media.file(output).toPath(), picture);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** The activity in front. */
    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper in steps of 50 ms of clock, starting what the app asked for and
     * bringing back the previous activity when the one in front finishes, until cond holds.
     */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            } else if (!stack.isEmpty() && front().isFinishing()) {
                ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
                top.pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    /** Runs until the activity in front is of the given class. */
    public <T extends Activity> T runUntilFront(final Class<T> cls, long timeoutMs) throws Exception {
        runUntil(() -> cls.isInstance(front()), timeoutMs);
        return cls.isInstance(front()) ? cls.cast(front()) : null;
    }

    /** The texts shown by the visible TextViews under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** The first TextView under a view that shows the text, or null. */
    public static TextView withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
