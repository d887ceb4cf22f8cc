/*
 * Lists JSON rows by their "titulo" value, shortened for display, using the layout given by
 * resource id or the default title-line layout.
 */
package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.garnelor.mylibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ListNameAdapter extends GAdapter<JSONObject>{
    int idRes;
    public ListNameAdapter(Context context,int idRes) {
        super(context);
        this.idRes = idRes;
    }

    public ListNameAdapter(Context context) {
        super(context);
        idRes = R.layout.list_row_title_line;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view  = convertView;
        // Recycled views are reused as they are; only their text is reset.
        if (view==null)
            view = inflater.inflate(idRes,parent,false);
        JSONObject object = data.get(position);
        String titulo = null;
        try {
            titulo = object.getString("titulo");
            // Titles over 33 characters keep the first 33 and get "..." added, so a 40-character
            // title becomes 36 characters.
            if (titulo.length() > 33) {
                titulo = titulo.substring(0, 33);
                titulo += "...";
            }
            TextView textView = (TextView) view.findViewById(R.id.textViewItem);
            textView.setText(titulo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
