/*
 * Form for writing a message about the reservation saved under "reserva" in shared preferences.
 * onCreate loads that reservation to get its id and then wires the buttons. The send button gets a
 * listener only when the id is positive, so without a valid reservation tapping it does nothing. A
 * non-empty message is sent by PUT to the messages endpoint with the trip id, and on success the
 * screen goes back.
 */
package cl.garrotro.conductor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cl.garrotro.conductor.entities.Reserva;
import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.request.Put;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class MessageForm  extends mBaseActivity {

    private Button btnAceptar;
    private Button btnCancel;
    private EditText etmsg;
    private int viaje_id;
    protected Reserva reserva_select =new Reserva();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCenterView(R.layout.form_chat);

        btnAceptar = (Button)findViewById(R.id.btnAceptar);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        etmsg = (EditText)findViewById(R.id.etmsg);

        // reserva_select starts as an empty Reserva so loadData has a target, and the id it loads
        // becomes viaje_id.
        reserva_select.loadData( SharedPref.getValue("reserva") );
        viaje_id = reserva_select.getId();

        //--------------- ENVIAR / CANCELAR ------------------------------------------------------
        botones();
        enviar();
        cancel();
    }


    private void enviar () {
        // With an id of 0 or less, the accept button is left without a listener.
        if (viaje_id > 0 ) {
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = etmsg.getText().toString();
                    if (message.isEmpty()){
                        // An empty message only shows a toast and sends no request.
                        Toast.makeText(MessageForm.this, getString(R.string.noMessage) ,Toast.LENGTH_LONG).show();
                    }else {
                        Request req = new Put(EndPoints.mensajes);

                        // The trip id is sent as its decimal string, e.g. 15 becomes "15".
                        req.addParam("viaje_id", String.valueOf(viaje_id));
                        req.addParam("mensaje", message);
                        new GAsyncTask() {
                            @Override
                            protected boolean onSuccess(JSONObject result) throws Exception {
                                // After a successful send the form closes through back navigation.
                                onBackPressed();
                                return true;
                            }
                        }.executeQueue(req);

                    }
                }
            });
        }
    }

    private void cancel(){
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the form without sending anything.
                finish();
            }
        });
    }
    private void botones(){
        btnAceptar.setTypeface(AppMyLib.getFont());
        btnCancel.setTypeface(AppMyLib.getFont());
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
}
