/*
 * Shows a dialog asking the user to pick one row from a list of strings, and hands the picked
 * index to the accept callback. initView builds the list, and tapping a row only records its
 * position. Accept then either warns with a toast or passes the position on and closes the dialog.
 * With a null list there is no ListView, so accept passes -1 at once.
 */
package es.garnelor.mylibrary;

import android.support.annotation.AnyRes;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class GDialogOptionsQuest extends GDialog {
    ArrayAdapter<String> adapter;
    protected ListView listView;
    int select_position = -1;
    String message_no_select;

    /**
     * initView is not called here, so this constructor sets up neither a list nor the accept
     * handler.
     */
    public GDialogOptionsQuest(String titulo, @AnyRes int layoutDialog, Callback postAcept) {
        super("", titulo, layoutDialog, postAcept);
    }

    public GDialogOptionsQuest(String titulo, List<String> list, Callback postAcept) {
        super("", titulo, R.layout.alert_dialog_custom, postAcept);
        initView(list);
    }

    protected void initView(List<String> list) {
        message_no_select = mContext.getString(R.string.must_select);
        if (list != null) {
            listView = (ListView) findViewById(R.id.listView);
            adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_list_item_1, list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    select_position = position;
                }
            });
            Utils.setListViewHeightBasedOnChildren(listView, true);
        }
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with rows A, B and C, tapping B stores 1 and accept sends 1. With no
                // tap the toast shows and the dialog stays open.
                if (listView != null && select_position == -1) {
                    Toast.makeText(mContext, message_no_select, Toast.LENGTH_LONG).show();
                } else {
                    if (callBackAccept != null)
                        callBackAccept.execute(select_position);
                    dismiss();
                }
            }
        });
    }

    public void setMessageNoSelect(String message_no_select) {
        this.message_no_select = message_no_select;
    }
}
