/*
 * Shows the reservation in progress as four steps: accepted, contact, departure and arrival.
 * Finished steps are painted in one colour with their formatted times, and the current step is
 * painted in another with a running Cronometro. The reservation is the shared object from
 * AppState, and updateView refills it from the "reserva" argument before initStates redraws.
 * Tapping the current step's button, or picking a state action in the popup menu, goes through
 * doAction. doAction posts the next state and forwards the reply's "data" to the host through
 * OnMainListener. From the arrival state onward the step panel is hidden and ReservaPagoFrg is
 * embedded as a child fragment.
 */
package cl.garrotro.conductor.frg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cl.garrotro.conductor.AppState;
import cl.garrotro.conductor.EndPoints;
import cl.garrotro.conductor.MessagesList;
import cl.garrotro.conductor.R;
import cl.garrotro.conductor.ViewsHolder.ReservaDetalleViewHolder;
import cl.garrotro.conductor.ViewsHolder.ReservaViewHolder;
import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.utils.Cronometro;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GDialog;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.json.JSONObject;

public class ReservaActivaFrg extends Fragment {
    /**
     * The host activity must implement this, or onAttach throws. onUpdateState receives the
     * server's "data" after a state post from doAction. onFinalizar receives the reservation id
     * once ReservaPagoFrg's payment post succeeds.
     */
    public interface OnMainListener {
        void onUpdateState(String data);
        void onFinalizar(int idReserva);
    }

    View mView;
    ReservaViewHolder reservaViewHolder;
    /**
     * This is the reservation held by AppState, and ReservaPagoFrg reads the same object;
     * updateView loads this fragment's argument text into it before every redraw.
     */
    Reserva reserva;

    View btn_aceptado, btn_contacto, btn_llegada, btn_salida, layout_data, layout_more;
    TextView viaje_title;
    ImageView icon_aceptado, icon_contacto, icon_llegada, icon_salida;
    TextView tv_aceptado, tv_contacto, tv_llegada, tv_salida;
    /**
     * Timer on the current step's label; each state redraw calls Stop on the previous one before
     * replacing it, and onDetach stops the last one.
     */
    Cronometro cronometro;

    /**
     * colorA (accent) marks the current step and colorP (primary_light) marks completed steps.
     */
    int colorA, colorP;

    private OnMainListener mListener;

    /**
     * Stores the reservation text under "reserva", which getReservaData reads back; without these
     * arguments getReservaData returns null.
     */
    public static ReservaActivaFrg newInstance(String data) {
        ReservaActivaFrg inst = new ReservaActivaFrg();
        Bundle args = new Bundle();
        args.putString("reserva", data);
        inst.setArguments(args);
        return inst;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.v_reserva_en_proceso, container, false);

        reservaViewHolder = new ReservaDetalleViewHolder(mView);
        reserva = AppState.getReserva();

        layout_data = mView.findViewById(R.id.layout_data);
        layout_more = mView.findViewById(R.id.layout_more);
        viaje_title = (TextView) mView.findViewById(R.id.viaje_title);
        // The state is read before updateView loads the argument data, so this choice uses
        // whatever state the shared reservation already holds.
        int estado = reserva.getEstadoReserva();
        // In the arrival and paid states the title gets no click listener, so the extra panel
        // cannot be toggled; every other state wires it through titleToggle.
        if(estado == Reserva.PROCESO_LLEGADA || estado == Reserva.PROCESO_PAGADO) {
        } else {
            titleToggle();
        }

        View viaje_menu = mView.findViewById(R.id.viaje_menu);
        viaje_menu.setVisibility(View.VISIBLE);
        viaje_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });

        // Each button's tag is the state it advances to: aceptado to EN_PROCESO, contacto to
        // PROCESO_CONTACTO, salida to PROCESO_SALIDA, llegada to PROCESO_LLEGADA.
        btn_aceptado = mView.findViewById(R.id.btn_aceptado);
        btn_aceptado.setTag(R.id.tag_value, Reserva.EN_PROCESO);
        btn_contacto = mView.findViewById(R.id.btn_contacto);
        btn_contacto.setTag(R.id.tag_value, Reserva.PROCESO_CONTACTO);
        btn_salida = mView.findViewById(R.id.btn_salida);
        btn_salida.setTag(R.id.tag_value, Reserva.PROCESO_SALIDA);
        btn_llegada = mView.findViewById(R.id.btn_llegada);
        btn_llegada.setTag(R.id.tag_value, Reserva.PROCESO_LLEGADA);

        icon_aceptado = (ImageView) mView.findViewById(R.id.icon_aceptado);
        tv_aceptado = (TextView) mView.findViewById(R.id.tv_aceptado);
        icon_contacto = (ImageView) mView.findViewById(R.id.icon_contacto);
        tv_contacto = (TextView) mView.findViewById(R.id.tv_contacto);
        icon_llegada = (ImageView) mView.findViewById(R.id.icon_llegada);
        tv_llegada = (TextView) mView.findViewById(R.id.tv_llegada);
        icon_salida = (ImageView) mView.findViewById(R.id.icon_salida);
        tv_salida = (TextView) mView.findViewById(R.id.tv_salida);

        // These colours are resolved from the activity and must be set before updateView, because
        // initStates paints with them.
        colorP = ContextCompat.getColor(getActivity(), R.color.primary_light);
        colorA = ContextCompat.getColor(getActivity(), R.color.accent);

        // Runs last because initStates uses every view and colour looked up above.
        updateView();

        return mView;
    }

    /**
     * Toggle panel titulo.
     */
    void titleToggle() {
        viaje_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the extra panel between VISIBLE and GONE and swaps the title's
                // left icon to match; showToolTip checks the same visibility.
                if (layout_more.getVisibility() == View.GONE) {
                    layout_more.setVisibility(View.VISIBLE);
                    viaje_title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_less_black_24dp, 0, 0, 0);
                } else {
                    layout_more.setVisibility(View.GONE);
                    viaje_title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_more_black_24dp, 0, 0, 0);
                }
            }
        });
    }

    View.OnClickListener clickBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a selected button acts, and its tag gives the state to post.
            if(v.isSelected()) {
                doAction((int) v.getTag(R.id.tag_value));
            }
        }
    };

    /**
     * Posts the requested state, queued under a key that includes the state. The listener receives
     * the response "data" only if it is non-empty. onDetach keeps the listener, so the answer still
     * reaches the activity when Home replaced this fragment while the request was in flight.
     */
    void doAction(final int state) {
        Request req = new Post(EndPoints.reserva);
        req.addParam("estadoReserva", String.valueOf(state));
        new GAsyncTask() {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                if(mListener != null && !Utils.isEmpty(result, "data")) {
                    mListener.onUpdateState(result.get("data").toString());
                }
                return true;
            }
        }.executeQueue(req, "setEstadoReserva:" + state);
    }

    /**
     * Completed steps get colorP and their formatted times, the current step gets colorA and a new
     * Cronometro, and selection plus clickBtn move from the previous button to the current one.
     * Example: at PROCESO_CONTACTO, aceptado and contacto show their times, and salida holds the
     * timer. btn_salida then posts PROCESO_SALIDA when tapped.
     */
    void initStates(View mView) {
        int state = reserva.getEstadoReserva();
        // No step is complete yet, so this branch changes no colours; it only starts the timer and
        // selects btn_aceptado.
        if(state == Reserva.CONDUCTOR_ASIGNADO ) {
            // The old timer is stopped before the field is overwritten, because the field is its
            // only reference here.
            if(cronometro != null) { cronometro.Stop(); }
            cronometro = new Cronometro(reserva.getTiempoAceptado(), tv_aceptado);

            btn_aceptado.setSelected(true);
            btn_aceptado.setOnClickListener(clickBtn);

            // The hint is the reservation's state help; showToolTip drops it while the extra panel
            // is collapsed.
            showToolTip(btn_aceptado, reserva.getStateHelp());
        } else if(state == Reserva.EN_PROCESO ) {
            icon_aceptado.setColorFilter(colorP);
            tv_aceptado.setTextColor(colorP);
            icon_contacto.setColorFilter(colorA);
            tv_contacto.setTextColor(colorA);

            tv_aceptado.setText(reserva.getTiempoAceptadoF());

            if(cronometro != null) { cronometro.Stop(); }
            cronometro = new Cronometro(reserva.getTiempoContacto(), tv_contacto);

            btn_aceptado.setSelected(false);
            btn_aceptado.setOnClickListener(null);
            btn_contacto.setSelected(true);
            btn_contacto.setOnClickListener(clickBtn);

            showToolTip(btn_contacto, reserva.getStateHelp());
        }
        else if(state == Reserva.PROCESO_CONTACTO) {
            icon_aceptado.setColorFilter(colorP);
            tv_aceptado.setTextColor(colorP);
            icon_contacto.setColorFilter(colorP);
            tv_contacto.setTextColor(colorP);
            icon_salida.setColorFilter(colorA);
            tv_salida.setTextColor(colorA);

            tv_aceptado.setText(reserva.getTiempoAceptadoF());
            tv_contacto.setText(reserva.getTiempoContactoF());
            if(cronometro != null) { cronometro.Stop(); }
            cronometro = new Cronometro(reserva.getTiempoSalida(), tv_salida);

            btn_contacto.setSelected(false);
            btn_contacto.setOnClickListener(null);
            btn_salida.setSelected(true);
            btn_salida.setOnClickListener(clickBtn);

            showToolTip(btn_salida, reserva.getStateHelp());
        }
        else if(state == Reserva.PROCESO_SALIDA) {
            icon_aceptado.setColorFilter(colorP);
            tv_aceptado.setTextColor(colorP);
            icon_contacto.setColorFilter(colorP);
            tv_contacto.setTextColor(colorP);
            icon_salida.setColorFilter(colorP);
            tv_salida.setTextColor(colorP);
            icon_llegada.setColorFilter(colorA);
            tv_llegada.setTextColor(colorA);

            tv_aceptado.setText(reserva.getTiempoAceptadoF());
            tv_contacto.setText(reserva.getTiempoContactoF());
            tv_salida.setText(reserva.getTiempoSalidaF());
            if(cronometro != null) { cronometro.Stop(); }
            cronometro = new Cronometro(reserva.getTiempoTermino(), tv_llegada);

            btn_salida.setSelected(false);
            btn_salida.setOnClickListener(null);
            btn_llegada.setSelected(true);
            btn_llegada.setOnClickListener(clickBtn);

            showToolTip(btn_llegada, reserva.getStateHelp());
        }
        else if(state == Reserva.PROCESO_LLEGADA || state == Reserva.PROCESO_PAGADO || state == Reserva.CONFIRMA_PAGO || state == Reserva.VALORADO ) {
            proceso_llegada(ReservaPagoFrg.newInstance(), "pago");
        }
    }

    /**
     * Marca todas las etapas como completadas y muestra el fragmento indicado.
     */
    public void proceso_llegada(Fragment frg, String tag) {

        icon_aceptado.setColorFilter(colorP);
        tv_aceptado.setTextColor(colorP);
        icon_contacto.setColorFilter(colorP);
        tv_contacto.setTextColor(colorP);
        icon_salida.setColorFilter(colorP);
        tv_salida.setTextColor(colorP);
        icon_llegada.setColorFilter(colorP);
        tv_llegada.setTextColor(colorP);

        tv_aceptado.setText(reserva.getTiempoAceptadoF());
        tv_contacto.setText(reserva.getTiempoContactoF());
        tv_salida.setText(reserva.getTiempoSalidaF());
        tv_llegada.setText(reserva.getTiempoTerminoF());
        // The timer is stopped and no new one is started, because no step remains in progress.
        if(cronometro != null) { cronometro.Stop(); }

        // btn_llegada stays selected as the final step but loses its listener, so tapping it posts
        // nothing; btn_aceptado and btn_contacto are left untouched here.
        btn_salida.setSelected(false);
        btn_llegada.setSelected(true);
        btn_llegada.setOnClickListener(null);

        // trayecto terminado, mostrar cobro
        layout_data.setVisibility(View.GONE);

        // Replaces whatever child sits in layout_fragment; each later updateView in these states
        // puts a new ReservaPagoFrg there under the same tag "pago".
        getChildFragmentManager().beginTransaction()
                .replace(R.id.layout_fragment, frg, tag)
                .commit();
    }

    void showToolTip(View target, String title){
        // Skipped while layout_more is GONE, so hints only appear with the extra panel open.
        if (layout_more.getVisibility() == View.GONE) {
            return;
        }

        // Every step reuses tooltip id 101; the timings are milliseconds: shown after 2000,
        // activated after 3000, and 10000 passed with the close policy.
        Tooltip.make(getActivity(),
                new Tooltip.Builder(101)
                        .anchor(target, Tooltip.Gravity.BOTTOM)
                        .closePolicy(new Tooltip.ClosePolicy()
                                        .insidePolicy(true, false)
                                        .outsidePolicy(true, false),
                                10000L)
                        .activateDelay(3000L)
                        .showDelay(2000L)
                        .text(title)
                        .maxWidth(500)
                        .withArrow(true)
                        .withOverlay(true)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withStyleId(R.style.mToolTipLayoutStyle)
                        .build()
        )
                .show();
    }

    /**
     * Messages and Observations are added with order 100, so the state actions, ordered 1 to 3,
     * are listed first. The actions advance state through doAction just like the step buttons:
     * opAceptar to EN_PROCESO, opContacto to PROCESO_CONTACTO, opIniciar to PROCESO_SALIDA,
     * opTerminar to PROCESO_LLEGADA.
     */
    void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenu().
                add(0, R.id.menu_mensajes, 100, getString(R.string.mensajes)).
                setIcon(R.drawable.ic_mail_black_24dp);
        popup.getMenu().
                add(0, R.id.opObservaciones, 100, getString(R.string.observaciones)).
                setIcon(R.drawable.ic_comment_black_24dp);
        // This state decides the extra actions; arrival, paid and later states add none, leaving
        // only Messages and Observations.
        int state = reserva.getEstadoReserva();
        if(state == Reserva.CONDUCTOR_ASIGNADO ) {
            popup.getMenu().
                    add(0, R.id.opAceptar, 1, getString(R.string.accept)).
                    setIcon(R.drawable.ic_done_black_24dp);
            popup.getMenu().
                    add(0, R.id.menu_cancelar, 2, getString(R.string.cancel)).
                    setIcon(R.drawable.ic_close_black_24dp);

        } else if(state == Reserva.EN_PROCESO ) {
            popup.getMenu().
                    add(0, R.id.opContacto, 1, getString(R.string.menu_contacto)).
                    setIcon(R.drawable.ic_volume_up_black_24dp);
        }
        else if(state == Reserva.PROCESO_CONTACTO) {
            popup.getMenu().
                    add(0, R.id.opIniciar, 1, getString(R.string.menu_iniciar)).
                    setIcon(R.drawable.ic_adjust_black_24dp);
            // At PROCESO_CONTACTO the contact option stays available and posts PROCESO_CONTACTO
            // again.
            popup.getMenu().
                    add(0, R.id.opContacto, 2, getString(R.string.menu_contacto)).
                    setIcon(R.drawable.ic_volume_up_black_24dp);
            popup.getMenu().
                    add(0, R.id.opLLamar, 3, getString(R.string.menu_llamar)).
                    setIcon(R.drawable.ic_phone_black_24dp);

        }
        else if(state == Reserva.PROCESO_SALIDA) {
            popup.getMenu().
                    add(0, R.id.opTerminar, 1, getString(R.string.menu_finalizar)).
                    setIcon(R.drawable.ic_place_black_24dp);

        }
        else if(state == Reserva.PROCESO_LLEGADA) {
        }
        else if(state == Reserva.PROCESO_PAGADO) {
        }
        Utils.setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.opAceptar:
                        doAction(Reserva.EN_PROCESO);
                        break;
                    case R.id.opContacto:
                        doAction(Reserva.PROCESO_CONTACTO);
                        break;
                    case R.id.opIniciar:
                        doAction(Reserva.PROCESO_SALIDA);
                        break;
                    case R.id.opLLamar:
                        // Sends a GET to the linea_baja endpoint; the response is not used.
                        Request req = new Get(EndPoints.linea_baja);
                        new GAsyncTask() {
                            @Override
                            protected boolean onSuccess(JSONObject result) throws Exception {

                                return true;
                            }
                        }.executeQueue(req);
                        break;
                    case R.id.opObservaciones:
                        String observaciones = reserva.getObservaciones();
                        // An empty observation is replaced by the observaciones_empty text, so the
                        // dialog is never blank.
                        if(Utils.isEmpty(observaciones)) {
                            observaciones = getString(R.string.observaciones_empty);
                        }
                        new GDialog(observaciones, getString(R.string.observaciones)).show();
                        break;
                    case R.id.opTerminar:
                        doAction(Reserva.PROCESO_LLEGADA);
                        break;
                    case R.id.menu_mensajes:
                        Intent intent = new Intent(getActivity(), MessagesList.class);
                        // MessagesList receives the reservation id as the "idReserva" extra.
                        intent.putExtra("idReserva", reserva.getId());
                        startActivity(intent);
                        break;
                    case R.id.menu_cancelar:
                        // Shown through the child fragment manager under the tag "cancelReserva".
                        CancelarReservaDialogFrg.newInstance().show(getChildFragmentManager(), "cancelReserva");
                        break;
                }
                // Returns true for every item, including ids that no case handles.
                return true;
            }
        });
        popup.show();
    }

    /**
     * The order matters: loadData refreshes the shared reservation first, and then the holder and
     * initStates read it. Each later call rebuilds the timer and, in the arrival states, replaces
     * the child fragment.
     */
    public void updateView() {
        reserva.loadData(getReservaData());
        reservaViewHolder.bindRecyclerView(getActivity(), reserva);
        initStates(mView);
    }

    /**
     * Returns null when the fragment has no arguments, and updateView then passes that null to
     * loadData.
     */
    public String getReservaData() {
        Bundle ext = getArguments();
        if(ext != null) {
            return ext.getString("reserva");
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement OnMainListener fails here, at attach time.
        if (context instanceof OnMainListener) {
            this.mListener = (OnMainListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the timer is stopped here.
        if(cronometro != null) { cronometro.Stop(); }
    }
}
