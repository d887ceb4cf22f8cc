/*
 * Collects an activation code and a new password entered twice, and posts them with a token to the
 * password-setting endpoint. On success it opens Login in a fresh task. onCreate wires the two
 * buttons and then calls initView, which reads the token from the launching Intent, so sendData
 * relies on initView having run.
 */
package cl.garrotro.conductor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class PasswordReset extends mBaseActivity {
    private EditText etCodigo;
    private EditText etEmail;
    private EditText etContrasena;
    private EditText etConfirmarContrasena;
    private Button btnAccept;
    private Button btnCancel;
    /**
     * Token taken from the "tokenKey" extra. It stays null when the activity is started without
     * extras.
     */
    String tokenKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCenterView(R.layout.v_password_reset);

        etCodigo = findViewById(R.id.etCodigo);
        etEmail = findViewById(R.id.etEmail);
        etContrasena = findViewById(R.id.etContrasena);
        etConfirmarContrasena = findViewById(R.id.etConfirmarContrasena);

        btnAccept = findViewById(R.id.btnAccept);
        btnCancel = findViewById(R.id.btnCancel);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
    }

    /**
     * A token arriving with the Intent, as Registrar.nextSteep sends it, causes the email field to
     * be hidden. sendData never reads etEmail in any case.
     */
    void initView() {
        Bundle ext = getIntent().getExtras();
        if(ext != null) {
            tokenKey = ext.getString("tokenKey");
            etEmail.setVisibility(View.GONE);
        }
    }

    void sendData() {
        // All three values are sent as typed, with no local validation; an empty field goes out as
        // an empty string.
        String codigo = etCodigo.getText().toString();
        String contrasena = etContrasena.getText().toString();
        String confirmarContrasena = etConfirmarContrasena.getText().toString();

        Request req = new Post(EndPoints.clave_establacer);
        req.addParam("tokenKey", tokenKey);
        req.addParam("activationCode", codigo);
        req.addParam("pass", contrasena);
        req.addParam("confirmPass", confirmarContrasena);

        new GAsyncTask() {
            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {
                Intent i = new Intent(PasswordReset.this, Login.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from Login
                // cannot return to this screen or to any activity below it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
                return true;
            }
        }.executeQueue(req);
    }
}
