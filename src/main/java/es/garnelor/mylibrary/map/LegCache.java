package es.garnelor.mylibrary.map;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * Holds a position together with one route leg JSON object, both public and mutable.
 */
public class LegCache {
    public LatLng myUbication;
    public JSONObject leg;

    public LegCache(LatLng myUbication, JSONObject leg) {
        this.myUbication = myUbication;
        this.leg = leg;
    }
}
