/*
 * Shows and edits the signed-in user's profile in a collapsing-toolbar layout, built on the
 * library's form activity. setTemplateView replaces the base layout, builds the GEditText form and
 * loads the user object into it. onCreate then wires the save button and the profile picture.
 * Saving goes through SaveData, and OnPosSave re-enables the form when it gets the save result.
 * Tapping the picture starts image selection, and the url handed to OnImageReady is uploaded by
 * sendFile.
 */
package cl.garrotro.conductor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import es.garnelor.mylibrary.BaseFormActivity;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GForm;
import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.images.ImageLoader;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.PostFile;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

/**
 * Profile of the current user (AppGarrotro.getUser_2()), saved by POST to /conductores/perfil; the
 * picture is uploaded separately.
 */
public class Perfil
        extends
        BaseFormActivity {
    /**
     * Listener attached to the picture view; selectImage is inherited from the base form activity.
     */
    View.OnClickListener			takePicture						= new View.OnClickListener() {

                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            selectImage();
                                                                        }
                                                                    };

    @Override
    protected void setTemplateView(int idRview) {
        setContentView(R.layout.v_perfil);

        // The back-arrow drawable is tinted white with SRC_ATOP, which keeps its shape and
        // replaces its color so it shows on the toolbar.
        Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // Assigns the inherited toolbar field rather than a local, so toolbar2 is the toolbar the
        // activity holds.
        toolbar = findViewById(R.id.toolbar2);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Perfil.this.onBackPressed();
            }
        });

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(getString(R.string.title_perfil));

        // LoadData is called last, once both mForm and myObject are assigned.
        mForm = CreateForm();

        myObject = GetDataObject();

        LoadData();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updatePerfil();
        // The picture shows the user's current URL through the shared ImageLoader. OnImageReady
        // evicts that same URL from the cache after an upload.
        img_upload = findViewById(R.id.img_upload);
        img_upload.setOnClickListener(takePicture);
        ImageLoader.getInstance().DisplayImage(AppGarrotro.getUser_2().getUrlPicture(), img_upload);

    }

    @Override
    protected GForm CreateForm() {
        // Each GEditText ties a view id to the key its value is kept under, for example etTelefono
        // to "fono". Only the phone field carries a validator, a ValiderRange of 9 to 15.
        mForm = new GForm(this);
        mForm.setBackgroundResourceDisable(R.drawable.edit_text_box, R.drawable.edit_text_box);
        mForm.new GEditText(R.id.etNombre, "nombres");
        mForm.new GEditText(R.id.etApellido, "apellidos");
        mForm.new GEditText(R.id.etEmail, "email");
        mForm.new GEditText(R.id.etTelefono, "fono").addValider(mForm.new ValiderRange(9, 15));
        mForm.new GEditText(R.id.etDireccion, "direccion");
        mForm.new GEditText(R.id.etRut, "rut");
        mForm.new GEditText(R.id.etContrasena, "pass");
        mForm.new GEditText(R.id.etConfirmarContrasena, "confirmPass");
        // myObject is also set here, so the form gets its data object even when CreateForm is
        // called outside setTemplateView.
        myObject = GetDataObject();
        disableInit = false;
        return mForm;
    }

    @Override
    protected boolean OnPosSave(JSONObject result) {
        super.OnPosSave(result);
        // Re-enables the form after the superclass has handled the save result.
        EnableForm(true);
        return true;
    }

    @Override
    protected EntityJson GetDataObject() {
        return AppGarrotro.getUser_2();
    }

    @Override
    protected Request RequestGet() {
        return null;
    }

    @Override
    public Request RequestSave() {
        // Only the endpoint is set here; this method adds no parameters.
        Request request = new Post(EndPoints.perfil);
        return request;
    }

    /**
     * Sets the app font on btnRegistrar and makes it call SaveData. It has to run once the layout
     * is in place, as it does from onCreate.
     */
    public void updatePerfil() {
        Button btnRegistrar = findViewById(R.id.btnRegistrar);
        btnRegistrar.setTypeface(AppGarrotro.getFont());
        btnRegistrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SaveData();
            }
        });

    }

    @Override
    protected void OnImageReady(Bitmap bitmap, String url) {
        // Uploads first, then drops the cached entry for the user's current picture URL so the old
        // image is no longer served from the cache for that URL.
        sendFile(url);
        ImageLoader.getInstance().removeCache(AppGarrotro.getUser_2().getUrlPicture());

    }

    void sendFile(String pictureProfileUrl) {

        // The upload result is ignored: onSuccess only returns true, and img_upload is not
        // refreshed here.
        Request request = new PostFile(EndPoints.USER_UPLOAD, pictureProfileUrl);
        new GAsyncTask() {

            @Override
            protected boolean onSuccess(JSONObject result) throws Exception {

                return true;
            }
        }.execute(request);
    }
}
