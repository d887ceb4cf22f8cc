/*
 * newInstance puts the title and message in the fragment arguments and keeps the callback in a
 * field. onCreateDialog inflates the text-field layout, reads the title and message back, and
 * wires the positive button to the callback.
 */
package es.garnelor.mylibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/**
 * Dialogo con titulo, mensaje y un campo de texto. Aceptar entrega el texto escrito al callback;
 * cancelar solo cierra.
 */
public class EditTextDialogFrg extends DialogFragment {
    /**
     * Set only by newInstance and not stored in the arguments, so an instance built any other way
     * has it null.
     */
    private Callback callback;
    private EditText etText;

    public static EditTextDialogFrg newInstance(String title, String message, Callback callback) {
        EditTextDialogFrg f = new EditTextDialogFrg();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // The arguments bundle is kept by the framework when the fragment is recreated, which is
        // why onCreateDialog reads from it rather than from fields.
        f.setArguments(args);
        f.callback = callback;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_text, null);
        builder.setView(view);
        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(getArguments().getString("message"));
        // Kept as a field so the accept listener reads the text when the button is pressed, not
        // when the dialog is built.
        etText = view.findViewById(R.id.etText);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // An untouched field hands "" to the callback, never null.
                    callback.execute(etText.getText().toString());
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        return builder.create();
    }
}
