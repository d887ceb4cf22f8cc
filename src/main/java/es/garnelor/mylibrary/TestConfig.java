/*
 * Provides a test settings screen whose controls read and write the static AppState fields
 * directly. Four checkboxes toggle cache loading, cache saving, error reporting and location
 * testing, and two spinners pick the API server and the proxy type. A custom server URL typed into
 * et_server is only copied to AppState in onPause. The buttons export the database to a
 * timestamped file, mail the in-memory log, or open a file picker whose result reaches
 * onActivityResult and is imported through the Store singleton.
 */
package es.garnelor.mylibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import es.garnelor.mylibrary.images.ImageFilePath;
import es.garnelor.mylibrary.request.Store;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestConfig extends BaseActivity {
    EditText et_server;
    GForm.GSpinnerSimple server;
    /**
     * Request code that ties the file-picker launch in onCreate to the matching case in
     * onActivityResult.
     */
    private static final int ABRIRFICHERO_RESULT_CODE = 1;
    /**
     * Store singleton, assigned in onCreate before any button listener can fire; exportDb and
     * onActivityResult both rely on it being set.
     */
    Store store;
    Button btn_exportar,btn_exportar_log,btn_importar;

    View.OnClickListener clickExportLog = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Mails the accumulated AppMyLib log text, using this activity as the context.
            Utils.SendMail(AppMyLib.MessagesLog,TestConfig.this);
        }
    };

    View.OnClickListener clickImport = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Checking the read permission
            if(isReadStoragePermissionGranted()){
                if(isWriteStoragePermissionGranted()){
                    importDb();
                }
            }
        }
    };

    View.OnClickListener clickExport = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Checking the read permission
            if(isReadStoragePermissionGranted()){
                // Export runs only when both permission checks return true; if either is false,
                // this click does nothing further.
                if(isWriteStoragePermissionGranted()){
                    exportDb();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_test_config);

        CheckBox ch_cache_load = (CheckBox)findViewById(R.id.ch_cache_load);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write back to AppState; the same order is used for the other three checkboxes.
        ch_cache_load.setChecked(AppState.CACHE_LOAD);
        CompoundButton.OnCheckedChangeListener clickc1 = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                AppState.CACHE_LOAD = arg1;
            }
        };
        ch_cache_load.setOnCheckedChangeListener(clickc1);

        CheckBox ch_cache_save = (CheckBox)findViewById(R.id.ch_cache_save);
        ch_cache_save.setChecked(AppState.CACHE_SAVE);
        CompoundButton.OnCheckedChangeListener clickc2 = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                AppState.CACHE_SAVE = arg1;
            }
        };
        ch_cache_save.setOnCheckedChangeListener(clickc2);

        CheckBox ch_crash = (CheckBox)findViewById(R.id.ch_crash);
        ch_crash.setChecked(AppState.REPORT_ERROR);
        CompoundButton.OnCheckedChangeListener clickCrash = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                AppState.REPORT_ERROR = arg1;
            }
        };
        ch_crash.setOnCheckedChangeListener(clickCrash);

        CheckBox ch_test_position = (CheckBox)findViewById(R.id.ch_test_position);
        ch_test_position.setChecked(AppState.LOCATION_TEST);
        CompoundButton.OnCheckedChangeListener clickLocTest = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                AppState.LOCATION_TEST = arg1;
            }
        };
        ch_test_position.setOnCheckedChangeListener(clickLocTest);

        et_server = (EditText)findViewById(R.id.et_server);
        // The field shows the current URL even when a preset is selected; it only becomes visible
        // for the custom entry.
        et_server.setText(AppState.API_URL);
        GForm mform = new GForm(this);
        server = mform.new GSpinnerSimple(R.id.sp_server, "server");
        server.addData(R.array.test_list_server, R.array.test_list_server_value);
        // The spinner is preselected from the current API_URL so that it matches the stored value;
        // this happens before its listener is attached.
        server.setValue(AppState.API_URL);
        server.setListener(new GForm.OnListenerSpinner() {
            public void onItemSelected(int pos, String value) {
                // The custom entry only reveals the text field and leaves API_URL untouched. The
                // typed text is copied in onPause, so a custom URL takes effect after the user
                // leaves this screen.
                if(value.equals("personalizado")){
                    et_server.setVisibility(View.VISIBLE);
                }else{
                    et_server.setVisibility(View.GONE);
                    AppState.API_URL = value;
                }
            }
            public void onNothingSelected() {
            }
        });

        GForm.GSpinnerSimple proxyType = mform.new GSpinnerSimple(R.id.sp_proxy, "type");
        proxyType.addData(R.array.test_list_proxy, R.array.test_list_proxy_value);
        // USE_PROXY is an int while the spinner values are strings, so the value is converted to
        // match the entries in the array.
        proxyType.setValue(Integer.toString(AppState.USE_PROXY));
        proxyType.setListener(new GForm.OnListenerSpinner() {
            public void onItemSelected(int pos, String value) {
                // An empty value is ignored. Any other value is parsed as an int, so each
                // non-empty entry in test_list_proxy_value must be an integer string, or parseInt
                // throws NumberFormatException.
                if(!value.isEmpty()){
                    AppState.USE_PROXY = Integer.parseInt(value);
                }
            }
            public void onNothingSelected() {
            }
        });

        btn_importar = (Button) findViewById(R.id.btn_importar);
        btn_exportar = (Button) findViewById(R.id.btn_exportar);
        btn_exportar_log = (Button) findViewById(R.id.btn_exportar_log);

        store = Store.getInstance();
        // This local listener opens the picker directly, with no permission check, and is the one
        // attached to btn_importar below.
        View.OnClickListener clickImport = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Accepts any MIME type; whether the picked file is usable is decided by
                // store.importDatabase.
                intent.setType("*/*");
                startActivityForResult(intent, ABRIRFICHERO_RESULT_CODE);
            }
        };
        btn_importar.setOnClickListener(clickImport);
        btn_exportar.setOnClickListener(clickExport);
        btn_exportar_log.setOnClickListener(clickExportLog);

    }

    void importDb(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, ABRIRFICHERO_RESULT_CODE);
    }

    void exportDb(){
        File dir = AppMyLib.getRootFile();
        // MMdd_HHmm has minute resolution and no year, so two exports in the same minute build the
        // same file name. The pattern uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmm");
        String currentDateAndTime = sdf.format(new Date());

        // The file is written under AppMyLib's root directory as db_ followed by the timestamp and
        // .sqlite.
        String file = dir.getAbsolutePath() + "/db_" + currentDateAndTime + ".sqlite";
        // exportDatabase reports success as a boolean, and both outcomes are shown as a short
        // toast that includes the target path.
        if(store.exportDatabase(file)) {
            Toast.makeText(this, "Ha exportado correctamente la BD en " + file, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, "No se pudo exportar la BD en " + file, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ABRIRFICHERO_RESULT_CODE:
                String ruta;
                // On success the picked file's path is imported (content is copied when the
                // provider gives no path). A cancelled picker instead imports cache.sqlite from the
                // root directory, so cancelling still runs an import.
                if (resultCode == Activity.RESULT_OK){
                    Uri file = data.getData();
                    ruta = ImageFilePath.getPath(this, file);
                }else{
                    // Back Button
                    File file = new File(AppMyLib.getRootFile(),"//cache.sqlite");
                    ruta = file.getAbsolutePath();
                }
                // Both branches reach this call, so an import is always attempted for this request
                // code, and its boolean result picks the toast.
                if(store.importDatabase(ruta)) {
                    Toast.makeText(this, "Ha importado correctamente la BD", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "Error importando la BD", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The custom URL is saved only while the spinner is on the custom entry; otherwise the
        // spinner listener has already set API_URL from the preset.
        if(server.getValue().equals("personalizado")){
            AppState.API_URL = et_server.getText().toString();
        }
    }
}
