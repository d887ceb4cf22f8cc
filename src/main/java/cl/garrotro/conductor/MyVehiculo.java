/*
 * Shows the signed-in driver's vehicle from the cached user: when there is a vehicle, its data is
 * bound into the layout through a view holder, otherwise the data block is hidden and an
 * empty-state view is shown.
 */
package cl.garrotro.conductor;

import android.os.Bundle;
import android.view.View;

import cl.garrotro.conductor.ViewsHolder.VehiculoViewHolder;
import cl.garrotro.conductor.entities.Vehiculo;
import cl.garrotro.conductor.utils.mBaseActivity;

public class MyVehiculo extends mBaseActivity {

    Vehiculo myVehiculo;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View mView = setCenterView(R.layout.v_myvehiculo);

        // getUser_2 always returns a user object, so only the vehicle needs a null check.
        myVehiculo =  AppGarrotro.getUser_2().getVehiculo() ;

        if(myVehiculo != null) {
            VehiculoViewHolder vehiculoViewHolder = new VehiculoViewHolder(mView);
            vehiculoViewHolder.bindRecyclerView(MyVehiculo.this, myVehiculo);
        } else {
            findViewById(R.id.dataVehiculo).setVisibility(View.GONE);
            findViewById(R.id.emptyElement).setVisibility(View.VISIBLE);
        }


    }
}
