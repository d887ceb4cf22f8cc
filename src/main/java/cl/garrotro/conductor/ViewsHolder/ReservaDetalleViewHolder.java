/*
 * Detail-screen version of the reservation card. It reuses all of the parent's binding. Then it
 * replaces the title with the state title, writes the contact date into its own view and
 * highlights that date for scheduled or to-be-coordinated reservations.
 */
package cl.garrotro.conductor.ViewsHolder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cl.garrotro.conductor.R;
import cl.garrotro.conductor.entities.Reserva;

import es.garnelor.mylibrary.adapters.RecyclerEntity;

public class ReservaDetalleViewHolder extends ReservaViewHolder {

    private TextView viaje_fecha_inicio;

    public ReservaDetalleViewHolder(View itemView) {
        super(itemView);
        this.viaje_fecha_inicio = (TextView) itemView.findViewById(R.id.viaje_fecha_inicio);
    }

    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity object) {

        Reserva reserva = (Reserva) object;
        // The parent bind must run first, because this method then overwrites the title that the
        // parent set to the contact date.
        super.bindRecyclerView(ctx,object);
        viaje_title.setText(reserva.getStateTitle());
        viaje_fecha_inicio.setText(reserva.getFechaContactoFormat());

        // Reservations of type AGENDADA or COORDINAR get the accent background. All others get
        // resource 0, which clears it so a recycled row does not keep an old highlight.
        if (reserva.getCaracterReserva() == Reserva.AGENDADA || reserva.getCaracterReserva() == Reserva.COORDINAR) {
            viaje_fecha_inicio.setBackgroundResource(R.color.accent_light);
        } else {
            viaje_fecha_inicio.setBackgroundResource(0);
        }
        // Makes the person name visible even when the parent hid it for an empty name or a payment
        // type other than EMPRESA.
        viaje_persona.setVisibility(View.VISIBLE);

    }
}
