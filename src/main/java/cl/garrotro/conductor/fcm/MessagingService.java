/*
 * Picks the screen a push message opens from its "action" data value: "message" leads to
 * MessagesList and any other value to HomeConductor. A message without an "action" key gets null,
 * so FCMesagge shows it with no tap target.
 */
package cl.garrotro.conductor.fcm;

import android.content.Intent;

import cl.garrotro.conductor.HomeConductor;
import cl.garrotro.conductor.MessagesList;

import java.util.Map;

public class MessagingService extends FCMesagge {
    /**
     * @param data Map<String, String>
     * @return Intent
     */
    @Override
    public Intent getIntent(Map<String, String> data) {
        Intent intent = null;
        if(data.containsKey("action")) {
            String tag = data.get("action").toString();
            switch (tag){
                case "message":
                    intent = new Intent(getApplicationContext(), MessagesList.class);
                    break;
                default:
                    intent = new Intent(getApplicationContext(), HomeConductor.class);
                    break;
            }
        }
        return intent;
    }

}
