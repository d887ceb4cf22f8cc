/*
 * Shows a titled list of strings in the custom options layout and hides the accept/cancel button
 * group. Tapping an item calls postAcept with the item's zero-based position. The empty text
 * passed to GDialog leaves the content text view untouched.
 */
package es.garnelor.mylibrary;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class GDialogOptions extends GDialog  {

    ListView listView;
    public GDialogOptions(String title, List<String> listItems, Callback postAcept){
        super("",title, R.layout.alert_dialog_custom,postAcept);
        listView = (ListView) findViewById(R.id.listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_list_item_1, listItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item listener itself does not dismiss the dialog, and it needs a non-null
                // postAcept.
                postAcept.execute(position);
            }
        });

        View buttons_group = findViewById(R.id.buttons_group);

        // Hidden only when the layout has a buttons_group view, so a layout without one still
        // works.
        if(buttons_group != null){
            buttons_group.setVisibility(View.GONE);
        }

    }
}
