/*
 * Sign-in screen: the value of the email field and the password are posted to the login endpoint,
 * the first one as "rut". Both are saved in shared preferences before the request, and onResume
 * refills them and signs in again automatically when both are present. When a response carries
 * "data", the returned token is stored, the push token is sent and the home screen replaces this
 * one. Back from here closes the app instead of returning to an earlier screen.
 */
package cl.garrotro.conductor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cl.garrotro.conductor.fcm.InstanceIDService;

import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GDialog;
import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.TestConfig;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private Button btnLogin;
    private TextView tvRegistrar;
    private TextView btnPassRocorder;

    private EditText etEmail;
    private EditText etContrasena;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v_login);

        etEmail = (EditText) findViewById(R.id.etEmailLogin);
        etContrasena = (EditText) findViewById(R.id.etContrasena);
        etContrasena.setTransformationMethod(new PasswordTransformationMethod());

        btnLogin = (Button) findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ingresar();
            }
        });

        tvRegistrar();
        PassRocorder();
        clickConfig();
        findViewById(R.id.layoutMain).setOnTouchListener(Utils.onToucHideKey(this));

        Utils.drawableTint(etEmail, R.color.secondary_text,this);
        Utils.drawableTint(etContrasena, R.color.secondary_text,this);
        Utils.drawableTint(btnLogin, R.color.white,this);
    }


    @Override
    public void onResume(){
        super.onResume();
        AppGarrotro.setActivity(this);

        String pass = SharedPref.getPassw();
        String user = SharedPref.getUserName();
        etEmail.setText(user);

        // If either saved value is empty, the fields just wait for input; when both are present,
        // ingresar runs at once and a returning user skips the button.
        if (!pass.isEmpty() && !user.isEmpty()) {
            etContrasena.setText(pass);
            ingresar();
        }
    }

    public void ingresar(){
        String user = etEmail.getText().toString();
        String pass = etContrasena.getText().toString();

        // A blank field shows a dialog and sends nothing.
        if( pass.isEmpty() || user.isEmpty () ){
            new GDialog(getString(R.string.formEmpty)).show();
        }else{

            Request req = new Post(EndPoints.login);
            req.addParam("rut", user);
            req.addParam("pass", pass);
            // These are saved before the request, so they stay stored even when the login fails.
            SharedPref.setUserName(user);
            SharedPref.setPassw(pass);
            // Any previous token is cleared; a new one is stored only in posLoginOk.
            SharedPref.setAuthToken(null);
            new GAsyncTask(getString(R.string.init_session)){

                @Override
                protected boolean onSuccess(JSONObject result) throws Exception {
                    // A success without "data" leaves the user on this screen.
                    if (result.has ("data")) {
                    posLoginOk(result);
                    }
                    return true;
                }

            }.executeQueue(req);
        }
    }

    private void clickConfig(){
        View click_config =  findViewById(R.id.click_config);
        click_config.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on this view opens the library's test configuration screen;
                // returning false leaves the long click unconsumed.
                Intent intent = new Intent(Login.this ,  TestConfig.class);
                startActivity(intent);
                return false;
            }
        });
        click_config.setOnTouchListener(Utils.onToucHideKey(this));

        }


    private void PassRocorder(){
        btnPassRocorder = (TextView) findViewById(R.id.btnPassRocorder);
        btnPassRocorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Login.this, PasswordRecover.class);
                startActivity(intent);
            }
        });
    }

    private void tvRegistrar(){
    }


    public void registrar() {
        Intent intent = new Intent(this, Registrar.class);
        startActivity(intent);
    }

    //------------------------------------------ LOGIN OK ------------------------------------------

    // SI ESTA TODO BIEN SE VA
    private void posLoginOk(JSONObject result) throws JSONException {
        // The token is read from data.tokenKey, and a missing key throws JSONException out of
        // onSuccess before anything else runs.
        SharedPref.setAuthToken(result.getJSONObject("data").getString("tokenKey"));
        // The order is fixed: the auth token is stored first, then the push token is sent, then
        // the home screen opens.
        InstanceIDService.sendTokenFCM();
        Intent intent = new Intent(Login.this, HomeConductor.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so back from home does not
        // return here.
        finish();

    }


    @Override
    public void onBackPressed() {
        // Back on the login screen exits the app through the library.
        AppGarrotro.CloseApp();
    }
}
