/*
 * Feeds an AutoCompleteTextView with JSON rows fetched by a request built for the typed text. The
 * filter's performFiltering runs the request from getRequest off the UI thread, as Filter does,
 * and passes on the "data" array. publishResults then replaces the adapter's items and notifies
 * the list. getRequest returns null here, so nothing is fetched unless a subclass overrides it.
 */
package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.support.annotation.AnyRes;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import es.garnelor.mylibrary.GReport;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Este apdapter es configurado para que funcione con AutoCompleteTextView
 */
public class AutoCompleteAdapter extends GAdapterJson implements Filterable {


    public AutoCompleteAdapter(Context mCtx, @AnyRes int itemLayout, GReport report) {
        super(mCtx, itemLayout, report);
    }

    /**
     * Subclasses return the request for the typed text. Returning null skips the search and leaves
     * the results empty.
     */
    protected Request getRequest(String filterText) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays stable only while the list is unchanged.
        return position;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Null or empty text skips the request, so the results keep count 0 and null
                // values.
                if ( constraint != null && !constraint.toString().isEmpty()) {
                    try{
                        Request request = getRequest(constraint.toString());
                        if (request!=null && request.execute()){
                            JSONObject d = request.getResult();
                            // Items are replaced, in publishResults, only when the response has a
                            // "data" key. Otherwise the previous items stay.
                            if (d.has("data")) {
                                JSONArray rows = d.getJSONArray("data");
                                filterResults.values = rows;
                                filterResults.count = rows.length();
                            }

                        }

                    } catch ( Exception e) {
                        // On any failure the stack trace is printed and the message is shown in a
                        // long toast; the results stay empty.
                        e.printStackTrace();
                        Toast.makeText(mContext,e.getMessage(),Toast.LENGTH_LONG).show();
                    }

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    clear();
                    addAll((JSONArray) results.values);
                }
                // Zero results invalidate the list. This happens with a response that has no
                // "data" key or an empty array.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
