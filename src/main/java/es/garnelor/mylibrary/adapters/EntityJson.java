/*
 * Contract for JSON-backed entities: an int id, plus loading from and exporting to a JSONObject.
 */
package es.garnelor.mylibrary.adapters;

import org.json.JSONException;
import org.json.JSONObject;

public interface EntityJson {
    int getId();
    void setId(int id);
    void loadData(JSONObject o) throws JSONException;
    JSONObject getData();
}
