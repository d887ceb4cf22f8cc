/*
 * Builds a company record from a JSON object and exposes its id, business name (as the list
 * title), rut and assigned balance. loadData must run before the getters return anything but the
 * defaults. The balance fields keep their defaults of 0 and 1 when the JSON holds the text "null"
 * for them.
 */
package cl.garrotro.conductor.entities;

import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.adapters.RecyclerEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Empresa implements EntityJson,RecyclerEntity {
    JSONObject data_origen;
    protected int id,saldoAsignado=0,tipoSaldo=1;
    protected String razonSocial,rut;
    @Override
    public JSONObject getData() {
        return data_origen;
    }

    @Override
    public void loadData(JSONObject data) throws JSONException {
        data_origen=data;
        id=data.getInt("idEmpresa");
        razonSocial=data.getString("razonSocial");
        rut = data.getString("rut");
        // Compares the text of the value with "null", so a key that is present but null keeps the
        // default instead of failing in getInt; a missing key still throws JSONException.
        if(!data.getString("saldoAsignado").equals("null")) {
            saldoAsignado = data.getInt("saldoAsignado");
        }
        if(!data.getString("tipoSaldo").equals("null")) {
            tipoSaldo = data.getInt("tipoSaldo");
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return razonSocial;
    }

    @Override
    public void setId(int id) {
        this.id=id;
    }

    public String getRut() {
        return rut;
    }
    public int getSaldo(){
        return saldoAsignado;
    }
}
