/*
 * Lists available vehicles and assigns the chosen one to the user. Each onResume reloads the list
 * from vehiculosDisponibles through a GListRecyclerViewPager bound to the adapter. Tapping a row
 * asks for confirmation, showing the vehicle's model. Confirming sends asignar_vehiculo/{id}; on
 * success it stores the vehicle on the user, calls AppState.getOption(R.id.opMyVehiculo) and
 * closes the screen.
 */
package cl.garrotro.conductor;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import cl.garrotro.conductor.ViewsHolder.VehiculoViewHolder;
import cl.garrotro.conductor.entities.Vehiculo;
import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GDialogQuest;
import es.garnelor.mylibrary.GListRecyclerViewPager;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class VehiculosDisponibles extends mBaseActivity {

    GListRecyclerViewPager myListPager;

    RecyclerView recyclerView;
    RecyclerViewAdapter<Vehiculo> adapter;
    /**
     * Set on each tap and read again when the confirmation callback runs, so it holds the most
     * recently tapped vehicle.
     */
    Vehiculo vehiculo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setCenterView(R.layout.recycler_view);

        recyclerView = (RecyclerView) findViewById(R.id.RecView);

        adapter = new RecyclerViewAdapter<>(this, R.layout.fila_vehiculo, VehiculoViewHolder.class);

        myListPager = new GListRecyclerViewPager(recyclerView, adapter, Vehiculo.class) {

            @Override
            public void OnClickPos(int position) {

                // The tapped position indexes the adapter, the same list the pager fills.
                vehiculo = adapter.getItem(position);

                new GDialogQuest(getString(R.string.seleccionar_vehiculos)+" "+vehiculo.getModelo(), new Callback() {
                    @Override
                    public void execute(Object result) {
                        seleccionarDisponibles(vehiculo);
                    }
                }).show();
            }
        };
    }



    @Override
    public void onResume() {
        super.onResume();

        Request req = new Get("vehiculosDisponibles");

        // Loading here rather than in onCreate refreshes the list each time the screen is shown
        // again.
        myListPager.load(req,getString(R.string.cargando_vehiculo_disp));
    }

    // Asigna en el servidor el vehiculo seleccionado al usuario.
    public void seleccionarDisponibles(final Vehiculo vehiculo) {
        // Example: vehicle id 7 gives the path asignar_vehiculo/7.
        Get get = new Get(String.format("asignar_vehiculo/%d", vehiculo.getId()));
        new GAsyncTask(getString(R.string.seleccionando_vehiculo)) {

            @Override
            protected boolean onSuccess(JSONObject result)throws Exception {


                // The user's vehicle is changed locally only inside onSuccess, after the server
                // call has succeeded.
                AppGarrotro.getUser_2().setVehiculo(vehiculo);
                AppState.getOption(R.id.opMyVehiculo);

                // Finishing closes this list and returns to the screen that opened it.
                VehiculosDisponibles.this.finish();
                return true;
            }
        }.executeQueue(get);
    }



}
