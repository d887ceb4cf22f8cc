/*
 * Shows a dialog in which the driver types a reason and confirms cancelling the current
 * reservation. Accept posts the reason together with the reject state to the reservation endpoint.
 * The reply is loaded into the reservation held by AppState, and the host activity is then told
 * through onFinalizar. onAttach requires that host to implement ReservaActivaFrg.OnMainListener.
 * Cancel only closes the dialog.
 */
package cl.garrotro.conductor.frg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import cl.garrotro.conductor.AppState;
import cl.garrotro.conductor.EndPoints;
import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Reserva;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class CancelarReservaDialogFrg extends DialogFragment {
    /**
     * Set in onAttach to the host activity, which receives onFinalizar once the server confirms.
     */
    private ReservaActivaFrg.OnMainListener mListener;
    /**
     * Assigned only in onCreateDialog, so enviarDatos depends on the dialog having been created.
     */
    private EditText etText;

    public static CancelarReservaDialogFrg newInstance() {
        CancelarReservaDialogFrg f = new CancelarReservaDialogFrg();
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_text, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.cancelar_reservar));
        builder.setMessage(R.string.motivos_exp);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    enviarDatos();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        // Looked up on the inflated view, since the dialog is not shown yet when this runs.
        etText = view.findViewById(R.id.etText);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    void enviarDatos(){
        Request req = new Post(EndPoints.reserva);
        req.addParam("estadoReserva", String.valueOf(Reserva.CONDUCTOR_RECHAZA));
        req.addParam("mensaje",etText.getText().toString());
        new GAsyncTask() {
            protected boolean onSuccess(JSONObject result) throws Exception {
                Reserva reserva = AppState.getReserva();
                // Expects the response to wrap the updated reservation under "data" and loads it
                // into the reservation object AppState returns.
                reserva.loadData(result.getJSONObject("data"));
                mListener.onFinalizar(reserva.getId());
                return true;
            }
        }.executeQueue(req,"setEstadoReserva:"+ Reserva.CONDUCTOR_RECHAZA);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that cannot receive the callback fails at once with a
        // RuntimeException.
        if (context instanceof ReservaActivaFrg.OnMainListener) {
            mListener = (ReservaActivaFrg.OnMainListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }
}
