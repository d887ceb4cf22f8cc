/*
 * Runs a data-entry screen that starts as either an empty record or a loaded one, then switches
 * between read-only and edit mode, and can attach a cropped photo. The first setCenterView call
 * builds the form and the data object through the subclass hooks, then LoadData fills them from a
 * GET request or from the object's existing data. The action-bar edit button either saves, through
 * RequestSave, validation and a queued GAsyncTask, or unlocks the form. Image capture goes from
 * camera or gallery, through a UCrop square crop written to one shared file, to img_upload and
 * OnImageReady.
 */
package es.garnelor.mylibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.AnyRes;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;

import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.images.ImageFilePath;
import es.garnelor.mylibrary.request.Request;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFormActivity extends BaseActivity {

    protected EntityJson myObject;
    protected GForm mForm;
    protected Request request;
    /**
     * Becomes false after any completed load or save, even when the load returned no data.
     */
    protected boolean isNew = true;
    /**
     * True means edit mode: the edit button saves instead of unlocking the form.
     */
    protected boolean enableForm = true;
    /**
     * When true, a finished load leaves the form read-only until the user taps edit.
     */
    protected boolean disableInit = true;
    protected TextView tv_title,tv_delete,tv_edit;


    @Override
    protected View setCenterView(@LayoutRes int idRview) {
        View view = setCenterView(idRview, true);
        // The form and data object are built once, but LoadData runs on every call, so a second
        // layout reloads into the same form.
        if(mForm==null) {
            mForm = CreateForm();
            myObject = GetDataObject();
        }
        LoadData();
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomBar();

    }

    void setCustomBar(){
        // All action-bar views are looked up only when the custom bar was created, so tv_title,
        // tv_delete and tv_edit stay null otherwise.
        final ActionBar actionBar = setActionBar(R.layout.action_bar_form);
        if (actionBar != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            View view = actionBar.getCustomView();
            tv_title = (TextView)view.findViewById(R.id.tv_title);
            tv_title.setText(getTitle());

            tv_delete = (TextView) view.findViewById(R.id.tv_delete);
            tv_delete.setVisibility(View.GONE);

            tv_edit = (TextView)view.findViewById(R.id.tv_edit);
            tv_edit.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The single button toggles behavior: in edit mode it submits, in read-only
                    // mode it only unlocks the form and relabels itself.
                    if(enableForm) {
                        SaveData();
                    }else
                        EnableForm(true);
                }
            });
        }
    }

    protected abstract GForm CreateForm();

    protected abstract EntityJson GetDataObject();

    /**
     * Keeps enableForm, the form's enabled state, the button label and the photo buttons in step.
     * The photo buttons are null-checked because they exist only after initUploadOptions.
     */
    protected void EnableForm(boolean enable){
        enableForm=enable;
        mForm.setEnabled(enable);

        if(enable) {
            if(tv_edit!=null)
                tv_edit.setText(getString(R.string.send));

            if(btnTake!=null)
                btnTake.setVisibility(View.VISIBLE);
            if(btnSelect!=null)
                btnSelect.setVisibility(View.VISIBLE);

        }else
        {
            if(tv_edit!=null)
                tv_edit.setText(getString(R.string.edit));

            if(btnTake!=null)
                btnTake.setVisibility(View.GONE);
            if(btnSelect!=null)
                btnSelect.setVisibility(View.GONE);
        }

    }

    protected abstract Request RequestGet();

    /**
     * With no GET request, the record is treated as existing only when myObject holds non-empty
     * data, which goes through OnPosGet. Otherwise the form opens empty and editable as a new
     * record.
     */
    protected void LoadData(){

        Request get = RequestGet();
        if(get==null) {

            if(myObject!=null && myObject.getData()!=null && myObject.getData().length()>0)
                OnPosGet(myObject.getData());
            else
                EnableForm(true);

        }else {
            new GAsyncTask() {
                @Override
                protected boolean onSuccess(JSONObject result) throws Exception {
                    JSONObject data = null;
                    // A response without a "data" object leaves data null, so OnPosGet fills
                    // nothing but still marks the record as not new.
                    try {
                        data = result.getJSONObject("data");
                    } catch (Exception e) {
                    }
                    OnPosGet(data);
                    return true;
                }

                @Override
                protected boolean onFailure(JSONObject result) throws Exception {
                    // A failed load falls back to an editable form instead of leaving it locked.
                    EnableForm(true);
                    return true;
                }
            }.executeQueue(get);
        }
    }

    /**
     * Copies loaded JSON into both the data object and the form. A parse error in the object is
     * only logged, and the form is still filled.
     */
    protected void OnPosGet(JSONObject data){
        if(data!=null) {
            if(myObject!=null) {
                try {
                    myObject.loadData(data);
                }catch (JSONException e){
                    e.printStackTrace();
                    AppMyLib.PutLog(e.getMessage());
                }
            }
            mForm.setValues(data);
        }
        isNew = false;
        if(disableInit)
            EnableForm(false);
    }

    protected JSONObject getDataForm(){
        return mForm.getValues();
    }

    protected void SaveData(){
        // The save request is fetched before validation, so RequestSave runs even when the form
        // turns out invalid and nothing is sent.
        request = RequestSave();
        if(mForm.isValid()) {
            // The current form values are added to the request as its parameters before it is
            // queued.
            request.addParam(getDataForm());
            new GAsyncTask() {
                @Override
                protected boolean onSuccess(JSONObject result) throws Exception {
                    // The returned boolean decides whether GAsyncTask toasts the server message.
                    return OnPosSave(result);
                }
            }.executeQueue(request);
        }else
            Toast.makeText(this, getString(R.string.formError), Toast.LENGTH_LONG).show();
    }

    /**
     * Reloads the object from the form values, not from the response, and takes only the new id
     * from result.data.id. If that id is missing, the error is logged and the form still locks to
     * read-only. Returning true lets the task's message be shown.
     */
    protected boolean OnPosSave(JSONObject result){
        if(myObject!=null) {
            try {
                myObject.loadData(mForm.getValues());
                myObject.setId(result.getJSONObject("data").getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
                AppMyLib.PutLog(e.getMessage());
            }
        }
        isNew = false;
        EnableForm(false);
        return true;
    }

    public abstract Request RequestSave();

    protected  void OnImageReady( Bitmap bitmap, String url){ }

    protected Bitmap bitmapCapture;

    /**
     * Null until initUploadOptions assigns them.
     */
    View btnTake,btnSelect;

    protected View.OnClickListener clickOptions = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectImage();
        }
    };

    protected View.OnClickListener clickTake = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CameraIntent();
        }
    };

    protected View.OnClickListener clickSelect = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GalleryIntent();
        }
    };

    protected void selectImage() {
        final CharSequence[] items = {
                getString(R.string.takePicture),
                getString(R.string.selectPicture),
                getString(R.string.cancel)};


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.TitleGetPicture));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // userChoosenTask is recorded before the permission result is known, so
                // onRequestPermissionsResult can start the same action once permission is granted.
                // If the check fails, nothing starts here.
                boolean result = Utils.checkPermission(BaseFormActivity.this);

                userChoosenTask = item;
                // Item indexes follow the items array: 0 is camera, 1 is gallery, 2 is cancel.
                if (item == 0) {
                    if (result)
                        CameraIntent();

                } else if (item == 1) {
                    if (result)
                        GalleryIntent();

                } else if (item == 2) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * PASO OPCIONAL
     *
     * @param idRbtnTake id del boton de capturar un foto
     * @param idRbtnSelect id del boton de seleccionar un foto
     */
    protected void initUploadOptions(@AnyRes int idRbtnTake,@AnyRes int idRbtnSelect){
        // Uses myCenterView, so this must run after the center view is set. The buttons start
        // hidden and appear only when EnableForm(true) runs.
        btnTake = myCenterView.findViewById(idRbtnTake);
        btnSelect = myCenterView.findViewById(idRbtnSelect);

        btnTake.setOnClickListener(clickTake);
        btnSelect.setOnClickListener(clickSelect);

        btnTake.setVisibility(View.GONE);
        btnSelect.setVisibility(View.GONE);
    }


    File ImageDestination;
    int userChoosenTask;
    /**
     * Request codes that let onActivityResult tell a camera result (0) from a gallery result (1).
     */
    private int REQUEST_CAMERA=0, SELECT_FILE=1;

    protected void CameraIntent() {

        String fileName="profile.jpg";
        // Camera and gallery both target the same images/profile.jpg under the app root, so every
        // new photo overwrites the previous one.
        ImageDestination=new File(AppMyLib.getRootFile(),"//images//"+fileName);
        ImageDestination.getParentFile().mkdirs();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ImageDestination));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    protected void GalleryIntent() {

        String fileName="profile.jpg";
        // The file is not written by the gallery pick itself; it is prepared here as the crop
        // destination used later by CropImage.
        ImageDestination=new File(AppMyLib.getRootFile(),"//images//"+fileName);
        ImageDestination.getParentFile().mkdirs();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent,getString(R.string.selectPicture)), SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results flow in two stages: a camera or gallery result starts a crop, and the crop
        // result (UCrop.REQUEST_CROP) delivers the final image.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_FILE) {

                CropImage(data.getData());

            } else if (requestCode == REQUEST_CAMERA) {

                // For the camera, the source and the crop destination are the same file, so the
                // crop overwrites the raw photo.
                CropImage(Uri.fromFile(ImageDestination));

            }else if(requestCode == UCrop.REQUEST_CROP){
                try {

                    final Uri resultUri = UCrop.getOutput(data);
                    if(resultUri != null) {

                        // The cropped image is decoded into bitmapCapture, shown in img_upload,
                        // then handed to OnImageReady with its resolved file path.
                        bitmapCapture = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), resultUri);
                        img_upload.setImageBitmap(bitmapCapture);

                        String url= ImageFilePath.getPath(this, resultUri);
                        OnImageReady(bitmapCapture,url);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        } else if (requestCode == REQUEST_CAMERA) {
            Toast.makeText(this, "Error capturando la camara", Toast.LENGTH_LONG).show();

        } else if (resultCode == UCrop.RESULT_ERROR) {
            Throwable cropError = UCrop.getError(data);
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 123 resumes the choice recorded in userChoosenTask, but only if the
            // first permission in the result was granted.
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (userChoosenTask == 0) {
                        CameraIntent();
                    } else if (userChoosenTask == 1) {
                        GalleryIntent();
                    }
                }
                break;
        }
    }

    protected ImageView img_upload;

    /**
     * A 16:16 ratio gives a square crop, capped at 600x600 pixels and written over
     * ImageDestination.
     */
    protected void CropImage(Uri sourceUri){
        UCrop.of(sourceUri, Uri.fromFile(ImageDestination))
                .withAspectRatio(16, 16)
                .withMaxResultSize(600, 600)
                .start(this);
    }


}
