/*
 * Feeds an autocomplete field with place suggestions. Each constraint becomes an external GET
 * request, and every entry of the JSON "predictions" array becomes an mPlace built from its
 * reference and description. publishResults swaps the parsed places into the adapter's items, and
 * getView shows each one's address as a one-line row.
 */
package es.garnelor.mylibrary.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import es.garnelor.mylibrary.adapters.GAdapter;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sugerencias de lugares para un AutoCompleteTextView: cada texto se consulta al servicio de
 * autocompletado (GMapFragment.getUrlFilter) y cada "prediction" pasa a ser un mPlace.
 */
public class GeoAutoCompleteAdapter extends GAdapter<mPlace> implements Filterable {

    public GeoAutoCompleteAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses the recycled row when one is given; otherwise it inflates the platform's
        // single-text layout, whose text1 view takes the address.
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getAddress());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // current items and only invalidates the list.
                if (constraint != null) {
                    List<mPlace> places = new ArrayList<>();
                    Request req = new Get(GMapFragment.getUrlFilter(constraint.toString()));
                    req.setExternal(true);
                    try {
                        if (req.execute()) {
                            JSONArray predictions = req.getResult().getJSONArray("predictions");
                            for (int i = 0; i < predictions.length(); i++) {
                                JSONObject item = predictions.getJSONObject(i);
                                places.add(new mPlace(item.getString("reference"), item.getString("description")));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure (network, no "predictions" key, an item missing a field) is
                        // only logged. The places parsed before it are still published, and a
                        // failed request publishes an empty list.
                        e.printStackTrace();
                    }
                    results.values = places;
                    results.count = places.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The items are replaced here, on the main thread, only when a query ran.
                if (results != null && results.values != null) {
                    clear();
                    for (mPlace place : (List<mPlace>) results.values)
                        add(place);
                }
                // A query with zero places has still cleared the items above;
                // notifyDataSetInvalidated then tells the dropdown that nothing is left to show.
                if (results != null && results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Choosing a suggestion puts its address into the text field, not its reference.
                return ((mPlace) resultValue).getAddress();
            }
        };
    }
}
