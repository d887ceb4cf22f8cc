/*
 * Screen listing the driver's finished reservations as cards in a paged RecyclerView. The pager is
 * built once in onCreate, and it reloads from the finished-reservations endpoint on every
 * onResume, so coming back to the screen refreshes the list.
 */
package cl.garrotro.conductor;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import cl.garrotro.conductor.ViewsHolder.ReservaViewHolder;
import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.GListRecyclerViewPager;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.adapters.VerticalSpaceItemDecoration;

public class HistorialList extends mBaseActivity {

    /**
     * Spacing handed to the item decoration, placed between consecutive cards.
     */
    private final static int VERTICAL_ITEM_SPACE = 32;
    RecyclerViewAdapter<Reserva> adapter;

    private RecyclerView recyclerView;
    private GListRecyclerViewPager myListPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCenterView(R.layout.recycler_view);
        recyclerView = (RecyclerView) findViewById(R.id.RecView);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

        adapter = new RecyclerViewAdapter<>(this, R.layout.fila_reservas_carview, ReservaViewHolder.class);
        myListPager = new GListRecyclerViewPager(recyclerView, adapter, Reserva.class) {
            @Override
            public void OnClickPos(int positionAdapter) {

            }
        };
        // Paging is switched on here in onCreate, before the first load runs in onResume.
        myListPager.activePager(10);


    }

    @Override
    public void onResume() {
        super.onResume();

        myListPager.load(EndPoints.reservas_finalizadas, null);
    }
}
