/*
 * Registers the device's Firebase token with the server. When Firebase refreshes the token,
 * onTokenRefresh calls sendTokenFCM, which can also be called statically from elsewhere. It posts
 * the token as "tokenFCM" to EndPoints.REGISTER_DEVICE_FCM through GAsyncTask's queue.
 */
package cl.garrotro.conductor.fcm;

import cl.garrotro.conductor.EndPoints;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class InstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        sendTokenFCM();
    }

    public static void StopService() {
    }

    public static void sendTokenFCM() {
        if (FirebaseInstanceId.getInstance() != null) {
            String token = FirebaseInstanceId.getInstance().getToken();
            // With a null or empty token nothing is sent until a later call finds one.
            if (token != null && !token.isEmpty()) {
                Request req = new Post(EndPoints.REGISTER_DEVICE_FCM);
                req.addParam("tokenFCM", token);
                new GAsyncTask() {
                    /**
                     * metodo interno para tratar respuesta listener
                     *
                     * @param result JSONObject
                     */
                    @Override
                    protected boolean onSuccess(JSONObject result) throws Exception {
                        // The server's reply is not read here.
                        return false;
                    }
                }.executeQueue(req);
            }
        }
    }

}
