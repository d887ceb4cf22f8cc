/*
 * Registers a new account. A GForm collects names, surnames, RUT, email, phone and address, and
 * the button handler validates it and sends the values by PUT. The reply carries a tokenKey, which
 * is kept while a welcome dialog shows and then handed to PasswordReset, where the password is
 * set.
 */
package cl.garrotro.conductor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GDialog;
import es.garnelor.mylibrary.GForm;
import es.garnelor.mylibrary.request.Put;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class Registrar extends mBaseActivity {
	private Button				btnRegistrar;
	private CheckBox			ck_condiciones;
	private GForm mform;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 setCenterView(R.layout.v_registrar);
			// Each GEditText ties a view id to the key its value is sent under. Only the phone
			// field has a validator, ValiderRange(9, 15).
			mform = new GForm(this);
			mform.new GEditText(R.id.etNombre, "nombres");
			mform.new GEditText(R.id.etApellido, "apellidos");
			mform.new GEditText(R.id.etRut, "rut");
			mform.new GEditText(R.id.etEmail, "email");
			mform.new GEditText(R.id.etTelefono, "fono").addValider(mform
					.new ValiderRange(9, 15));
			mform.new GEditText(R.id.etDireccion, "direccion");
   		registrar();
		DisableSwipeRefreshLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registrar, menu);
		return true;
	}
	
	public void condicion_uso(){

	}
	
	public void registrar(){
		btnRegistrar = (Button) findViewById(R.id.btnRegistrar);
		
		btnRegistrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Request req = new Put(EndPoints.registrar);
				
					// When the form is not valid, nothing is sent and the click has no further
					// effect.
					if(mform.isValid()){
						req.addParam(mform.getValues());
						
						new GAsyncTask() {
		    				@Override
		    				protected boolean onSuccess(JSONObject result) throws Exception {
								// Reads data.tokenKey from the reply; a reply without it throws a
								// JSONException out of onSuccess.
								String tokenKey = result.getJSONObject("data").getString("tokenKey");
								new GDialog(task.getMessage(), "Bienvenido!!!", new Callback() {

									@Override
									public void execute(Object result) {
										// Navigation waits for the dialog's callback, so the
										// welcome message is seen before leaving.
										nextSteep(tokenKey);
									}
								}).show();
								return false;
		    				}
		    			}.executeQueue(req);
					}
			}
		});
	}

	/**
	 * Passes the token under "tokenKey", the key PasswordReset.initView reads; its presence there
	 * also hides the email field. finish removes this screen from the back stack.
	 */
	void nextSteep(String tokenKey) {

		Bundle bd = new Bundle();
		bd.putString("tokenKey", tokenKey);
		Intent i = new Intent(this, PasswordReset.class);
		i.putExtras(bd);
		startActivity(i);
		finish();
	}
}
