package cl.garrotro.conductor.entities;

import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.entities.TitleEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment card of the user, read from server JSON (idTarjeta, numero, principal). Its title is
 * the card number as the server sends it, which TitleViewHolder shows.
 */
public class Tarjeta extends TitleEntity {
    boolean principal;

    /**
     * "idTarjeta" and "numero" are required; without "principal" the card is not the primary one.
     */
    public void loadData(JSONObject data) throws JSONException {
        id = data.getInt("idTarjeta");
        title = data.getString("numero");
        if (!Utils.isEmpty(data, "principal")) principal = data.getBoolean("principal");
    }

    public boolean isPrimary() {
        return principal;
    }
}
