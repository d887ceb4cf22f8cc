/*
 * First step of password recovery: the driver enters an email, it is posted to the request-key
 * endpoint, and the token in the response is passed to the reset screen as the "tokenKey" extra.
 */
package cl.garrotro.conductor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class PasswordRecover extends mBaseActivity {

    private Button btnAccept;
    private EditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCenterView(R.layout.v_password_email);
        etEmail = (EditText)findViewById(R.id.etEmail);
        btnAccept = (Button)findViewById(R.id.btnAccept);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });
    }


    void sendData() {
        String email = etEmail.getText().toString();
        // Only emptiness is checked; any non-empty text is sent as it is.
        if (email.isEmpty()){
            Toast.makeText(this,getString(R.string.mailInvalid),Toast.LENGTH_LONG).show();
        } else{
            Request req = new Post(EndPoints.clave_solicitar);
            req.addParam("email", email);
            new GAsyncTask(){

                @Override
                protected boolean onSuccess(JSONObject result) throws Exception {
                    Intent intent = new Intent(PasswordRecover.this, PasswordReset.class);
                    Bundle extras = new Bundle();
                    // A response without data.tokenKey throws here, before the reset screen opens.
                    extras.putString("tokenKey", result.getJSONObject("data").getString("tokenKey"));
                    intent.putExtras(extras);
                    // This screen is not finished, so back from the reset screen returns here.
                    startActivity(intent);
                    return true;
                }
            }.executeQueue(req);
        }

    }

}
