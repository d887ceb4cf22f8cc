/*
 * Static holder for app configuration read from string resources, plus a per-point leg cache and
 * notification channel setup. AppMyLib.onCreate calls loadConfig once; until then the fields keep
 * their Java defaults, or their initialisers for LOCATION_TEST and ADMIN_CHANNEL_ID. Other classes
 * read these fields directly, for example PutLog checks REPORT_ERROR and fdatetime_show. addLeg
 * records the current AppMyLib.getLastPosition() next to each stored JSON object.
 */
package es.garnelor.mylibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.android.gms.maps.model.LatLng;

import es.garnelor.mylibrary.map.GMapFragment;
import es.garnelor.mylibrary.map.LegCache;

import java.util.Hashtable;

import org.json.JSONObject;

public class AppState {

    //API para  conecta y obtiene los datos
    public static String API_URL, WEB_URL, API_KEY;
    public static Long TIME_SPLASH;
    public static String MAP_API_KEY;
    public static int USE_PROXY;

    public static String fdatetime_save;
    public static String fdatetime_show;
    public static String fdate_show;
    public static String fdate_save;
    /**
     * Channel id used by setupNotificationChannels; notifications posted to this channel must use
     * the same id.
     */
    public static String ADMIN_CHANNEL_ID = "MyAppNotificacions";

    /**
     * false until loadConfig replaces it from the LOCATION_TEST resource.
     */
    public static boolean LOCATION_TEST = false;
    public static String FILTER_ONLY_COUNTRY;
    public static String REPORT_MAIL;
    public static boolean REPORT_ERROR;
    public static boolean CACHE_LOAD ;
    public static boolean CACHE_LOAD_EXTERNAL;
    public static boolean CACHE_SAVE;

    public static String Auth_Token_Format;
    public static int PLAY_SERVICES_RESOLUTION_REQUEST = 0;
    public static float colorMarker;

    public static LatLng holguin =new LatLng(20.88552687, -76.26798071);
    public static LatLng espanna =new LatLng(41.45999992545275, -4.579999968409538);
    public static LatLng espanna_isla2 =new LatLng(39.72081, 2.90731);
    public static LatLng espanna_isla =new LatLng(39.713725500817134, 2.989545576274395);
    public static LatLng espanna_origen = new LatLng(37.994349085427736, -1.158541962504387);
    public static LatLng espanna_destino = new LatLng(37.97326355409286, -1.1675447970628738);

    /**
     * Boolean.valueOf gives true only for "true", ignoring case, so any other text reads as false.
     * The Integer, Long and Float parses throw NumberFormatException on a non-numeric resource,
     * which stops AppMyLib.onCreate. REPORT_MAIL goes through AppMyLib.getInstance(), so the
     * instance must already be set.
     */
    protected static void loadConfig(Context ctx) {
        API_URL = ctx.getString(R.string.API_URL);
        WEB_URL = ctx.getString(R.string.WEB_URL);
        API_KEY = ctx.getString(R.string.API_KEY);
        CACHE_LOAD = Boolean.valueOf(ctx.getString(R.string.CACHE_LOAD));
        CACHE_SAVE = Boolean.valueOf(ctx.getString(R.string.CACHE_SAVE));
        LOCATION_TEST = Boolean.valueOf(ctx.getString(R.string.LOCATION_TEST));
        FILTER_ONLY_COUNTRY = ctx.getString(R.string.FILTER_ONLY_COUNTRY);
        REPORT_ERROR = Boolean.valueOf(ctx.getString(R.string.REPORT_ERROR));
        CACHE_LOAD_EXTERNAL = Boolean.valueOf(ctx.getString(R.string.CACHE_LOAD_EXTERNAL));
        USE_PROXY = Integer.valueOf(ctx.getString(R.string.USE_PROXY));
        REPORT_MAIL =  AppMyLib.getInstance().getString(R.string.REPORT_MAIL);

        fdatetime_save = ctx.getString(R.string.fdatetime_save);
        fdatetime_show = ctx.getString(R.string.fdatetime_show);
        fdate_show = ctx.getString(R.string.fdate_show);
        fdate_save = ctx.getString(R.string.fdate_save);

        PLAY_SERVICES_RESOLUTION_REQUEST = Integer.valueOf(ctx.getString(R.string.PLAY_SERVICES_RESOLUTION_REQUEST));
        MAP_API_KEY = ctx.getString(R.string.API_KEY_MAP);

        TIME_SPLASH = Long.valueOf(ctx.getString(R.string.TIME_SPLASH));

        Auth_Token_Format = ctx.getString(R.string.Auth_Token_Format);
        colorMarker = Float.valueOf(ctx.getString(R.string.colorMarker));
        // Also sets the map fragment's static API_MAP, so GMapFragment depends on this call having
        // run.
        GMapFragment.API_MAP = ctx.getString(R.string.API_MAP);
    }

    public static void getOption(int id){

    }

    /**
     * Hashtable keeps single put/get calls synchronized. Adding under an existing point id
     * replaces the earlier entry.
     */
    static Hashtable<String, LegCache> legsCache = new Hashtable<>();

    public static void addLeg(String idPto, JSONObject jOrigen){
        // The cache stores the last known position at the time of the call together with the JSON,
        // not a position taken from the JSON.
        LegCache cache =  new LegCache(AppMyLib.getLastPosition(), jOrigen);
        legsCache.put(idPto, cache);
    }

    public static LegCache getLeg(String idPto){
        // Returns null for a point id that was never added.
        return legsCache.get(idPto) ;
    }

    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level first.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void setupNotificationChannels(Context mContext) {

        CharSequence adminChannelName = mContext.getString(R.string.app_name);
        String adminChannelDescription = mContext.getString(R.string.notifications_channel_description);

        NotificationChannel adminChannel;

        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(mContext.getColor(R.color.primary));
        adminChannel.enableVibration(true);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Creating a channel with an id that already exists does not reset settings the user
            // changed for it.
            notificationManager.createNotificationChannel(adminChannel);
        }
    }
}
