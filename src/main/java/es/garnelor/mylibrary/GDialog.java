/*
 * Builds a custom dialog on AppMyLib's current activity from a layout, with alert_dialog as the
 * default, and binds its optional views by id. All constructors funnel into the four-argument one,
 * which sets the text and title during creation. The accept and cancel buttons run their callbacks
 * with true and false, then dismiss.
 */
package es.garnelor.mylibrary;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.AnyRes;
import android.view.View;
import android.widget.TextView;

public class GDialog extends Dialog {
    protected Context mContext;
    TextView dialog_text, dialog_title, dialog_sub_title;
    View btnAccept, btnCancel;
    String text, title;

    protected Callback callBackAccept;
    protected Callback callBackCancel;


    public GDialog(@AnyRes int idResText) {
        this(AppMyLib.getMyString(idResText));
    }

    public GDialog(String text) {
        this(text, AppMyLib.getMyString(R.string.app_name), R.layout.alert_dialog,null);
    }

    public GDialog(String text, String title) {
        this(text, title, R.layout.alert_dialog,null);
    }

    public GDialog(String text, Callback postAcept){
        this(text, AppMyLib.getMyString(R.string.app_name), R.layout.alert_dialog,postAcept);
    }

    public GDialog(String text, String titulo,Callback postAcept){
        this(text, titulo, R.layout.alert_dialog,postAcept);
    }

    public GDialog(String text, String title, @AnyRes int layout_dialog, Callback postAcept) {
        super(AppMyLib.getActivity());
        mContext = AppMyLib.getActivity();
        this.text = text;
        this.title = title;
        this.callBackAccept = postAcept;
        createDialog(layout_dialog);
    }

    protected void createDialog(@AnyRes int layout_dialog){
        setContentView(layout_dialog);

        dialog_text = (TextView) findViewById(R.id.dialog_content_text);
        dialog_title = (TextView) findViewById(R.id.dialog_title);
        dialog_sub_title = (TextView) findViewById(R.id.dialog_sub_title);
        // The subtitle starts hidden and appears only when setSubTitle receives non-empty text.
        if(findViewById(R.id.dialog_sub_title) != null) dialog_sub_title.setVisibility(View.GONE);

        // The String argument resolves to the setTitle(String) overload below, so the title goes
        // into the layout's title view, not the window title.
        setTitle(title);
        setContentText(text);

        btnAccept = findViewById(R.id.btnAccept);
        // Null checks let layouts without accept or cancel buttons work.
        if (btnAccept != null)
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(callBackAccept!=null){
                        // The callback runs before dismiss, with true for accept and false for
                        // cancel below.
                        callBackAccept.execute(true);
                    }
                    dismiss();
                }
            });

        btnCancel = findViewById(R.id.btnCancel);
        if (btnCancel != null)
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(callBackCancel!=null){
                        callBackCancel.execute(false);
                    }

                    dismiss();
                }
            });
    }

    public void setOnCancel(Callback callBackCancel) {
        this.callBackCancel = callBackCancel;
    }

    @Override
    public void show() {
        super.show();
    }

    public void setPostAccept(Callback callBackAccept){
       this.callBackAccept = callBackAccept;
    }

    /**
     * Null or empty values are ignored, leaving the layout's own text in place.
     */
    public void setTitle(String t) {
        if (dialog_title != null && t != null && !t.isEmpty())
            dialog_title.setText(t);
    }

    public void setSubTitle(String t) {
        if (dialog_sub_title != null && t != null && !t.isEmpty()) {
            dialog_sub_title.setVisibility(View.VISIBLE);
            dialog_sub_title.setText(t);
        }
    }

    /**
     * Empty text leaves the view's visibility and text as the layout defines them, which is how
     * GDialogOptions avoids a body text.
     */
    public void setContentText(String t) {
        if (dialog_text != null && t != null && !t.isEmpty()) {
            dialog_text.setVisibility(View.VISIBLE);
            dialog_text.setText(t);
        }
    }
}
