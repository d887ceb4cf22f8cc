/*
 * Base adapter for lists of JSONObject rows drawn through a GReport. getView inflates itemLayout
 * or reuses the recycled view, stores the position under R.id.tag_index and lets the report fill
 * the view from the row. The addAll overloads append rows from a Vector or a JSONArray.
 */
package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.support.annotation.AnyRes;
import android.view.View;
import android.view.ViewGroup;

import es.garnelor.mylibrary.GReport;
import es.garnelor.mylibrary.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GAdapterJson extends GAdapter<JSONObject> {
    int itemLayout ;
    GReport mReport;

    /**
     * Un adaptador personalizado de GAdapter
     */
    public GAdapterJson(Context mCtx, @AnyRes int itemLayout, GReport report) {
        super(mCtx);
        this.itemLayout = itemLayout;
        mReport = report;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item;
        // An empty adapter returns null instead of a view.
        if (getCount()==0)
            item = null;
        else {
            item = convertView;
            JSONObject data = getItem(position);

            if (item == null) {
                item = inflater.inflate(itemLayout, null, false);
                item.setTag(R.id.tag_index,position);
                // The last argument is false for a freshly inflated view and true for a recycled
                // one.
                mReport.setValues(item, data,false);
            } else {
                item.setTag(R.id.tag_index,position);
                mReport.setValues(item, data,true);
            }
        }
        return item;
    }
    /**
     * Agrega un Vector de objetos json al array del adaptador
     */
    public void addAll(Vector<JSONObject> data) {
        if (data!=null) {
            for (JSONObject obj: data){
                add(obj);
            }
        }
    }
    /**
     * Entries that are not JSON objects throw, are printed and are skipped, and the rest are still
     * added. For example, [{...}, 5, {...}] adds two rows.
     */
    public void addAll(JSONArray data) {
        if (data !=null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    add(data.getJSONObject(i));
                }catch ( JSONException e ){
                    e.printStackTrace();
                }
            }
        }
    }

    public GReport getReport(){
        return mReport;
    }
}
