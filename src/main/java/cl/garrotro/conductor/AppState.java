/*
 * Process-wide static state for the driver screens: the configuration list from the server, the
 * reservation in progress, and navigation from the side menu. getConfig scans the stored array
 * linearly for a key, and getReserva creates an empty reservation on demand, so it never returns
 * null. getOption maps a menu id to its screen. closeSession logs out on the server and then runs
 * the application's local teardown whether that call succeeds or fails.
 */
package cl.garrotro.conductor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cl.garrotro.conductor.entities.Reserva;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppState extends es.garnelor.mylibrary.AppState {


    static JSONArray config;
    static Reserva reserva;

    public static boolean Ckeck_Version = true;

    public static void setConfig(JSONArray parametros) {
        config = parametros;
    }

    /**
     * Returns the "valor" of the first entry whose "clave" equals the key, or null when no config
     * is set or nothing matches; for [{"clave":"a","valor":"1"}], getConfig("a") gives "1" and
     * getConfig("b") gives null.
     */
    public static String getConfig(String clave) {
        String result = null;
        if (config != null) {
            try {
                for (int i = 0; i < config.length(); i++) {
                    JSONObject temp = config.getJSONObject(i);
                    if (temp.getString("clave").equals(clave)) {
                        result = temp.getString("valor");
                        break;
                    }

                }
            } catch (JSONException e) {
                // An entry missing either field stops the scan, and the method returns null.
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void setReserva(Reserva reservaActual) {
        reserva = reservaActual;
    }

    public static Reserva getReserva() {
        if (reserva == null) reserva = new Reserva();
        return reserva;
    }

    /**
     * The next getReserva call hands out a fresh, empty Reserva.
     */
    public static void resetReserva() {
        reserva = null;
    }

    public static void getOption(int id) {
        Intent intent = null;
        Bundle extras = new Bundle();
        Activity currentActivity = AppGarrotro.getActivity();
        switch (id) {
            case R.id.opHome:
                // Going home discards the current reservation, so the home screen starts without
                // one.
                resetReserva();
                intent = new Intent(currentActivity, HomeConductor.class);
                break;
            case R.id.opMyVehiculo:
                intent = new Intent(currentActivity, MyVehiculo.class);
                break;
            case R.id.opPerfil:
                intent = new Intent(currentActivity, Perfil.class);
                break;
            case R.id.opHistorial:
                intent = new Intent(currentActivity, HistorialList.class);
                break;
            case R.id.opReservas:
                intent = new Intent(currentActivity, ReservasTab.class);
                break;
            case R.id.opMessagesList:
                intent = new Intent(currentActivity, MessagesList.class);
                break;
            case R.id.opCloseSession:
                // No intent is built for this option, so nothing is started below; the logout task
                // does the screen change.
                closeSession(currentActivity);
                break;
        }
        if (intent != null) {
            // The menu id travels as "actionId" so the opened screen can tell which option
            // launched it.
            extras.putInt("actionId", id);
            intent.putExtras(extras);
            currentActivity.startActivity(intent);
        }
    }


    public static void closeSession(final Activity activity) {

        Request get = new Get(EndPoints.logout);
        new GAsyncTask(AppGarrotro.getMyString(R.string.close_session)) {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {


                AppGarrotro.getInstance().CloseSession();
                return true;
            }

            @Override
            protected boolean onFailure(JSONObject result) throws Exception {
                // Both callbacks run the same local teardown, so a failed logout request still
                // signs the user out on the device.
                AppGarrotro.getInstance().CloseSession();
                return true;
            }

        }.executeQueue(get);

    }

}
