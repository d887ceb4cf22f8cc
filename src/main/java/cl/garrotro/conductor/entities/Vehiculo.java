/*
 * Holds one vehicle built from a server JSON object and lets list adapters show it through
 * EntityJson and RecyclerEntity. loadData keeps the raw object and reads the id and whichever
 * descriptive fields are present. It builds a LatLng only when both coordinates exist and keeps
 * the nested "data" objects of the company and the driver. The company and driver getters return
 * an empty string when that object or key is missing. getTitle reuses toString, so lists show
 * brand, model and plate.
 */
package cl.garrotro.conductor.entities;

import com.google.android.gms.maps.model.LatLng;

import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.adapters.RecyclerEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehiculo implements EntityJson, RecyclerEntity {
    protected String marca;
    protected String modelo;
    protected String matricula;
    protected String tipo;
    protected String color;

    private JSONObject empresa;
    private JSONObject conductor;
    /**
     * The exact object last passed to loadData, handed back unchanged by getData.
     */
    protected JSONObject data_origen;

    int id;
    LatLng posicion_actual;

    @Override
    public String toString() {
        // Missing fields print as "null": with only the plate "ABC" loaded the text is "null null
        // (ABC)".
        return marca+" "+modelo+" ("+matricula+")";
    }

    @Override
    public JSONObject getData() {
        return data_origen;
    }

    @Override
    public void loadData(JSONObject data) throws JSONException {
        data_origen = data;
        // "idMovil" is required: getInt throws JSONException when it is absent, after data_origen
        // was already replaced but before any other field is read.
        id = data.getInt("idMovil");
        // Optional keys: an absent key keeps the previous value, so reloading an instance with a
        // partial object leaves older fields in place.
        if(data.has("modelo")) modelo = data.getString("modelo");
        if(data.has("marcaMovil"))marca = data.getString("marcaMovil");
        if(data.has("patente"))matricula = data.getString("patente");
        if(data.has("colorMovil"))color = data.getString("colorMovil");
        if(data.has("tipoMovil"))tipo = data.getString("tipoMovil");

        // The position changes only when both coordinates are present; a lone latitude or
        // longitude is ignored.
        if(data.has("latitud") && data.has("longitud")) {
            double latitud = data.getDouble("latitud");
            double longitud = data.getDouble("longitud");
            posicion_actual = new LatLng(latitud, longitud);
        }

        // Expects {"empresa":{"data":{...}}}; if "empresa" exists without a nested "data" object,
        // getJSONObject throws and "conductor" is never read.
        if(data.has("empresa"))empresa = data.getJSONObject("empresa").getJSONObject("data");
        if(data.has("conductor"))conductor = data.getJSONObject("conductor").getJSONObject("data");
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return toString();
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public String getMarca() {
        return marca;
    }

    public String getModelo() {
        return modelo;
    }

    public String getMatricula() {
        return matricula;
    }

    public String getTipo() {
        return tipo;
    }

    public String getColor() {
        return color;
    }

    public LatLng getPosicionActual() {
        return posicion_actual;
    }

    /**
     * Returns "" when no company was loaded or it has no "id"; the JSONException is only printed,
     * not rethrown.
     */
    public String getEmpresa_id() {
        if(empresa != null){
            try {
                return empresa.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getConductorId() {
        if(conductor != null){
            try {
                return conductor.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Needs both "nombre" and "apellido"; if either is missing the whole result falls back to "".
     */
    public String getNombreConductor() {
        if(conductor != null){
            try {
                return conductor.getString("nombre")+ " " + conductor.getString("apellido");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getNombreEmpresa() {
        if(empresa != null){
            try {
                return empresa.getString("nombre_empresa");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
