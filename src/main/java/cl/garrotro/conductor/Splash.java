/*
 * Shows the splash layout and moves on only after a fixed delay has passed and the update status
 * is known. onResume starts the AppState.TIME_SPLASH timer and the version check together. Each of
 * them calls next(), which acts only when finishTime is true and updateApp has been set, so
 * whichever finishes second moves on. Status code 1 leads to the login screen, 2 to a required
 * update prompt and 3 to an optional one.
 */
package cl.garrotro.conductor;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import es.garnelor.mylibrary.Callback;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.GDialog;
import es.garnelor.mylibrary.GDialogQuest;
import es.garnelor.mylibrary.TestConfig;
import es.garnelor.mylibrary.Utils;
import es.garnelor.mylibrary.request.Post;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    /**
     * Never reset, so after the first timer has ended, a later resume can move on as soon as the
     * version check answers.
     */
    boolean finishTime = false;

    /**
     * Stays 0 until the status is known, and 0 matches no branch in next(). The server's "update"
     * value, or a forced 1, replaces it.
     */
    int updateApp = 0;
    String url_download;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        config();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppGarrotro.setActivity(this);

        initTimer();

        ckeckVersion();

    }

    public void initTimer() {
        // Only onFinish does any work. It sets finishTime before calling next, so the check there
        // passes.
        CountDownTimer timer = new CountDownTimer(AppState.TIME_SPLASH, Long.MAX_VALUE)
        {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                finishTime = true;
                next();
            }
        };
        timer.start();
    }

    public void ckeckVersion(){
        // The server check runs only when the cache is not loaded and version checks are enabled.
        // Otherwise the code is forced to 1, which goes straight to login.
        if(!AppState.CACHE_LOAD && AppState.Ckeck_Version) {

            Request req = new Post("/central/should_update");
            // Example: an app version code of 12 sends version=12, so=android and app=conductor.
            req.addParam("version", Integer.toString(Utils.getAppVersion(this)));
            req.addParam("so", "android");
            req.addParam("app","conductor");

            new GAsyncTask(null) {

                @Override
                protected boolean onSuccess(JSONObject result) throws Exception {

                    JSONObject data = result.getJSONObject("data");
                    // Both fields are stored before next() runs, so its branches see the new code
                    // and the download address.
                    updateApp = data.getInt("update");
                    url_download = data.getString("url_download");
                    next();
                    return true;
                }
            }.executeQueue(req);
        }else{
            updateApp = 1;
            next();
        }
    }

    public void next(){
        if(finishTime) {
            // The two ifs are independent. Code 1 goes to login, while 2 and 3 each open a dialog
            // whose callback launches url_download in a viewer.
            if(updateApp == 1) {
                goToLogin();
            }
            if(updateApp ==2) {
                Dialog dialog = new GDialog(getString(R.string.t_update), new Callback() {
                    @Override
                    public void execute(Object result) {
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_download));
                        startActivity(updateIntent);
                    }
                });
                // Touching outside does not close this prompt, and its callback only opens the
                // download address.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }else if(updateApp == 3) {
                GDialogQuest dialog  = new GDialogQuest(getString(R.string.t_update_optional), new Callback() {
                    @Override
                    public void execute(Object result) {
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_download));
                        startActivity(updateIntent);

                    }
                });

                dialog.setCanceledOnTouchOutside(false);
                // From code 3, cancelling the optional prompt is the way on to login.
                dialog.setOnCancel(new Callback() {
                    @Override
                    public void execute(Object result) {
                        goToLogin();

                    }
                });
                dialog.show();
            }
        }
    }

    void goToLogin(){
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        // finish() removes the splash from the back stack, so pressing back on the login screen
        // does not return here.
        finish();

    }



    public void config(){
        // A long press on click_config opens the TestConfig screen. Returning false leaves that
        // long click unconsumed.
        View txConfig = findViewById(R.id.click_config);

        View.OnLongClickListener l = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Splash.this, TestConfig.class);
                startActivity(intent);
                return false;
            }
        };

        txConfig.setOnLongClickListener(l);

    }
}
