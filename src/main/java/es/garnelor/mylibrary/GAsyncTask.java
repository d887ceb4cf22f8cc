/*
 * Runs a GTask in the background through a shared static queue. executeQueue stores the task, adds
 * this instance under a tag and asks the queue to proceed. Before running, it shows either the
 * current activity's swipe refresh or one shared progress dialog. Afterwards onPostExecute calls
 * onSuccess or onFailure, toasts the task message, ends the session on a NOTACCESS response and
 * advances the queue. The dialog closes once the queue reports it has finished.
 */
package es.garnelor.mylibrary;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import es.garnelor.mylibrary.request.Request;

import org.json.JSONObject;

public abstract class GAsyncTask extends AsyncTask<GAsyncTask.GTask,Void,Boolean> {

    private final String title;
    protected GTask task;
    /**
     * One progress dialog is shared by all tasks: the first titled task creates it, and it stays
     * open until closeDialog finds the queue finished.
     */
    private static ProgressDialog dialogLoad;
    public static AsyncTaskList Queue = new AsyncTaskList();
    public static boolean DialogLoadAlwaysVisible = false;

    public GAsyncTask(){
        this(AppMyLib.getMyString(R.string.loadInfo));
    }

    public GAsyncTask(String title){
        this.title = title;
        // A null title means no progress dialog and priority 0.
        if(title==null)
            priority=0;
    }
    public void executeQueue(GTask task, int priority){
        this.setPriority(priority);
        executeQueue(task);
    }

    public void executeQueue(GTask task){
        // The tag defaults to the task's title.
        executeQueue(task,task.getTitle());
    }

    public void executeQueue(GTask task,String tag){
        this.task = task;
        Queue.add(this,tag);
        Queue.next();
    }


    String tag=null;
    boolean isFinish=false;
    int priority;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        boolean isSwipeRefresh=false;
        if(AppMyLib.getActivity() instanceof BaseActivity)
            isSwipeRefresh = ((BaseActivity)AppMyLib.getActivity()).RunSwipeRefreshLayout();

        // The progress dialog appears only when no swipe refresh took over, the task has a title
        // and no shared dialog already exists.
        if(!isSwipeRefresh)
        if(title!=null && dialogLoad==null) {
            try {
                dialogLoad = new ProgressDialog(AppMyLib.getActivity());
                dialogLoad.setCanceledOnTouchOutside(false);
                dialogLoad.setMessage(title);
                dialogLoad.show();
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected Boolean doInBackground(GTask... task) {
        this.task = task[0];
        return this.task.execute();
    }

    protected abstract boolean onSuccess(JSONObject result) throws Exception;

    protected boolean onFailure(JSONObject result) throws Exception
    {
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        // The task result is cast to JSONObject, so a GTask used here must return a JSONObject or
        // null.
        JSONObject result = (JSONObject) task.getResult();
        String msg = null;

        try {

            // The message is shown only when the handler returns true. onFailure returns true by
            // default, so failure messages appear unless overridden.
            if(success) {
                if (onSuccess(result))
                    msg = task.getMessage();
            } else {
                if (onFailure(result))
                    msg = task.getMessage();
            }

        } catch (Exception e) {

            e.printStackTrace();

            // If a handler throws before msg is set, the error is reported and no toast is shown.
            TopExceptionHandler.reportError(e,AppMyLib.getActivity());

        }

        // Null, empty and "[]" messages are suppressed.
        if(msg!=null && !msg.isEmpty()&& !msg.equals("[]"))
            Toast.makeText(AppMyLib.getActivity(), msg, Toast.LENGTH_LONG).show();
        //Checamos si la sesión a caducado
        if(task.getResponseCode()==Request.NOTACCESS)
            AppMyLib.getInstance().CloseSession();

        // The finished flag is set and the queue advanced before closeDialog, so its isFinish
        // check sees the queue state after next() has run.
        isFinish=true;
        Queue.next();
        closeDialog();

        if(AppMyLib.getActivity() instanceof BaseActivity)
           ((BaseActivity)AppMyLib.getActivity()).StopSwipeRefreshLayout();
    }


    /**
     * Dismisses the shared dialog only when the queue is finished and DialogLoadAlwaysVisible is
     * false. The field is cleared in finally even if dismiss throws, so a later task creates a
     * fresh dialog.
     */
    public static void closeDialog(){
        if(GAsyncTask.Queue.isFinish()) {
            if (!GAsyncTask.DialogLoadAlwaysVisible) {
                try
                {
                    if (GAsyncTask.dialogLoad != null)
                        GAsyncTask.dialogLoad.dismiss();

                }catch (IllegalArgumentException e){

                }catch (Exception e){

                }finally {
                    GAsyncTask.dialogLoad = null;
                }
            }
        }

    }

    /**
     * Clears the always-visible pin first, so the dialog closes whenever the queue is finished.
     */
    public static void forseCloseDialog(){
        GAsyncTask.DialogLoadAlwaysVisible=false;
        closeDialog();
    }

    /**
     * Closes the dialog (subject to closeDialog's queue check), cancels this AsyncTask with
     * interruption, then cancels the GTask and drops the reference.
     */
    public void cancel(){

        GAsyncTask.closeDialog();

        this.cancel(true);
        if(task!=null) {
            task.cancel();
            task=null;
        }

    }

    /**
     * execute runs on the background thread and returns success. getResult, getMessage and
     * getResponseCode are read on the main thread afterwards, and getTitle supplies the default
     * queue tag.
     */
    public interface GTask
    {
        boolean execute();
        void cancel();

        Object getResult();

        String getMessage();

        String getTitle();

        int getResponseCode();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

}
