/*
 * Receives Firebase push messages and turns each one into an in-app local broadcast, a system
 * notification, or both. onCreate sets up the broadcaster and notification manager that
 * messageReceived later uses. Subclasses choose through getIntent which screen a message targets.
 * When that screen is the resumed BaseActivity, the data is broadcast to it instead of reopening
 * it; otherwise the intent becomes the notification's tap action. The static NOTIFICATION_ID
 * counter is shared by messageReceived and showNotification, giving each notification a new id so
 * earlier ones are not replaced.
 */
package cl.garrotro.conductor.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cl.garrotro.conductor.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.AppState;
import es.garnelor.mylibrary.BaseActivity;
import es.garnelor.mylibrary.Utils;

import java.util.Map;

public abstract class FCMesagge extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private LocalBroadcastManager broadcaster;
    /**
     * Incremented after each notify, so ids run 1, 2, 3…; being static it is shared by every
     * service instance and by showNotification.
     */
    public static int NOTIFICATION_ID = 1;
    NotificationManager notificationManager;

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a notification payload.
        RemoteMessage.Notification notify = remoteMessage.getNotification();
        // Title and body from the notification payload take priority; data-only messages pass
        // nulls so the data keys are used instead.
        if (notify != null) messageReceived(notify.getTitle(), notify.getBody(), remoteMessage.getData());
        else messageReceived(null, null, remoteMessage.getData());
    }

    private void messageReceived(String title, String body, Map<String, String> data) {
        Intent intent = getIntent(data);
        // Fallback applies only when the payload gave nothing, e.g. data {"title":"Hi","body":"x"}
        // with no notification part yields title "Hi" and body "x".
        if(Utils.isEmpty(title))title = data.get("title");
        if(Utils.isEmpty(body))body = data.get("body");
        Context mCtx = this.getApplicationContext();
        if(intent != null && AppMyLib.getActivity() instanceof BaseActivity) {
            BaseActivity current = (BaseActivity) AppMyLib.getActivity();
            // Applies only when the target screen is the very activity currently resumed in the
            // foreground.
            if (current != null && current.isResumen() && current.getClass().getName().equals(intent.getComponent().getClassName())
                    ) {
                String action = intent.getAction();
                // The broadcast action is the intent's action or, if it has none, the target class
                // name, so the receiving activity must listen for that string.
                if(action == null || action.isEmpty())action = intent.getComponent().getClassName();
                Intent intent_update = new Intent(action);
                intent_update.putExtra("from_notification",true);
                Utils.putExtra(intent_update, data);
                AppMyLib.setDataBroadcastNotification(data);
                broadcaster.sendBroadcast(intent_update);
                // With the intent cleared, any notification built below has no tap action, since
                // the user is already on that screen.
                intent = null;
            }
        }
        if (intent != null) {
            intent.putExtra("from_notification", true);
            Utils.putExtra(intent, data);
        }

        // Without both a title and a body no notification is posted, although a broadcast may
        // already have been sent.
        if(!Utils.isEmpty(title) && !Utils.isEmpty(body)) {
            // Channels exist only from Android O on, and the builder posts to
            // AppState.ADMIN_CHANNEL_ID, which must be registered there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                AppState.setupNotificationChannels(this.getApplicationContext());
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx, AppState.ADMIN_CHANNEL_ID);
            mBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(new long[]{1000, 1000})
                    .setDefaults(Notification.DEFAULT_ALL);

            if (intent != null) {
                // NOTIFICATION_ID is read here before notify increments it, so the request code
                // equals the notification id; FLAG_UPDATE_CURRENT replaces the extras of an
                // existing pending intent with that same code.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        mCtx,
                        NOTIFICATION_ID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                mBuilder.setContentIntent(resultPendingIntent);
            }

            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // A "loop" value of "true" (any case, per Boolean.parseBoolean) adds FLAG_INSISTENT,
            // which repeats the sound until the notification is handled; any other value or no key
            // leaves it off.
            if (data.containsKey("loop")) {
                boolean loop = Boolean.parseBoolean(data.get("loop"));
                if (loop) notification.flags |= Notification.FLAG_INSISTENT;
            }

            notificationManager.notify(NOTIFICATION_ID++, notification);
        }
    }

    /**
     * Returns the activity intent for the message, or null when it has no target; null means no
     * broadcast and a notification without a tap action.
     */
    public abstract Intent getIntent(Map<String, String> data);

    /**
     * Posts a notification with no tap action from any Context, without needing a service
     * instance; it uses the same channel and the shared id counter.
     */
    public static void showNotification(String title, String body, Context mCtx){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AppState.setupNotificationChannels(mCtx);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx, AppState.ADMIN_CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVibrate(new long[]{1000, 1000})
                .setDefaults(Notification.DEFAULT_ALL);

        Notification notification = mBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID++, notification);
    }
}
