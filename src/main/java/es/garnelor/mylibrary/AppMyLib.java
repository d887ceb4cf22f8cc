/*
 * Application subclass that keeps process-wide state in static fields: the instance set in
 * onCreate, the current activity, the last position, the location flag and notification data.
 * onCreate stores the instance first, builds a Store and the ImageLoader, loads AppState config
 * from resources, and installs TopExceptionHandler for uncaught exceptions. The static helpers all
 * read mInstance or currentActivity, so they work only after onCreate has run or after setActivity
 * has been called.
 */
package es.garnelor.mylibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Vibrator;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.garnelor.mylibrary.images.ImageLoader;
import es.garnelor.mylibrary.request.Store;

import java.io.File;
import java.util.Map;

public class AppMyLib extends android.support.multidex.MultiDexApplication {

    private static AppMyLib mInstance= null;
    private ImageLoader image_loader;

    static boolean locationEnabled;
    static Map DataBroadcastNotification;
    static LatLng lastPosition = null;
    protected static AppCompatActivity currentActivity;

    public static synchronized AppMyLib getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: getStore, getAppName and AppState.loadConfig, through REPORT_MAIL, all
        // read the static instance.
        mInstance = this;
        getStore();
        image_loader = new ImageLoader(this);
        AppState.loadConfig(this);
        TopExceptionHandler myHandler = new TopExceptionHandler(mInstance);
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    protected Store getStore(){
       // Builds a new Store each call, named after the app_name resource with a ".db" suffix.
       return new Store(mInstance, getAppName()+".db");
    }

    public static String getParamApp(String name) {
        return "";
    }

    public void CloseSession(){

    }

    public  static void CloseApp(){
        // Needs currentActivity to have been set with setActivity. After the user confirms, the
        // activity is finished, its task is moved to the back, and the process is killed and
        // exited.
        new GDialogQuest(currentActivity.getString(R.string.close_app), new Callback(){
            @Override
            public void execute(Object r) {
                currentActivity.finish();
                currentActivity.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }).show();
    }

    public static String getMyString(int id){
        return mInstance.getString(id);
    }

    public static String getAppName(){
        return mInstance.getString(R.string.app_name);
    }

    static String MessagesLog = "";
    public static void PutLog(String messaje){
        // Nothing is logged for null or empty messages, or when REPORT_ERROR from the config is
        // false.
        if (messaje == null || messaje.isEmpty() || !AppState.REPORT_ERROR) return;
        String tag = mInstance.getPackageName();
        Log.d(tag, messaje);
        // Each entry is logged to logcat under the package name, appended to logs.txt in
        // getRootFile() with a header line holding the time and app version, and added to the
        // in-memory MessagesLog.
        File f = new File(getRootFile(), "logs.txt");
        String msg = Utils.currentDateTimeStr(AppState.fdatetime_show) + " - Version App : " + Utils.getAppVersion(mInstance) + "\n";
        String entry = msg + messaje + "\n";
        AppMyLib.MessagesLog += entry;
        Utils.PutInFile(f, entry);
    }

    public static Vibrator getVibe(){
        return (Vibrator) mInstance.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static Typeface getFont(){
        return FontManager.getInstance(mInstance).loadFont("fonts/" + mInstance.getString(R.string.fontawesome));
    }

    public static void setActivity(AppCompatActivity activity) {
        currentActivity = activity;
    }

    public static AppCompatActivity getActivity() {
        return currentActivity;
    }

    public static void setDataBroadcastNotification(Map dataBroadcastNotification) {
        DataBroadcastNotification = dataBroadcastNotification;
    }

    public static Map getDataBroadcastNotification() {
        return DataBroadcastNotification;
    }

    public void trackException(Throwable ex){}

    public void trackEvent(String category, String message, String code){

    }

    public static String getMyPackageName(){
        return mInstance.getPackageName();
    }

    public static File getRootFile(){
        // Uses the app's external files directory when external storage is mounted, otherwise
        // internal storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? mInstance.getExternalFilesDir(null) : mInstance.getFilesDir();
    }

    public static LatLng getLastPosition() {
        // With LOCATION_TEST on, the fixed AppState.espanna point is returned whatever
        // setLastPosition stored.
        if (AppState.LOCATION_TEST) return AppState.espanna;
        return lastPosition;
    }

    public static void setLastPosition(LatLng pLastPosition) {
        lastPosition = pLastPosition;
    }

    public static boolean getLocationEnabled() {
        return locationEnabled;
    }

    public static void setLocationEnabled(boolean locationEnabled) {
        AppMyLib.locationEnabled = locationEnabled;
    }
}
