/*
 * Handles the payment step embedded by ReservaActivaFrg after arrival. It picks its layout from
 * the shared reservation's payment type and shows the total price. Accept posts PROCESO_PAGADO,
 * adding a payment method when the layout offers a choice. When the post succeeds, the host
 * activity gets onFinalizar with the reservation id through ReservaActivaFrg's OnMainListener. The
 * host must implement that interface, or attaching fails.
 */
package cl.garrotro.conductor.frg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import cl.garrotro.conductor.AppState;
import cl.garrotro.conductor.EndPoints;
import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Estados;
import cl.garrotro.conductor.entities.Reserva;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class ReservaPagoFrg extends Fragment {
    /**
     * Set in onAttach from the host context and cleared again in onDetach.
     */
    private ReservaActivaFrg.OnMainListener mListener;

    private View mView;
    private Reserva reserva;
    private TextView tv_tarifa;
    RadioGroup group_metodos_pago;

    public static ReservaPagoFrg newInstance() {
        ReservaPagoFrg fragment = new ReservaPagoFrg();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This is the same AppState reservation that ReservaActivaFrg loaded before embedding this
        // fragment.
        reserva = AppState.getReserva();

        // When the payment type is EMPRESA, the confirm layout has no method selector.
        // group_metodos_pago then stays null and no tipoPago is sent.
        if(reserva.getTipoPago() == Estados.TipoPago.EMPRESA) {
            mView = inflater.inflate(R.layout.v_reserva_pago_confirm, container, false);
        } else {
            mView = inflater.inflate(R.layout.v_reserva_pago, container, false);
            group_metodos_pago = (RadioGroup) mView.findViewById(R.id.group_metodos_pago);
        }

        tv_tarifa = (TextView) mView.findViewById(R.id.tv_tarifa);
        tv_tarifa.setText(reserva.getPrecioTotalFormat());

        Button btnAccept = (Button) mView.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Request req = new Post(EndPoints.reserva);
                // Example: a card payment posts estadoReserva=PROCESO_PAGADO and tipoPago=TARJETA,
                // while the EMPRESA layout sends estadoReserva alone.
                req.addParam("estadoReserva", Reserva.PROCESO_PAGADO);
                if(group_metodos_pago != null) {
                    // Sends PARTICULAR when the cash option is checked and TARJETA otherwise,
                    // including when nothing is checked.
                    if (group_metodos_pago.getCheckedRadioButtonId() == R.id.rb_efectivo) {
                        req.addParam("tipoPago", Estados.TipoPago.PARTICULAR);
                    } else {
                        req.addParam("tipoPago", Estados.TipoPago.TARJETA);
                    }
                }

                new GAsyncTask() {
                    @Override
                    protected boolean onSuccess(JSONObject result) throws Exception {
                        // Uses the id of the reservation read in onCreateView.
                        mListener.onFinalizar(reserva.getId());
                        return true;
                    }
                }.executeQueue(req, "setEstadoReserva:"+ Reserva.PROCESO_PAGADO);
            }
        });

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the same listener interface as ReservaActivaFrg; a host without it throws.
        if (context instanceof ReservaActivaFrg.OnMainListener) {
            this.mListener = (ReservaActivaFrg.OnMainListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
