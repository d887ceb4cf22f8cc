package cl.garrotro.conductor.utils;

import android.content.Context;

import cl.garrotro.conductor.AppState;
import cl.garrotro.conductor.EndPoints;

import es.garnelor.mylibrary.request.Request;
import es.garnelor.mylibrary.request.Store;

import org.json.JSONObject;

/**
 * The app's response cache. The app parameters are the cached answer of the config request
 * (EndPoints.parametros), whose "data" is a list of {clave, valor}.
 */
public class MyStore extends Store {

    public MyStore(Context context, String dbName) {
        super(context, dbName);
    }

    /**
     * Returns null when the parameter is not known; without a cached config the last loaded one
     * (AppState.setConfig) is used.
     */
    public String getParamApp(String name) {
        JSONObject config = getDataJson(Request.getUrlStore("Get", AppState.API_URL + EndPoints.parametros));
        if (config != null && config.optJSONArray("data") != null) AppState.setConfig(config.optJSONArray("data"));
        return AppState.getConfig(name);
    }
}
