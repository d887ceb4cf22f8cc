/*
 * Chat screen that lists either all of the driver's messages or, when an "idReserva" extra is
 * present, the messages of one reservation. The URL is fixed once in onCreate and used by an
 * inverse pager that starts scrolled to the bottom. updateView either fetches the next page during
 * a swipe refresh or clears the list and loads it from scratch. Sending posts the text, empties
 * the input and reloads the list on success.
 */
package cl.garrotro.conductor;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cl.garrotro.conductor.ViewsHolder.MessageViewHolder;
import cl.garrotro.conductor.entities.Mensaje;
import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GListInverseRecyclerViewPager;
import es.garnelor.mylibrary.GListRecyclerViewPager;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class MessagesList extends mBaseActivity {

    RecyclerViewAdapter<Mensaje> adapter;

    String urlLoad;
    private int reserva_id;
    private GListRecyclerViewPager myListPager;
    private EditText et_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCenterView(R.layout.v_messages);


        reserva_id = getExtReservaId();



        urlLoad = EndPoints.mensajes;
        if (reserva_id > 0) {
            // For id 7 this gives "/conductores/mensajes/reserva/7" and sets the reservation
            // title.
            urlLoad += "/reserva/" + reserva_id;
            setTitle(getString(R.string.title_mensajesR));
        }


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecView);
        adapter = new RecyclerViewAdapter<>(this, R.layout.list_row_chat, MessageViewHolder.class);
        myListPager = new GListInverseRecyclerViewPager(recyclerView, adapter, Mensaje.class) {

            @Override
            public void OnClickPos(int positionAdapter) {
            }

        };

        et_message = (EditText)findViewById(R.id.et_message);
        View layout_message = findViewById(R.id.layout_message);

        View btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(clickSend);

        Bundle ext = getIntent().getExtras();
        // When opened from the history option, the input area is hidden and the screen is
        // read-only.
        if (ext != null && ext.getInt("actionParentId") == R.id.opHistorial ){
            layout_message.setVisibility(View.GONE);
        }
        // Paging is switched on with 5, and the view is scrolled to the bottom before any data is
        // loaded.
        myListPager.activePager(5);
        myListPager.scrollbottom();
    }

    @Override
    public void updateView(boolean fromResumen) {
        if (isSwipeRefreshLayout) {
            // A swipe refresh asks the pager for another page; any other update clears the adapter
            // first so the full reload does not duplicate rows.
            myListPager.pagination();
        } else {
            adapter.clear();
            myListPager.load(urlLoad);
        }

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    View.OnClickListener clickSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Reserva reserva = AppState.getReserva();
            if (reserva == null) {
                Toast.makeText(MessagesList.this,"No puedo enviar mensaje sin reserva activa",Toast.LENGTH_LONG).show();
                return;
            }

            String message = et_message.getText().toString();
            if (!message.isEmpty()) {
                Request req = new Post( EndPoints.mensajes );
                req.addParam("mensaje", message);
                // Without a reservation id, the message is posted with its text only.
                if (reserva_id > 0) {
                    req.addParam("idReserva", String.valueOf(reserva_id));
                }
                // The input is cleared before the response arrives, so the text is gone even if
                // sending fails.
                et_message.setText("");

                new GAsyncTask() {

                    @Override
                    protected boolean onSuccess(JSONObject result) throws Exception {
                        // On success the list is reloaded from the same URL to pick up the new
                        // message.
                        myListPager.load(urlLoad);
                        return true;
                    }

                }.execute(req);
            }


        }
    };

    public int getExtReservaId( ){
        Bundle ext = getIntent().getExtras();
        if (ext != null && ext.containsKey("idReserva") ){
            // Going through toString accepts the extra whether it was stored as a number or as
            // text, e.g. 12 or "12" both give 12; non-numeric text throws NumberFormatException,
            // and a missing extra gives 0, meaning all messages.
            return Integer.parseInt(ext.get("idReserva").toString());
        }
        return 0;
    }


}
