/*
 * List adapter that searches JSON rows as the user types. performFiltering fetches rows into
 * dataCache with a Post to urlFilter, and publishResults rebuilds the items from that cache. With
 * from_cache true, the whole list is fetched once without a filter parameter and matched locally
 * through filterDataCache, up to 15 rows. Otherwise each query is sent as the "filter" parameter
 * and every returned row is shown. Errors are stored in message and shown as a toast after
 * publishing.
 */
package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.Toast;

import es.garnelor.mylibrary.GReport;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GAdapterFilter extends GAdapterJson implements ListAdapter,Filterable {
    /**
     * Upper bound on the items filterDataCache adds. Rows shown in the non-cached mode are not
     * limited by it.
     */
    private static final int MAX_RESULTS= 15 ;
    /**
     * Holds the last request or exception message; an empty string means there is nothing to show.
     */
    private String message = "";
    String urlFilter ;
    boolean from_cache ;

    /**
     * Rows from the last successful request. In cached mode they are fetched once and reused for
     * every query.
     */
    protected JSONArray dataCache;
    public GAdapterFilter(Context myCtx, int layout,GReport preport,String urlFilter,boolean from_cache){

        super(myCtx,layout,preport);
        this.urlFilter = urlFilter;
        this.from_cache = from_cache;
    }
    /**
     * Adds rows whose value in a report field contains the text, ignoring case. A row matching
     * several fields is added once. A row missing a field is skipped for that field.
     */
    public void filterDataCache(String filterValue) {
        // Lower-casing both sides makes the match case-insensitive, so "mad" matches "Madrid".
        filterValue = filterValue.toLowerCase();
        // Every field and row is searched until 15 rows match.
        for (int j = 0; dataCache!=null && data.size() < MAX_RESULTS && j < mReport.getSize() ; j++ ) {
            String fieldName = mReport.getField(j).getName();
            for (int i = 0; dataCache != null && data.size() < MAX_RESULTS && i < dataCache.length(); i++) {
                try {
                    JSONObject temp = dataCache.getJSONObject(i);
                    // temp is the same object held in dataCache, so contains finds rows already
                    // added while scanning an earlier field.
                    if (!data.contains(temp) && temp.getString(fieldName).toLowerCase().contains(filterValue)) {
                        add(temp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public  void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constrain) {
                FilterResults results = new FilterResults();
                // A null constraint returns empty results and keeps the current items. Only the
                // request runs here; the items change in publishResults, on the UI thread.
                setMessage("");
                if (constrain != null ) {
                    try{

                        // In cached mode the request runs only while dataCache is still null, so a
                        // failed first load is tried again on the next query.
                        if (dataCache == null || !from_cache ) {
                            Request request  = new Post(urlFilter);
                            if (!from_cache)
                                request.addParam("filter", constrain.toString());
                            boolean ok = request.execute();
                            if (ok ){
                                JSONObject result = request.getResult();
                                dataCache = result.getJSONArray("data");
                            } else {
                                setMessage(request.getMessage());
                            }
                        }
                    } catch ( Exception e ){
                        e.printStackTrace();
                        setMessage(e.getMessage());
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constrain, FilterResults results) {
                if (constrain != null) {
                    // The items are rebuilt for every query. If dataCache is still null, addAll
                    // adds nothing and the list ends up empty.
                    data.clear();
                    if ( from_cache ) {
                        filterDataCache(constrain.toString());
                    } else {
                        addAll(dataCache);
                    }
                    // The count is taken from the rebuilt items because performFiltering returns a
                    // count of 0.
                    results.count = data.size();
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
                if (!message.isEmpty())
                    Toast.makeText(mContext,message,Toast.LENGTH_LONG).show();
            }

        };
        return filter;

    }
}
