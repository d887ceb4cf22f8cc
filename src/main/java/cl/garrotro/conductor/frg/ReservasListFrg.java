/*
 * Shows one list of the driver's reservations, chosen by the menu id passed as the "actionId"
 * argument. Rows are inflated from fila_reservas_carview and bound by ReservaViewHolder through a
 * generic adapter. A GListRecyclerViewPager fetches Reserva items from the chosen URL. Loading
 * happens in onResume, so the list is requested again each time the fragment resumes; row taps do
 * nothing.
 */
package cl.garrotro.conductor.frg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cl.garrotro.conductor.EndPoints;
import cl.garrotro.conductor.R;
import cl.garrotro.conductor.ViewsHolder.ReservaViewHolder;
import cl.garrotro.conductor.entities.Reserva;

import es.garnelor.mylibrary.GListRecyclerViewPager;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.adapters.VerticalSpaceItemDecoration;

public class ReservasListFrg extends Fragment {
    /**
     * Spacing passed to the decoration that separates rows.
     */
    private static final int VERTICAL_ITEM_SPACE = 32;
    private RecyclerView recyclerView;
    RecyclerViewAdapter<Reserva> adapter;
    private GListRecyclerViewPager myListPager;
    private int action;
    private int titleIdr;

    private String url_load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = (RecyclerView) mView.findViewById(R.id.RecView);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        adapter = new RecyclerViewAdapter<>(getActivity(), R.layout.fila_reservas_carview, ReservaViewHolder.class);

        myListPager = new GListRecyclerViewPager(recyclerView, adapter, Reserva.class) {
            @Override
            public void OnClickPos(int position) {
            }
        };
        myListPager.setShowMessage(false);

        // Defaults to 0 when there are no arguments. An id without a list leaves url_load null.
        action = getActionId();
        // Two lists use EndPoints constants, while the pending, confirmed and entered lists use
        // literal paths.
        switch(action) {
            case R.id.opReservasAnuladas: url_load = EndPoints.reservas_anuladas; break;
            case R.id.opReservasFinalizadas: url_load = EndPoints.reservas_finalizadas; break;
            case R.id.opReservasPendientes: url_load = "/conductores/reservas/pendiente"; break;
            case R.id.opReservasConfirmadas: url_load = "/conductores/reservas/confirmada"; break;
            case R.id.opReservasIngresadas: url_load = "/conductores/reservas/ingresada"; break;
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having already set myListPager and url_load.
        myListPager.load(url_load, null);
    }

    public int getActionId() {
        Bundle ext = getArguments();
        if(ext != null) {
            // A missing "actionId" key also yields 0, which matches no case in the switch.
            return ext.getInt("actionId", 0);
        }
        return 0;
    }
}
