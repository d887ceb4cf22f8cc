/*
 * Reports uncaught exceptions through reportError and then passes them on to the default handler
 * that was in place when the handler was constructed.
 */
package es.garnelor.mylibrary;

import android.content.Context;
import android.util.Log;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler defaultUEH;
    Context mContext = null;

    public TopExceptionHandler(Context mContext) {
        // Captures the handler installed at construction time so that uncaughtException can
        // delegate to it after reporting.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.mContext = mContext;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        reportError(e,mContext);

        defaultUEH.uncaughtException(t, e);
    }

    public static void reportError(Throwable error, Context mContext){
        // The stack trace is prefixed with a timestamp, logged and tracked on every call; it is
        // mailed only when AppState.REPORT_ERROR is set.
        String TraceError = Utils.currentDateTimeStr(AppState.fdate_save) + "\n" + Log.getStackTraceString(error);
        AppMyLib.PutLog(TraceError);
        AppMyLib.getInstance().trackException(error);
        if(AppState.REPORT_ERROR){
            Utils.SendMail(TraceError,mContext);
        }
    }
}
