/*
 * Holds one message loaded from JSON for list display, with the sender as its title. loadData
 * throws JSONException if any of id, estado, origen, fechaCreacion or mensaje is missing. The
 * sender is set to "Central" whatever the JSON says.
 */
package cl.garrotro.conductor.entities;

import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.adapters.RecyclerEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Mensaje implements EntityJson, RecyclerEntity {
    JSONObject data_origen;
    public int id, estado, origen;
    public String mensaje = "", remitente = "",created_at="";

    @Override
    public JSONObject getData() {
        return data_origen;
    }

    @Override
    public void loadData(JSONObject data) throws JSONException {
        data_origen = data;
        id = data.getInt("id");
        estado = data.getInt("estado");
        origen = data.getInt("origen");
        created_at = data.getString("fechaCreacion");
        remitente = "Central";
        mensaje = data.getString("mensaje");
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return remitente;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getRemitente() {
        return remitente;
    }

    /**
     * Any origen other than 0 gives true; for example, origen 2 counts the same as origen 1.
     */
    public boolean isMy() {
        return origen != 0;
    }

    /**
     * Only estado 1 counts as read; 0, 2 or any other value gives false.
     */
    public boolean isRead() {
        return estado == 1;
    }

    public String getCreatedAt() {
        return created_at;
    }
}
