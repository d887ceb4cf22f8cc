/*
 * Shows one reservation's details along with a chat button that displays a message count. The
 * reservation is fetched on every onResume, using the Intent's idReserva or, failing that, the id
 * of the last reservation cached in SharedPref. Each successful fetch re-caches the data, fills
 * reserva_select and rebinds the views through initView.
 */
package cl.garrotro.conductor;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import cl.garrotro.conductor.ViewsHolder.ReservaDetalleViewHolder;
import cl.garrotro.conductor.ViewsHolder.ReservaViewHolder;
import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.request.Get;

import org.json.JSONObject;

public class ReservaDetalles
        extends
        mBaseActivity {
    protected View              detalleReserva;
    /**
     * Created up front so the SharedPref fallback in cargarReserva can load into it before any
     * fetch.
     */
    protected Reserva           reserva_select	= new Reserva();
    ReservaViewHolder           reservaViewHolder;
    View                        fa_viaje_curso;
    String						estado_reserva	;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detalleReserva = setCenterView(R.layout.v_reserva_detalle);
        reservaViewHolder = new ReservaDetalleViewHolder(detalleReserva);
        // The in-progress-trip button is optional in the layout; when it is present it starts
        // hidden.
        fa_viaje_curso = findViewById(R.id.fa_viaje_curso);
        if (fa_viaje_curso != null) {
            fa_viaje_curso.setVisibility(View.GONE);
            fa_viaje_curso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.getOption(R.id.opReservaProcesandoseMap);

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so the details and the message count refresh after coming back
        // from MessagesList.
        cargarReserva();

    }

    protected void cargarReserva() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt yields 0 when "idReserva" is absent, so a missing id and an id of 0 both take
            // the cached fallback. With no extras at all, nothing is loaded.
            int load_reserva = extras.getInt("idReserva");
            if(load_reserva > 0 ){
            	 loadData(load_reserva);
            } else {
                // fall back to the last reservation stored locally
                reserva_select.loadData(SharedPref.getValue("reserva"));
            	 loadData(reserva_select.getId());
            }
        }        
    }

    void loadData(int id) {
        // The reservation id is formatted into the reserva_detalles pattern to build the request
        // path.
        Get get = new Get(String.format(EndPoints.reserva_detalles, id));
        new GAsyncTask() {

            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
				// The raw "data" string is stored before parsing, so the fallback in cargarReserva
				// reads the most recently fetched reservation.
				SharedPref.putValue("reserva", result.getString("data"));
				reserva_select.loadData(result.getJSONObject("data"));
                initView();
                 return true;
            }
        }.executeQueue(get);
    }

    protected void initView() {
        reservaViewHolder.bindRecyclerView(this, reserva_select);
        listMensajes();
    }

    protected void listMensajes(){
    	Button mensajes = findViewById(R.id.btnChat);
    	mensajes.setTypeface(AppGarrotro.getFont());
    	// The listener is set again on every load, and the click reads reserva_select's id when it
    	// happens, so it follows the latest data.
    	mensajes.setOnClickListener(new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
				Intent i = new Intent(ReservaDetalles.this, MessagesList.class);
				i.putExtra("idReserva", reserva_select.getId());
				startActivity(i);
			}
		});
    	int cantidad_mensajes= reserva_select.getCantidadMensajes();
    	// The label is reset to the plain icon first, so a count from an earlier load does not
    	// linger when the new count is 0.
    	mensajes.setText(R.string.icon_mensajes);
    	if( cantidad_mensajes > 0){
    		CharSequence tx =	getString(R.string.icon_mensajes);
    	
    			// For a count of 3, the label becomes the icon text followed by a small red "(3)",
    			// rendered through Html.fromHtml.
    			mensajes.setText(Html.fromHtml(tx+" <small><font color=\"#FF4848\">("+cantidad_mensajes+
                  ")</font></small>")); 
    		
    	}
    	
    }
}
