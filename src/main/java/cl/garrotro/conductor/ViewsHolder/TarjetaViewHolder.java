/*
 * Card row that reuses the library title holder for its text and adds a primary-card marker. The
 * marker is shown only for the primary card, after the parent bind.
 */
package cl.garrotro.conductor.ViewsHolder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Tarjeta;

import es.garnelor.mylibrary.ViewsHolder.TitleViewHolder;
import es.garnelor.mylibrary.adapters.RecyclerEntity;

public class TarjetaViewHolder extends TitleViewHolder {

    View isPrimary;

    public TarjetaViewHolder(View itemView) {
        super(itemView);
        // The cast requires the isPrimary view to be a TextView, even though the field is declared
        // as View.
        isPrimary = (TextView) itemView.findViewById(R.id.isPrimary);

    }

    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity entity) {

        super.bindRecyclerView(ctx, entity);
        Tarjeta tar = (Tarjeta) entity;

        if ( !tar.isPrimary() ) {
            // Both branches set visibility, so a recycled row does not keep the marker from a
            // previous card.
            isPrimary.setVisibility(View.GONE);
        } else {
            isPrimary.setVisibility(View.VISIBLE);
        }
    }


}
