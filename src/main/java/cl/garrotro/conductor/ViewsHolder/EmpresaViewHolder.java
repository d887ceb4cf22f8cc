/*
 * Shows one company in a list row. The constructor finds the title, RUT and balance views once.
 * Each bind first runs the parent bind, then casts the entity to Empresa and writes the three
 * values, with a fixed label in front of the balance.
 */
package cl.garrotro.conductor.ViewsHolder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Empresa;

import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;

public class EmpresaViewHolder extends RecyclerViewCustom {

    TextView tv_title;
    TextView tv_rut;
    TextView tv_saldo;


    public EmpresaViewHolder(View itemView) {
        super(itemView);
        tv_title = (TextView) itemView.findViewById(R.id.tv_title);
        tv_rut = (TextView) itemView.findViewById(R.id.tv_rut);
        tv_saldo = (TextView) itemView.findViewById(R.id.tv_saldo);
    }

    @Override
    public void bindRecyclerView(Context ctx, final RecyclerEntity entity) {
        super.bindRecyclerView(ctx, entity);
        // The cast requires the adapter to hold only Empresa entities; any other entity type
        // throws ClassCastException here.
        Empresa empresa = (Empresa) entity;
        tv_title.setText(empresa.getTitle());
        tv_rut.setText(empresa.getRut());
        tv_saldo.setText("Saldo disponible: $ "+empresa.getSaldo());
    }


}
