/*
 * Wraps a DelayAutoComplete text field and a clear button, both inflated from ctr_automplete.
 * Picking a suggestion stores the chosen JSONObject, replaces the text with the title that the
 * adapter's report gives for it, and hides the keyboard. The clear button shows only while the
 * field has text. Pressing it drops the selection, empties the field and turns searching back on.
 * onPlaceSelect reads the adapter stored by setAdapter.
 */
package es.garnelor.mylibrary.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.adapters.AutoCompleteAdapter;

import org.json.JSONObject;

/**
 * Campo de autocompletado con botón para limpiar el texto.
 * 
 */
public class AutoCompletePlus extends LinearLayout {
	Activity mContext;

	private DelayAutoComplete autocomplete;
	private View autocomplete_clear;
	JSONObject selected;
	/**
	 * Minimum number of typed characters before suggestions are requested: typing "ma" (2 chars)
	 * starts a lookup while "m" does not.
	 */
	private Integer THRESHOLD = 2;
	private AutoCompleteAdapter adapter;

	AdapterView.OnItemClickListener placeItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Stays set after later typing; only the clear button resets it to null.
			selected = (JSONObject) adapterView.getItemAtPosition(position);
			onPlaceSelect(selected);
		}
	};

	TextWatcher placesTextChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every text change, including setText calls from code, so filling in a picked
			// title also reveals the clear button.
			if (s.length() > 0)
				autocomplete_clear.setVisibility(View.VISIBLE);
			else
				autocomplete_clear.setVisibility(View.INVISIBLE);
		}
	};

	public AutoCompletePlus(Context context) {
		super(context);
		init(context, null);
	}

	public AutoCompletePlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attrs) {
		// The context must be an Activity, because the keyboard is hidden through it; any other
		// context fails this cast.
		mContext = (Activity) context;

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.ctr_automplete, this, true);

		autocomplete = (DelayAutoComplete) findViewById(R.id.autocomplete_text);
		autocomplete_clear = findViewById(R.id.autocomplete_clear);

		autocomplete.setThreshold(THRESHOLD);
		autocomplete.setOnItemClickListener(placeItemClick);
		autocomplete.addTextChangedListener(placesTextChanged);
		// Starts hidden because the field starts empty.
		autocomplete_clear.setVisibility(View.INVISIBLE);
		autocomplete_clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selected = null;
				autocomplete.setText("");
				autocomplete.setSearchEnabled(true);
			}
		});

	}

	public void setAdapter(AutoCompleteAdapter mAdapter) {
		adapter = mAdapter;
		autocomplete.setAdapter(mAdapter);
	}

	/**
	 * Elemento seleccionado de la lista
	 */
	public JSONObject getSelected() {
		return selected;
	}

	// /---------------------------Sobrsecribibles-----------------------------------//
	/**
	 * Se ejecuta al seleccionar un elemento
	 * 
	 * @param select
	 */
	protected void onPlaceSelect(JSONObject select) {
		autocomplete.setText(adapter.getReport().getTitle(select));
		Utils.hideKeyBoard(mContext);
	}

	public void setText(String text) {
		autocomplete.setText(text);

	}
}
