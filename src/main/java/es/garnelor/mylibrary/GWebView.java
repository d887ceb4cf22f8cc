/*
 * Activity that shows one web page in a WebView, taking the address from the "url" intent extra.
 * onCreate configures the WebView, installs the page and chrome clients and loads the address;
 * loadUrl shows a progress dialog that the page client's onPageFinished dismisses. Subclasses can
 * hook page starts and resource requests by overriding onStarted and interceptRequest, which the
 * inner client forwards to. Certificate errors cancel the load and show a message, and JavaScript
 * alerts appear as native dialogs.
 */
package es.garnelor.mylibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GWebView extends BaseActivity{
    private ProgressDialog dialogLoad;
    protected WebView myWebView;
    /**
     * Set to this activity in onCreate and used by the inner client to build dialogs.
     */
    Context myCtx;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCenterView(R.layout.web_view);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        myCtx=this;

        myWebView = (WebView) findViewById(R.id.myWebView);
        WebSettings webSettings = myWebView.getSettings();

        //Aqui configuramos el webview
        webSettings.setGeolocationEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setAppCacheEnabled(true);
        String cache=getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(cache);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Scale 1 together with overview mode and a wide viewport makes the page start zoomed out
        // so its whole width fits the screen.
        myWebView.setInitialScale(1);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Activamos el vtn scroll bar
        myWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
        myWebView.setScrollbarFadingEnabled(false);

        // Agregamos espacio extra al footer de la misma
        // izquierda, arriba, derecha, abajo
        myWebView.setPadding(0, 0, 0, 500);

        //Importante para poder tener navegación entre páginas
        myWebView.setWebViewClient(new MyWebViewClient());
        // The chrome client turns JavaScript alert() calls into native dialogs.
        myWebView.setWebChromeClient(new MyWebChromeClient());

        // Created before the first loadUrl, which shows it; onPageFinished is the only place that
        // dismisses it.
        dialogLoad= new ProgressDialog(myCtx);
        dialogLoad.setMessage(getString(R.string.loadInfo));
        loadUrl(getUrlExt());
    }
    /**
     * Hooks for subclasses; the default interceptRequest returns null, which tells the WebView to
     * fetch the resource itself.
     */
    protected void onStarted(WebView view, String url, Bitmap favIcon) { }
    protected WebResourceResponse interceptRequest(WebView view, String url) { return null; }

    /**
     * Returns "" when there are no extras or no "url" extra.
     */
    public String getUrlExt(){
        String loadUrl="";
        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            loadUrl = extras.getString("url", "");
            if (!loadUrl.isEmpty()) loadUrl=loadUrl.replace("www.","");
        }
        return loadUrl;
    }
    public void loadUrl(String loadUrl){
        dialogLoad.show();
        // The same stripping is repeated here, so addresses passed in directly are treated like
        // the intent extra.
        if (!loadUrl.isEmpty()) loadUrl=loadUrl.replace("www.","");
        myWebView.loadUrl(loadUrl);
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url)  {
            // Finish Loading dialog
            if (dialogLoad != null && dialogLoad.isShowing()) {
                // Any exception from dismiss is swallowed, so a late page finish cannot crash the
                // activity.
                try {
                    dialogLoad.dismiss();
                } catch (IllegalArgumentException e) {
                } catch (Exception e) {
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Forwards to the subclass hook; null lets the WebView load the resource normally.
            return interceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            onStarted(view,url,favIcon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the page with the certificate problem from loading; the dialog only
            // tells which check failed.
            handler.cancel();
            int mensaje;
            // Maps the primary error to a message resource; codes not listed fall back to the
            // generic invalid-certificate message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID : mensaje = R.string.error_ssl_date_invalid; break;
                case SslError.SSL_EXPIRED        : mensaje = R.string.error_ssl_expired; break;
                case SslError.SSL_IDMISMATCH     : mensaje = R.string.error_ssl_idmismatch; break;
                case SslError.SSL_INVALID        : mensaje = R.string.error_ssl_invalid; break;
                case SslError.SSL_NOTYETVALID    : mensaje = R.string.error_ssl_not_yet_valid; break;
                case SslError.SSL_UNTRUSTED      : mensaje = R.string.error_ssl_untrusted; break;
                default                          : mensaje = R.string.error_ssl_cert_invalid;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(myCtx);
            builder.setMessage(mensaje);
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(view.getContext())
                    .setTitle(GWebView.this.getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        };

    }

    /**
     * Holds a reference to its activity; setResult only logs the value it receives.
     */
    public class JavaScriptHandler {

        GWebView parent;

        public JavaScriptHandler(GWebView p){
            parent=p;
        }

        public void calcSomething(int x, int y){
        }

        public void setResult(int val){
            Log.v(AppMyLib.getAppName(), "JavaScriptHandler.setResult is called : "+val);
        }
    }
}
