/*
 * Builds a data-entry form over existing Android views and moves its values to and from JSON and
 * Post requests. Each field type wraps one widget, turns its state into a String value and shows
 * errors on it. Each field registers itself with the enclosing GForm when it is built. The form
 * then loops over that list to validate, read, load, enable and disable every field. Validators
 * check one field's string value and report failure by throwing ExceptionValider. GForm.isValid
 * gathers those failures into one message, keeping only one copy of each validator's message.
 */
package es.garnelor.mylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.AnyRes;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import es.garnelor.mylibrary.adapters.GAdapterFilter;
import es.garnelor.mylibrary.request.Post;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared state of every field: the Context, the root view that resource ids are looked
 * up in, and the list of fields in creation order. Fields are inner classes, so they can only be
 * built from an existing GForm, after its constructor has created listField.
 */
public class GForm {

	/**
	 * Base field: keeps a plain String value and does no view work. Widget subclasses override
	 * getValue and setValue to read and write their views directly, and override getView so that
	 * show, hidden and setEnabled reach the widget.
	 */
	public class GFormField {
		/**
		 * Baseline for GForm.isEdited. It stays "" until setDefault or the two-argument
		 * constructor sets it.
		 */
		String default_value ="";
		String value = "";
		/**
		 * When false, getValues and mergeValues(Post) send "" under this field's name, and
		 * mergeValues(JSONObject) leaves the key out.
		 */
		boolean saveValue = true;
		/**
		 * Only GEditText.setEnabled reads this; when false, the field keeps the disabled
		 * background even when it is enabled.
		 */
		boolean canEnable = true;
		Vector<ListenerValider> validers;
		String messageError;
		String nameValue; // nombre del value en el server

		/**
		 * Appending to the form's list here means a field takes part in every form-wide loop as
		 * soon as it exists. Calling GForm.addField with it as well puts it in the list a second
		 * time.
		 */
		public GFormField(String pnameValue) {
			nameValue = pnameValue;
			listField.add(GFormField.this);
			validers = new Vector<ListenerValider>();
			// Every field starts out required, so an empty getValue fails with fieldEmpty until
			// notRequire or removeAllValiders removes this validator.
			this.addValider(new ValiderRequire());
		}

		public GFormField(String pnameValue, String default_value) {
			this(pnameValue);
			this.default_value = default_value;
			value = default_value;
		}

		public void addValider(ListenerValider valider) {
			validers.add(valider);
		}

		/**
		 * Returns this so it can be chained on the constructor, as in new GEditText(id,
		 * "name").notRequire().
		 */
		public GFormField notRequire() {
			removeValider(ValiderRequire.class);
			return this;
		}

		/**
		 * Matches with isInstance, so passing a class also matches validators of its subclasses.
		 */
		public void removeValider(Class<?> cls) {
			for (int i = 0; i < validers.size(); i++) {
				if (cls.isInstance(validers.get(i))) {
					validers.remove(i);
				}
			}
		}

		public void removeAllValiders() {
			validers.removeAllElements();
		}

		/**
		 * Goes through setValue, so a subclass that overrides it also updates its widget. A key
		 * missing from data gives "" as both the default and the new value, and a JSONException is
		 * only printed.
		 */
		public void setDefault(JSONObject data) {
			try {
				default_value = getDefault(data);
				setValue(default_value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Protected so that a subclass can read its default from a different key or shape of data.
		 */
		protected String getDefault(JSONObject data) throws JSONException {
			return data.has(nameValue) ? data.getString(nameValue) : "";
		}

		public String getName() {
			return nameValue;
		}

		public boolean isSaveValue() {
			return saveValue;
		}

		public void setSaveValue(boolean saveValue) {
			this.saveValue = saveValue;
		}

		/**
		 * Does nothing on this base class, because getView returns null here.
		 */
		public void setEnabled(boolean enabled) {
			if (getView() != null) {
				getView().setEnabled(enabled);
			}
		}

		public void hidden() {
			if(getView() != null){
				getView().setVisibility(View.GONE);
			}
		}

		public void show() {
			if(getView() != null){
				getView().setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Null here makes setEnabled, hidden and show no-ops for a field that has no widget.
		 */
		public View getView() {
			return null;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Subclasses that override this write to their widget and do not update this field.
		 */
		public void setValue(String _value) {
			value = _value;
		}

		/**
		 * Empty here, so a plain GFormField that fails validation only has its message recorded
		 * through setMsgError.
		 */
		public void showError(CharSequence error) {
		}

		public void setMsgError(String pmessageError) {
			messageError = pmessageError;
		}

		public String getMsgError() {
			return messageError;
		}

		/**
		 * Validators report failure by throwing, usually ExceptionValider, or by returning false,
		 * which gives the formError message. The first failing validator ends the check, so a
		 * field reports one error at a time.
		 */
		public boolean isValid() throws Exception {
			for (int i = 0; i < validers.size(); i++) {
				ListenerValider valider = validers.get(i);
				// The ExceptionValider carries the failing validator's simple class name, which
				// GForm.isValid uses to show each validator's message only once.
				if (!valider.valider(getValue()))
					throw new ExceptionValider(mContext.getString(R.string.formError), valider.getClass().getSimpleName());
			}
			return true;
		}

		/**
		 * Adds a focusable TextView to the end of parent so that widgets without their own
		 * setError, such as spinners and radio groups, still have a place for Android's error
		 * icon. A click gives it focus, and focus is what makes TextView show the error text in a
		 * popup.
		 */
		protected TextView createError(ViewGroup parent) {
			final TextView error = new TextView(mContext);
			FrameLayout.LayoutParams paramsE = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            error.setLayoutParams(paramsE);
			error.setFocusable(true);
			error.setFocusableInTouchMode(true);
			error.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					error.requestFocus();
				}
			});
			parent.addView(error);
			return error;
		}
	}

	/**
	 * Text field whose value is always read live from the EditText, so the inherited value string
	 * is not used for it.
	 */
	public class GEditText extends GFormField {
		EditText mTextView;
		boolean showData = true;

		public GEditText(int idResourse, String pname) {
			super(pname);
			mTextView = (EditText) rootView.findViewById(idResourse);
			settup();
		}

		public GEditText(EditText view, String pname) {
			super(pname);
			mTextView = view;
			settup();
		}

		/**
		 * Validators are chosen from the input type set on the view. The email check needs an
		 * exact match, so TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_EMAIL_ADDRESS (0x21) gets
		 * ValiderMail, but the same type with an extra flag such as multi-line does not. A type of
		 * numberDecimal (0x2002) has class 0x2 and the 0x2000 flag, so it gets ValiderNumber.
		 */
		void settup() {
			final boolean isEmail = ( mTextView.getInputType() & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
					== InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			final boolean isNumeric = ( mTextView.getInputType() & InputType.TYPE_MASK_CLASS ) == InputType.TYPE_CLASS_NUMBER
					&& ( mTextView.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL ) == InputType.TYPE_NUMBER_FLAG_DECIMAL;

			if (mTextView.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
					|| mTextView.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
				addValider(new ValiderMail());
			}

			// Only a number input with the decimal flag gets ValiderNumber; one without that flag
			// gets none.
			if (isNumeric) {
				addValider(new ValiderNumber());
			}

			// An exact text-password type is replaced by plain text plus a
			// PasswordTransformationMethod. The characters stay masked while the input type no
			// longer carries the password variation.
			if (mTextView.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				mTextView.setInputType(InputType.TYPE_CLASS_TEXT);
				mTextView.setTransformationMethod(new PasswordTransformationMethod());
			}
		}

		@Override
		public void showError(CharSequence error) {
			mTextView.setError(error);
		}

		/**
		 * Alternative to setEnabled that toggles the view's enabled and focusable state and leaves
		 * the background alone.
		 */
		public void setEnabled2(boolean enabled) {
			mTextView.setEnabled(enabled);
			mTextView.setFocusableInTouchMode(enabled);
			mTextView.setFocusable(enabled);
		}

		/**
		 * Shows enabled or disabled through the form's two background drawables and touch focus.
		 * It does not call setEnabled on the EditText, so the view still reports isEnabled() as
		 * true.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			// Padding is saved and restored because setBackgroundResource can replace the padding
			// with that of the new drawable.
			int bottom = mTextView.getPaddingBottom();
			int top = mTextView.getPaddingTop();
			int right = mTextView.getPaddingRight();
			int left = mTextView.getPaddingLeft();

            mTextView.setFocusableInTouchMode(enabled);

			if (enabled && canEnable) {
				mTextView.setBackgroundResource(backgroundResourceEnable);
			} else {
				mTextView.setBackgroundResource(backgroundResourceDisable);
			}

			mTextView.setPadding(left, top, right, bottom);
		}

		@Override
		public String getValue() {
			String text_value = mTextView.getText().toString();
			return text_value;
		}

		@Override
		public void setValue(String pvalue) {
			// The literal "null" is skipped because org.json's getString returns that text for a
			// JSON null. After hiddenData the field never shows loaded values. pvalue must not be
			// null, or equals throws.
			if (showData && !pvalue.equals("null")) {
				mTextView.setText(pvalue);
			}
		}

		public void setOnFocusChangeListener(View.OnFocusChangeListener listen) {
			mTextView.setOnFocusChangeListener(listen);
		}


		public View getView() {
			return mTextView;
		}

		/**
		 * Meant to be called before setValues. Values loaded after this call are not shown, but
		 * the user's own text is still read by getValue.
		 */
		public void hiddenData() {
			showData = false;
		}

	}

	/**
	 * Stores its state as "1" or "0", so getValue is never empty and the inherited required check
	 * always passes.
	 */
	public class GSwitch extends GFormField {
		Switch switchView;

		public GSwitch(int idRes, String pname) {
			super(pname);
			switchView = (Switch) rootView.findViewById(idRes);
		}

		@Override
		public View getView() {
			return switchView;
		}

		@Override
		public String getValue() {
			return switchView.isChecked()?"1":"0";
		}

		/**
		 * Any text other than "1", including "" from a missing key, leaves the switch unchecked.
		 */
		@Override
		public void setValue(String pvalue) {
			if(pvalue.equals("1")){
				switchView.setChecked(true);
			}else{
				switchView.setChecked(false);
			}
		}

		@Override
		public void showError(CharSequence error) {
		}
	}

	/**
	 * Uses the same "1"/"0" encoding as GSwitch. isEdited counts it as edited unless setDefault
	 * gave it "0" or "1", because the initial default_value "" never equals "0" or "1".
	 */
	public class GCheckBox extends GFormField {
		CheckBox checkBox;

		public GCheckBox(int idRes, String pname) {
			super(pname);
			checkBox = (CheckBox) rootView.findViewById(idRes);
		}

		@Override
		public View getView() {
			return checkBox;
		}

		@Override
		public String getValue() {
			return checkBox.isChecked()?"1":"0";
		}

		@Override
		public void setValue(String pvalue) {
			if(pvalue.equals("1")){
				checkBox.setChecked(true);
			}else{
				checkBox.setChecked(false);
			}
		}

		@Override
		public void showError(CharSequence error) {
		}
	}

	/**
	 * The shown text and the submitted value are kept apart. Only picking a suggestion sets the
	 * value, so a field whose text was typed or loaded by setValues still fails the required
	 * check.
	 */
	public class GAutoComplete extends GFormField{
		AutoCompleteTextView autoComplete;
		String nameTitle;
		/**
		 * This value hides GFormField.value. getValue returns the picked item's select_value, not
		 * the typed text, and setValue(String) changes only the text. Before a pick it is empty.
		 */
		String value = "";

		public GAutoComplete(int idResurce, String pname, String pnameTitle) {
			super(pname);
			nameTitle = pnameTitle;
			autoComplete = (AutoCompleteTextView) rootView.findViewById(idResurce);
		}

		/**
		 * Each suggestion row shows the select_show key of a JSON item. A click copies select_show
		 * into the text and select_value into the value. If either key is missing, the click is
		 * only logged and nothing changes.
		 */
		public void initData(final String select_show, final String select_value, String url) {
			GReport report = new GReport(mContext);
			report.new GField(R.id.textViewItem, select_show);
			GAdapterFilter adapter = new GAdapterFilter(mContext, R.layout.list_row_title,
					report, url, true);
			autoComplete.setAdapter(adapter);
			autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					JSONObject select = (JSONObject) adapterView.getItemAtPosition(position);
					try {
						setValue(select.getString(select_show),select.getString(select_value));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public View getView() {
			return autoComplete;
		}

		@Override
		public String getValue() {
			return value;
		}

		/**
		 * The only setter that changes what getValue returns.
		 */
		public void setValue(String pshow, String pvalue) {
			autoComplete.setText(pshow);
			value = pvalue;
		}

		@Override
		public void setValue(String pvalue) {
			autoComplete.setText(pvalue);
		}

		@Override
		public void showError(CharSequence error) {
			autoComplete.setError(error);
		}

		@Override
		public void setEnabled(boolean enabled) {
			autoComplete.setEnabled(enabled);
			autoComplete.setFocusableInTouchMode(enabled);
			autoComplete.setFocusable(enabled);
		}
	}

	/**
	 * Spinner field backed by a JSON array. name_show selects the text shown for each row, and
	 * name_value selects the submitted value; when name_value is empty, the shown text itself is
	 * submitted. Call initData before addDataJson, and addDataJson before addHint, because
	 * addDataJson clears the adapter and the hint flag.
	 */
	public class GSpinner extends GFormField {
		protected ArrayAdapter<String> spinnerAdapter;
		Spinner spinner;
		JSONArray dataList;
		String name_value = "";
		String name_show = "";
		TextView error;
		OnListenerSpinner listen;
		boolean existHint = false;
			
		/**
		 * Looks up the spinner before initAdapter runs, because initAdapter attaches the adapter
		 * and listener only when the spinner exists.
		 */
		public GSpinner(int pidResurce, String pname) {
			super(pname);
			spinner = (Spinner) rootView.findViewById(pidResurce);
			initAdapter();
		}

		@Override
		public View getView() {
			return spinner;
		}

		public void setListener(OnListenerSpinner listen) {
			this.listen = listen;
		}

		/**
		 * Spinner has no setError, so the first error adds a helper TextView next to it in the
		 * parent. Later errors reuse that view.
		 */
		public void showError(CharSequence error) {

			if (this.error == null) {
				this.error = createError((ViewGroup) spinner.getParent());
			}

			this.error.setError(error);
		}

		public void setEnabled(boolean enabled) {
			spinner.setEnabled(enabled);
			spinner.setClickable(enabled);
		}

		/**
		 * The dropdown hides the last row while existHint is set. This lets the hint be the
		 * initial selection without appearing as a choice in the open list.
		 */
		protected void initAdapter() {
			spinnerAdapter = new ArrayAdapter<String>(mContext,
					android.R.layout.simple_spinner_dropdown_item,
					android.R.id.text1) {
				// hace configurable la visibilidad del hint
				@Override
				public View getDropDownView(int position, View convertView,
						ViewGroup parent) {
					View v;

					if (existHint && position == getCount() - 1) {
						// Hide last row
						TextView tv = new TextView(getContext());
						tv.setHeight(0);
						tv.setVisibility(View.GONE);
						v = tv;
					} else {
						// Show other rows
						v = super.getDropDownView(position, null, parent);
					}

					parent.setVerticalScrollBarEnabled(false);

					return v;
				}
			};

			if (spinner != null) {
				spinnerAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(spinnerAdapter);

				// A new selection clears any shown error and then gives the listener the value
				// from getValue, which subclasses override.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						if (error != null) {
							error.setError(null);
						}
						if (listen != null)
							listen.onItemSelected(pos, getValue());
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		}

		public void initData(String pname_show, String pname_value) {
			name_show = pname_show;
			name_value = pname_value;
		}

		/**
		 * The hint is appended after the data rows. It becomes the selection only when it is
		 * non-empty and no default was loaded. getValue returns "" for it because its position is
		 * past the end of dataList.
		 */
		public void addHint(String hint) {
			existHint = true;
			spinnerAdapter.add(hint);
			spinnerAdapter.notifyDataSetChanged();
			if (!hint.isEmpty() && default_value.isEmpty()) {
				spinner.setSelection(spinner.getCount() - 1);
			}
		}

		/**
		 * Does nothing until initData has set name_show. An item that fails to read is logged and
		 * skipped.
		 */
		public void addDataJson(JSONArray data) {
			existHint = false;

			if (!name_show.isEmpty()) {
				dataList = data;

				spinnerAdapter.clear();

				for (int i = 0; data != null && i < data.length(); i++) {
					try {
						JSONObject item = data.getJSONObject(i);
						addItemData(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				spinnerAdapter.notifyDataSetChanged();
			}
		}

		public void addItemData(JSONObject value) throws JSONException {
			String title = value.getString(name_show);
            addItemTitle(title);
		}

		public void addItemTitle(String title) {
			spinnerAdapter.add(title);
		}

		public void setSelectPos(int pos){
			spinner.setSelection(pos);
		}

		public int getSelectPos(){
			return spinner.getSelectedItemPosition();
		}

		public String getSelectText(){
			String texto = "";
			int pos = spinner.getSelectedItemPosition();
			if(pos>=0) {
				texto = spinner.getItemAtPosition(spinner
						.getSelectedItemPosition()).toString();
			}
			return texto;
		}

		/**
		 * dataList must have been set by addDataJson, or this throws before the try. For example,
		 * with 3 items plus a hint, position 3 gives "". With nothing selected, position -1 makes
		 * getJSONObject throw, which is caught, so the result is also "".
		 */
		public String getValue() {
			int pos = spinner.getSelectedItemPosition();
			String valor = "";
			if (pos>=dataList.length()) {
				valor = "";
			} else {
				try {
					if (!name_value.isEmpty()) {
						valor = dataList.getJSONObject(pos).getString(
								name_value);
					} else {
						valor = spinnerAdapter.getItem(pos);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return valor;
		}

		/**
		 * Selects the first row whose value, or whose shown text when name_value is empty, equals
		 * val. If nothing matches, the current selection stays. This also needs dataList to be
		 * set.
		 */
		public void setValue(String val) {
			// seleccion por defecto
			for (int i = 0; i < dataList.length(); i++) {
				try {
					if ((!name_value.isEmpty() && dataList.getJSONObject(i)
							.getString(name_value).equals(val))
							|| (name_value.isEmpty() && spinnerAdapter.getItem(
									i).equals(val))) {
						spinner.setSelection(i);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Radio group whose buttons are made from a JSON array. Child i of the group stands for
	 * element i of data, which setValue relies on.
	 */
	public class GRadioGrupoJson extends GFormField {
		RadioGroup radiogroup;
		private TextView error;
		JSONArray data;
		String nameLabel;
		OnListenerRadio listen;

		public void setListener(OnListenerRadio listen) {
			this.listen = listen;
		}

		public GRadioGrupoJson(View view, String pnameValue,
							   String pnameLabel) {
			super(pnameValue);
			nameLabel = pnameLabel;
			radiogroup = (RadioGroup) view;

			radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (error != null) {
						error.setError(null);
					}
					if (listen != null) {
						listen.onRadioSelect(getValue());
					}
				}
			});
		}

		/**
		 * The error view is appended after the buttons, so it does not shift the child indices
		 * that setValue uses.
		 */
		@Override
		public void showError(CharSequence msg) {
			if (error == null) {
				error = createError(radiogroup);
			}

			error.setError(msg);
		}

		@Override
		public View getView() {
			return radiogroup;
		}

		/**
		 * Each button shows "label(value)" and keeps the raw value in its tag. Buttons are
		 * inserted at index i, so the group should start empty for child i to match element i. An
		 * element missing either key is logged and has no button.
		 */
		public void addData(JSONArray data) {
			this.data = data;

			for (int i = 0; i < data.length(); i++) {
				JSONObject el;
				try {
					el = data.getJSONObject(i);
					String label = el.getString(nameLabel);
					String value = el.getString(nameValue);

					RadioButton nuevoRadio = crearRadioButton(
							label + "(" + value + ")", value);
					radiogroup.addView(nuevoRadio, i);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		private RadioButton crearRadioButton(String label, String value) {
			RadioButton nuevoRadio = new RadioButton(mContext
					.getApplicationContext());
			LinearLayout.LayoutParams params = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.WRAP_CONTENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			nuevoRadio.setLayoutParams(params);
			nuevoRadio.setTextColor(ContextCompat.getColor(mContext, R.color.secondary_text));
			nuevoRadio.setText(label);
			nuevoRadio.setTag(R.id.tag_value, value);
			return nuevoRadio;
		}

		public String getValue() {
			// get selected radio button from radioGroup
			int selectedId = radiogroup.getCheckedRadioButtonId();

			// find the radiobutton by returned id
			View radioButton = radiogroup.findViewById(selectedId);

			// With no button checked the value is empty.
			return radioButton == null ? "" : radioButton.getTag(R.id.tag_value).toString();
		}

		/**
		 * check fires the change listener set in the constructor, and listen is then also called
		 * here directly. With no match, nothing changes.
		 */
		public void setValue(String pvalue) {
			for (int i = 0; i < data.length(); i++) {
				try {
					if (data.getJSONObject(i).getString(nameValue).equals(pvalue)) {
						radiogroup.check(radiogroup.getChildAt(i).getId());
						if (listen != null) {
							listen.onRadioSelect(pvalue);
						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Radio group built from buttons already in the layout. add pairs each button id with the
	 * value to submit, so listRadios and listValues stay the same length and share positions.
	 */
	public class GRadioGrupo extends GFormField {
		RadioGroup radiogroup;
		Vector<Integer> listRadios = new Vector<Integer>();
		Vector<String> listValues = new Vector<String>();
		private TextView error;
		OnListenerRadio listen;

		public void setListener(OnListenerRadio listen) {
			this.listen = listen;
		}

		public GRadioGrupo(int idResRadioGroup, String pnameValue) {
			super(pnameValue);

			radiogroup = (RadioGroup) rootView
					.findViewById(idResRadioGroup);

			radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (error != null) {
						error.setError(null);
					}
					if (listen != null) {
						listen.onRadioSelect(getValue());
					}
				}
			});
		}

		/**
		 * Returns -1 for an id that was never added, including the -1 that RadioGroup reports when
		 * no button is checked.
		 */
		private int getRadioPos(int idResRadio) {
			int posRadio = -1;
			for (int i = 0; i < listRadios.size(); i++) {
				if (listRadios.get(i).equals(idResRadio)) {
					posRadio = i;
					break;
				}
			}
			return posRadio;
		}

		@Override
		public void showError(CharSequence msg) {
			if (error == null) {
				error = createError(radiogroup);
			}

			error.setError(msg);
		}

		@Override
		public View getView() {
			return radiogroup;
		}

		public void add(int idResRadio, String pvalue) {
			listRadios.add(idResRadio);
			listValues.add(pvalue);
		}

		public String getValue() {
			// get selected radio button from radioGroup
			int selectedId = radiogroup.getCheckedRadioButtonId();
			int pos = getRadioPos(selectedId);
			// With no button checked the value is empty.
			return pos < 0 ? "" : listValues.get(pos);
		}

		/**
		 * Checks the button of the first entry whose value equals pvalue. Values that were never
		 * added are ignored.
		 */
		public void setValue(String pvalue) {
			for (int i = 0; i < listValues.size(); i++) {
				if (listValues.get(i).equals(pvalue)) {
					radiogroup.check(listRadios.get(i));
					if (listen != null) {
						listen.onRadioSelect(pvalue);
					}
					break;
				}
			}
		}
	}

	/**
	 * Time variant of GDate. It reuses the text view and lazy dialog flow but replaces the picker
	 * and the formats.
	 */
	public class GTime extends GDate{
		AlertDialog dialog;

		public GTime(int idResurce, String pnameValue, int idResurceListener) {
			super(idResurce, pnameValue, idResurceListener);
		}

		/**
		 * Runs from GDate's constructor, before GTime's own fields are initialised. The formats
		 * set here therefore replace the GDate defaults, and a field initializer added to GTime
		 * would run after this method. It does not call super, so the field gets ValiderTime and
		 * not ValiderDate.
		 */
		@Override
		protected void initPiker() {
			formatShow = "HH:mm:ss";
			formatSave = "HH:mm:ss";
			sdf = new SimpleDateFormat(formatShow, Locale.getDefault());
			this.mTextView.setText(sdf.format(mdate));
			this.addValider(new ValiderTime());

			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is built on the first click from calendary's current hour and
					// minute, then reused. Reopening it starts from the last time picked in it.
					if (dialog == null) {
						TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int horas, int minutos) {
								// Only the hour and minute change, so the seconds in the value
								// stay those of the moment the field was created. For example,
								// created at 10:15:42 and set to 08:30, the value is 08:30:42.
								calendary.set(Calendar.HOUR_OF_DAY, horas);
								calendary.set(Calendar.MINUTE, minutos);

								mTextView.setError(null);
								mdate = calendary.getTime();
								mTextView.setText(sdf.format(mdate));
							}
						};

						int hour = calendary.get(Calendar.HOUR_OF_DAY);
						int minutes = calendary.get(Calendar.MINUTE);

						dialog = new TimePickerDialog(mContext, listener , hour, minutes, true);
						dialog.setTitle(mContext.getString(R.string.selectTime));
					}

					if (mTextView.isEnabled()) {
						dialog.show();
					}
				}
			};

			listen.setOnClickListener(click);
		}
	}

	/**
	 * Date field. The shown text uses formatShow and the submitted value uses formatSave, and both
	 * come from mdate. A separate listen view opens the picker.
	 */
	public class GDate extends GFormField {
		TextView mTextView;
		View listen;
		Calendar calendary;
		Date mdate;
		DatePickerDialog picker;
		SimpleDateFormat sdf;
		protected String formatShow = AppState.fdate_show;
		protected String formatSave = AppState.fdate_save;

		/**
		 * listen must not be null, because initPiker attaches the click listener to it.
		 */
		public GDate(@AnyRes int idResurce,
				String pnameValue, View plisten) {
			super(pnameValue);
			mTextView = (TextView) rootView
					.findViewById(idResurce);
			listen = plisten;

			calendary = Calendar.getInstance();
			mdate = new Date();
			mTextView.setFocusable(true);
			mTextView.setFocusableInTouchMode(true);
			// Giving the text view focus on click lets the popup from setError appear.
			mTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTextView.requestFocus();
				}
			});
			initPiker();
		}

		public GDate(@AnyRes int idResurce,
					 String pnameValue, @AnyRes int idResurceListener) {
			this(idResurce, pnameValue, rootView.findViewById(idResurceListener));
		}

		@Override
		public View getView() {
			return mTextView;
		}

		public void showError(CharSequence msg) {
			mTextView.setError(msg);
		}

		/**
		 * The field starts with today's date in both the text and mdate, so it is never empty at
		 * first.
		 */
		protected void initPiker() {
			sdf = new SimpleDateFormat(formatShow, Locale.getDefault());
			mTextView.setText(sdf.format(mdate));
			this.addValider(new ValiderDate());

			View.OnClickListener clickDate = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker is built once, on the first click, from calendary, and shows only
					// while the text view is enabled.
					if (picker == null) {
						DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								calendary.set(Calendar.YEAR, year);
								calendary.set(Calendar.MONTH, monthOfYear);
								calendary.set(Calendar.DAY_OF_MONTH, dayOfMonth);

								mTextView.setError(null);
								mdate = calendary.getTime();
								mTextView.setText(sdf.format(mdate));
							}
						};

						int day = calendary.get(Calendar.DAY_OF_MONTH);
						int month = calendary.get(Calendar.MONTH);
						int year = calendary.get(Calendar.YEAR);

						picker = new DatePickerDialog(mContext, listener , year, month, day);
						picker.setTitle(mContext.getString(R.string.selectDate));
					}

					if (mTextView.isEnabled()) {
						picker.show();
					}
				}
			};

			listen.setOnClickListener(clickDate);
		}

		/**
		 * Formats mdate with formatSave. The result is "" only after setValue fails to parse its
		 * input.
		 */
		@Override
		public String getValue() {
			String value = "";
			if (mdate != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(formatSave, Locale.getDefault());
				value = sdf.format(mdate);
			}
			return value;
		}

		/**
		 * A null or empty pvalue changes nothing. Parsing with a ParsePosition returns null
		 * instead of throwing, so text that does not match formatSave leaves mdate null. getValue
		 * then returns "" and the required check fails. calendary is not updated, so the picker
		 * still opens at the creation date.
		 */
		@Override
		public void setValue(String pvalue) {
			String date_after, value = "";

			if(pvalue != null  && !pvalue.isEmpty()){
				date_after = Utils.FormateDate(formatSave, formatShow, pvalue);
				value = date_after;
				mTextView.setText(value);
				mdate = new SimpleDateFormat(formatSave, Locale.getDefault()).parse(pvalue, new java.text.ParsePosition(0));
			}
		}
	}

	Vector<GFormField> listField;
	private ArrayList<String> errors;
	private boolean isValid;

	String messageError = "";
	Context mContext;
	View rootView;

	int backgroundResourceEnable = R.drawable.edit_text;
	int backgroundResourceDisable = R.drawable.edit_text_disable;

	/**
	 * rootView is where every field constructor that takes a resource id looks up its view.
	 */
	public GForm(Context ctx, View rootView) {
		mContext = ctx;
		this.rootView = rootView;
		listField = new Vector<GFormField>();
		errors = new ArrayList<String>();
	}

	/**
	 * ctx must be an Activity whose content view is already set. The form uses the first child of
	 * that content view as its root.
	 */
	public GForm(Context ctx) {
		this(ctx,((ViewGroup) ((Activity) ctx)
				.findViewById(android.R.id.content)).getChildAt(0));
	}

	public void addField(GFormField f) {
		listField.add(f);
	}

	/**
	 * Names are compared with ==, so only a field whose name is the same String instance as f's
	 * matches. Only the first match is removed.
	 */
	public void removeField(GFormField f) {
		for (int i = 0; i < listField.size(); i++) {
			if (listField.get(i).getName() == f.getName()) {
				listField.remove(i);
				break;
			}
		}
	}

	/**
	 * Checks every field, with no early stop. Each failing field shows and stores its own message.
	 * The joined text keeps one copy per validator class. For example, two empty required fields
	 * both show fieldEmpty, but getError contains it once. An exception that is not an
	 * ExceptionValider is always added when it has a message.
	 */
	public boolean isValid() {
		isValid = true;
		StringBuilder sb = new StringBuilder();

		errors.clear();

		for (int i = 0; i < listField.size(); i++) {
			GFormField f = listField.get(i);

			f.setMsgError(null);

			try {
				f.isValid();
			} catch (Exception e) {
				isValid = false;
				// si se necesita crear por cada validacion un error especifico
				boolean addError = true;

				if(e instanceof ExceptionValider) {
					ExceptionValider ev = ((ExceptionValider) e);
					// si no exite en la lista solo podemos insertarlo
					if(errors.indexOf(ev.getValider()) == -1){
						// almacenamos el nombre del validador que genera el error
						errors.add(ev.getValider());
					}else{
						addError = false;
					}
				}

				if (addError && e.getMessage() != null) {
					sb.append(e.getMessage());
					sb.append("\n");
				}
				// si se desea cualquier mensaje especifico
				f.showError(e.getMessage());
				f.setMsgError(e.getMessage());
			}
		}

		messageError = sb.toString();
		return isValid;
	}

	public String getError() {
		return messageError;
	}

	/**
	 * Uses the result of the last isValid call, so call that first. Valid fields get a null
	 * message, which clears their error.
	 */
	public void showErrors() {
		if (!isValid) {
			for (int i = 0; i < listField.size(); i++) {
				GFormField f = listField.get(i);
				f.showError(f.getMsgError());
			}
		}
	}

	/**
	 * Every field adds a key, even one that is not saved or has an empty name; that field gets "".
	 * Later fields with the same name overwrite earlier ones.
	 */
	public JSONObject getValues() {
		JSONObject param = new JSONObject();

		for (int i = 0; i < listField.size(); i++) {
			GFormField f = listField.get(i);
			String name = f.getName();
			String value = "";

			try {
				if (!name.isEmpty() && f.isSaveValue()) {
					value = f.getValue();
				}
				param.put(f.getName(), value);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
		return param;
	}

	/**
	 * Returns true as soon as one field's current value differs from its default. For example, an
	 * edit text with no default and the text "a" counts as edited.
	 */
	public boolean isEdited() {
		boolean isEdited = false;

		for (int i = 0; i < listField.size(); i++) {
			GFormField f = listField.get(i);
			if(f.default_value != null && !f.default_value.equals(f.getValue())){
				isEdited = true;
				break;
			}
		}

		return isEdited;
	}

	public Post mergeValues(Post post){
		String value = "";

		for (int i = 0; i < listField.size(); i++) {
			GFormField f = listField.get(i);
			String name = f.getName();
			value = "";

			try {
				if (!name.isEmpty() && f.isSaveValue()) {
					value = f.getValue();
				}
				post.addParam(f.getName(), value);
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
		return post;
	}

	/**
	 * Unlike getValues, fields that are not saved are left out, and keys already in param that no
	 * field writes are kept.
	 */
	public JSONObject mergeValues(JSONObject param) {
		for (int i = 0; i < listField.size(); i++) {
			GFormField f = listField.get(i);
			String name = f.getName();

			try {
				if (!name.isEmpty() && f.isSaveValue()) {
					param.put(f.getName(), f.getValue());
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
		return param;
	}

	/**
	 * Every field is reset from data, so a field whose key is absent gets the default "".
	 */
	public void setValues(JSONObject data){
		for (int i = 0; i < listField.size(); i++) {
			GFormField f = listField.get(i);
			try {
				f.setDefault(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empty text passes, which leaves emptiness to ValiderRequire and lets an optional field stay
	 * blank.
	 */
	public class ValiderMail implements ListenerValider {
		public boolean valider(String value) throws Exception {
			if (!TextUtils.isEmpty(value)
					&& !Patterns.EMAIL_ADDRESS.matcher(value)
							.matches()) {
				throw new ExceptionValider(mContext.getString(R.string.mailInvalid),this.getClass().getSimpleName());
			}
			return true;
		}

	}

	/**
	 * Any string BigDecimal can parse passes, such as "-2" or "1e3". "1,5" fails.
	 */
	public class ValiderNumber implements ListenerValider {

		@Override
		public boolean valider(String value) throws Exception {
			try {
				// Accepts a plain decimal number such as "12" or "1.5". Empty text fails.
				new BigDecimal(value);
			} catch (Exception e) {
				throw new ExceptionValider(mContext.getString(R.string.requiredNumeric), this.getClass().getSimpleName());
			}
			return true;
		}

	}

	public class ValiderRequire implements ListenerValider {
		public boolean valider(String value) throws Exception {
			if (value.isEmpty()) {
				throw new ExceptionValider(mContext.getString(R.string.fieldEmpty), this.getClass().getSimpleName());
			}
			return true;
		}
	}

	/**
	 * Both bounds are inclusive. With 3 and 5, "abcd" passes and "ab" fails.
	 */
	public class ValiderRange implements ListenerValider {
		int min_lenght, max_lenght;

		public ValiderRange(int min_lenght, int max_lenght) {
			this.min_lenght = min_lenght;
			this.max_lenght = max_lenght;
		}

		@Override
		public boolean valider(String value) throws Exception {
			if (!(value.length() >= min_lenght && value.length() <= max_lenght)) {
				throw new ExceptionValider(mContext.getString(R.string.noLength), this.getClass().getSimpleName());
			}
			return true;
		}

	}

	public class ValiderLenght implements ListenerValider {
		int lenght;

		public ValiderLenght(int plenght) {
			this.lenght = plenght;
		}

		@Override
		public boolean valider(String value) throws Exception {
			if (!(value.length() == lenght)) {
				throw new ExceptionValider(mContext.getString(R.string.noLength), this.getClass().getSimpleName());
			}
			return true;
		}

	}

	/**
	 * Non-lenient parsing rejects out-of-range fields such as "25:00:00" instead of rolling them
	 * over.
	 */
	public class ValiderTime implements ListenerValider {

		@Override
		public boolean valider(String value) throws Exception {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			sdf.setLenient(false);

			try {
				sdf.parse(value);
			} catch (ParseException pe) {
				throw new ExceptionValider(mContext.getString(R.string.requiredTime), this.getClass().getSimpleName());
			}
			return true;
		}

	}

	/**
	 * Uses the pattern from the fdate_save string resource, not the field's formatSave, and parses
	 * without leniency.
	 */
	public class ValiderDate implements ListenerValider {

		@Override
		public boolean valider(String value) throws Exception {
			SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.fdate_save));
			sdf.setLenient(false);

			try {
				sdf.parse(value);
			} catch (ParseException pe) {
				throw new ExceptionValider(mContext.getString(R.string.requiredDate), this.getClass().getSimpleName());
			}
			return true;
		}

	}

    /**
     * Keeps its own message and returns it from getMessage; the superclass message is never set.
     * getValider gives the validator's simple class name, which GForm.isValid uses as the key to
     * drop repeated messages.
     */
    public class ExceptionValider extends Exception {
		private static final long serialVersionUID = 1L;
		private String message;
        private String valider;

        public ExceptionValider (String pmessage, String pvalider){
			this.message = pmessage;
            this.valider = pvalider;
		}

		@Override
        public String getMessage () {
			return this.message;
		}

        public String getValider () {
            return this.valider;
        }
	}

	/**
	 * Card number check tied to a type spinner. The expected type is read once, when this
	 * validator is built, so later changes to the spinner do not affect it.
	 */
	public class ValiderCard implements ListenerValider {
		private final String[] cardNames = { "Visa", "Mastercard",
				"American Express", "En Route", "Diner's CLub/Carte Blanche" };

		public static final int INVALID = -1;
		public static final int VISA = 0;
		public static final int MASTERCARD = 1;
		public static final int AMERICAN_EXPRESS = 2;
		public static final int EN_ROUTE = 3;
		public static final int DINERS_CLUB = 4;

		String mtype;

		public ValiderCard(GSpinnerSimple ptype) {
			this.mtype = ptype.getValue();
		}

		/**
		 * Returns false, which gives formError, when the number's detected type does not match the
		 * spinner value, e.g. "0" for Visa. Otherwise it returns the checksum result.
		 */
		public boolean valider(String number) throws Exception {
			int CardID = getCardID(number);
			if (CardID == INVALID || !this.mtype.equals(""+CardID)) {
				return false;
			} else {
				return validCCNumber(number);
			}
		}

		public boolean validCC(String number) throws Exception {
			int CardID = getCardID(number);
			if (CardID == INVALID) {
				return false;
			} else {
				return validCCNumber(number);
			}
		}

		/**
		 * The four prefixes are taken before any checks, so a number shorter than four characters
		 * throws StringIndexOutOfBoundsException. Two-digit prefixes compare correctly as strings,
		 * so "55" falls within "51" to "55". For example, "4" plus 15 more digits is Visa, while a
		 * 15-digit number starting with "4" is INVALID.
		 */
		public int getCardID(String number) {
			String digit1 = number.substring(0, 1);
			String digit2 = number.substring(0, 2);
			String digit3 = number.substring(0, 3);
			String digit4 = number.substring(0, 4);

			int valid = INVALID;

			if (isNumber(number)) {
				if (digit1.equals("4")) {
					if (number.length() == 13 || number.length() == 16) {
						valid = VISA;
					}
				} else if (digit2.compareTo("51") >= 0
						&& digit2.compareTo("55") <= 0) {
					if (number.length() == 16) {
						valid = MASTERCARD;
					}
				} else if (digit2.equals("34") || digit2.equals("37")) {
					if (number.length() == 15) {
						valid = AMERICAN_EXPRESS;
					}
				} else if ((digit4.equals("2014") || digit4.equals("2149"))) {
					if (number.length() == 15) {
						valid = EN_ROUTE;
					}
				} else if ((digit2.equals("36")
						|| digit2.equals("38") || (digit3.compareTo("300") >= 0 && digit3
						.compareTo("305") <= 0))) {
					if (number.length() == 14) {
						valid = DINERS_CLUB;
					}
				}
			}

			return valid;
		}

		/**
		 * Double accepts forms such as "1e5". Those then fail inside validCCNumber, whose
		 * per-digit parse is caught and gives false.
		 */
		public boolean isNumber(String n) {
			boolean is = true;
			try {
				Double.valueOf(n).doubleValue();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				is = false;
			}
			return is;
		}

		public String getCardName(int id) {
			return ((id > -1 && id < this.cardNames.length) ? this.cardNames[id]
					: "");
		}

		/**
		 * Walks from the last digit in pairs, adding the right digit and the doubled left digit. A
		 * doubled value above 9 is replaced by the sum of its two digits. For example, "59":
		 * 5*2=10 gives 1+0=1, plus 9 makes 10, which is divisible by 10, so the number is valid.
		 */
		public boolean validCCNumber(String n) {
			boolean valid = true;
			try {
				int sum = 0;
				String[] s1 = new String[n.length()];
				for (int i = 0; i < n.length(); i++) {
					s1[i] = "" + n.charAt(i);
				}

				for (int i = s1.length - 1; i >= 0; i = i - 2) {
					if (i > 0) {
						int j = (Integer.valueOf(s1[i - 1]).intValue()) * 2;
						int k;
						if (j > 9) {
							String s = "" + j;
							k = (Integer.valueOf(s.substring(0, 1)).intValue())
									+ (Integer.valueOf(s.substring(1))
											.intValue());
						} else {
							k = j;
						}

						sum += (Integer.valueOf(s1[i]).intValue()) + k;
					} else {
						sum += Integer.valueOf(s1[0]).intValue();
					}

				}

				if (!(sum % 10 == 0)) {
					valid = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				valid = false;
			}

			return valid;
		}
	}

	/**
	 * Shows a message with a single accept button that calls callback. It does nothing without a
	 * Context.
	 */
	public void show(String msg, DialogInterface.OnClickListener callback) {
		if (mContext != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(R.drawable.ic_menu_dot_24);
			builder.setMessage(msg);
			builder.setPositiveButton(
					mContext.getResources().getString(R.string.accept),
					callback);
			builder.create();
			builder.show();
		}
	}

	/**
	 * Implementations return true to pass, and fail by returning false or throwing.
	 * GFormField.isValid turns a false result into ExceptionValider with the formError message.
	 */
	public interface ListenerValider {
		boolean valider(String value) throws Exception;
	}

	public void setEnabled(boolean enabled) {
		for (int i = 0; i < listField.size(); i++) {
			GFormField field = listField.get(i);
			field.setEnabled(enabled);
		}
	}

	/**
	 * The new drawables apply only at the next GEditText.setEnabled call, not to views already
	 * shown.
	 */
	public void setBackgroundResourceDisable(int enable, int disable) {
		backgroundResourceEnable = enable;
		backgroundResourceDisable = disable;
	}

	public void disable() {
		for (int i = 0; i < listField.size(); i++) {
			GFormField field = listField.get(i);
			field.setEnabled(false);
		}
	}

	/**
	 * Its String[] dataList hides GSpinner's JSON list, and getValue and setValue are overridden
	 * to use it. The shown text at position i submits entry i of the value array.
	 */
	public class GSpinnerSimple extends GSpinner {
		String[] dataList;

		public GSpinnerSimple(int pidResurce, String pname) {
			super(pidResurce, pname);
		}

		/**
		 * The two resource arrays must have the same order. Data is appended to the adapter
		 * without clearing it first.
		 */
		public void addData(int idResourceShow, int idResourceValue) {
			String[] show = mContext.getResources().getStringArray(
					idResourceShow);

			for (String string : show) {
				spinnerAdapter.add(string);
			}

			this.dataList = mContext.getResources().getStringArray(
					idResourceValue);
			spinnerAdapter.notifyDataSetChanged();
		}

		public void addData(int idResourceShow) {
			String[] show = mContext.getResources().getStringArray(
					idResourceShow);

			for (String string : show) {
				spinnerAdapter.add(string);
			}

			this.dataList = show;
			spinnerAdapter.notifyDataSetChanged();
		}

		public void addData(String[] data) {
			this.dataList = data;
			for (String string : data) {
				if(string != null)
					spinnerAdapter.add(string);
			}

			spinnerAdapter.notifyDataSetChanged();
		}

		/**
		 * Positions past the end of dataList, such as a hint row, and -1 for no selection both
		 * give "".
		 */
		@Override
		public String getValue() {
			String val = "";
			int select = getSelectPos();
			if (select >= 0 && dataList.length > select) {
				val = dataList[select];
			} else {
				val = "";
			}
			return val;
		}

		@Override
		public void setValue(String pvalue) {
			if (pvalue != null && pvalue != "") {
				for (int i = 0; i < dataList.length; i++) {
					if (dataList[i].equals(pvalue)) {
						spinner.setSelection(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * Lists every integer from star to end, inclusive. For example, 1 and 3 give "1", "2" and "3",
	 * and star greater than end gives an empty spinner.
	 */
	public class GSpinnerNumeric extends GSpinner {
		public GSpinnerNumeric(int pidResurce, String name, int star, int end) {
			super(pidResurce, name);
			for (int i = star; i <= end; i++) {
				spinnerAdapter.add(Integer.toString(i));
			}
			spinnerAdapter.notifyDataSetChanged();
		}

		/**
		 * Returns the shown text itself, so if addHint is used, the hint is returned while it is
		 * selected.
		 */
		@Override
		public String getValue() {
			return getSelectText();
		}

		@Override
		public void setValue(String pvalue) {
			for (int i = 0; i < spinnerAdapter.getCount(); i++) {
				if(spinnerAdapter.getItem(i).equals(pvalue)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * GSpinner's own onNothingSelected does not forward to this listener.
	 */
	public interface OnListenerSpinner {
		public void onItemSelected(int pos, String value);
		public void onNothingSelected();
	}

	public interface OnListenerRadio {
		public void onRadioSelect(String value);
	}
}
