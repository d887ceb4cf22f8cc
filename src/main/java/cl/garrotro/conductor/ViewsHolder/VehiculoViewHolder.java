/*
 * Binds one Vehiculo to a row layout. The constructor looks up the five TextViews once by id.
 * bindRecyclerView runs the base binding first, then copies the entity's five text fields into
 * those views.
 */
package cl.garrotro.conductor.ViewsHolder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Vehiculo;

import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;

/**
 * A vehicle's plate, make, model, colour and type: MyVehiculo's view and VehiculosDisponibles'
 * rows.
 */
public class VehiculoViewHolder extends RecyclerViewCustom {

    TextView tv_patente;
    TextView tv_marca;
    TextView tv_modelo;
    TextView tv_color;
    TextView tv_tipo;

    public VehiculoViewHolder(View itemView) {
        super(itemView);
        // The inflated layout must contain all five ids. A missing id leaves its field null, and
        // bindRecyclerView then fails on setText.
        tv_patente = (TextView) itemView.findViewById(R.id.tv_patente);
        tv_marca = (TextView) itemView.findViewById(R.id.tv_marca);
        tv_modelo = (TextView) itemView.findViewById(R.id.tv_modelo);
        tv_color = (TextView) itemView.findViewById(R.id.tv_color);
        tv_tipo = (TextView) itemView.findViewById(R.id.tv_tipo);
    }

    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity entity) {
        super.bindRecyclerView(ctx, entity);
        // The cast throws ClassCastException for any other RecyclerEntity, so this holder only
        // suits lists whose entities are Vehiculo.
        Vehiculo vehiculo = (Vehiculo) entity;
        tv_patente.setText(vehiculo.getMatricula());
        tv_marca.setText(vehiculo.getMarca());
        tv_modelo.setText(vehiculo.getModelo());
        tv_color.setText(vehiculo.getColor());
        tv_tipo.setText(vehiculo.getTipo());
    }
}
