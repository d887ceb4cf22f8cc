/*
 * Abstract base for a JSON HTTP request that a GAsyncTask runs. execute calls getResponse, which
 * either answers from the shared Store cache or opens the connection a subclass returns from
 * getHttp, and reads the body as text. A 200 body is parsed into responseData and, when caching is
 * on, saved under getTitle plus the parameter text. ProcessRequest then turns the status code and
 * the body's message fields into a success flag and a user message. Parameters and headers build
 * up on the instance before execute, and configProxy changes JVM-wide proxy properties.
 */
package es.garnelor.mylibrary.request;

import android.content.Context;
import android.os.StrictMode;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.AppState;
import es.garnelor.mylibrary.GAsyncTask;
import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.SharedPref;
import es.garnelor.mylibrary.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Request implements GAsyncTask.GTask {

    protected String url;

    /**
     * Application instance, used for string resources and for the connectivity check in
     * getResponse.
     */
    private Context contextApp;
    protected JSONObject parameters;
    protected Map<String, String> headers;
    /**
     * Whatever Store was constructed last; it is null if no Store was built before this Request,
     * and any cache read or write then fails.
     */
    Store store;
    /**
     * Applied in configProxy so that StrictMode does not reject network calls made on the calling
     * thread.
     */
    public static StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                                .permitAll().build();

    public static final int NOTFOUND = 404;
    public static final int INTERNO = 500;
    public static final int NOTACCESS = 401;
    public static final int NOTALLOWED = 405;
    /**
     * Not an HTTP status. It sits outside the HTTP range so it cannot clash with a server code,
     * and it marks offline, cache-miss and ConnectException cases.
     */
    public static final int NOTCONECT = 1001;
    public static final int FORMERROR = 422;

    boolean isExternal = false;
    private boolean isCancel = false;
    boolean storeCache = false;
    /**
     * Set only when getResponse reaches the network; it stays null when the answer comes from the
     * cache or the device is offline.
     */
    HttpURLConnection http;
    String responseTxt = null;
    String responseMsg;
    JSONObject responseData = null;
    int responseCode;
    String message;

    public Request(String mUrl) {
        url = mUrl;
        contextApp = AppMyLib.getInstance();
        parameters = new JSONObject();
        headers = new Hashtable<>();
        store = Store.getInstance();
   }

    //--------------------------------------------------------
    // Activar el almacenamiento en cache de la respuesta
    //--------------------------------------------------------

    public void StoreCache(boolean store){
        // Forces the 200 response to be saved even when AppState.CACHE_SAVE is off.
        storeCache = store;
    }

    public void setExternal(boolean external) {
        // When set, getUrl uses url unchanged, createHttpURLConnection adds no API headers, and
        // AppState.CACHE_LOAD_EXTERNAL takes part in cache reads.
        isExternal = external;
    }

    @Override
    public JSONObject getResult() {
        return responseData;
    }

    public String getResultText() {
        return responseTxt;
    }

    /**
     * Returns null when no connection was opened or the stream cannot be obtained.
     */
    public InputStream getInputStream(){
        if(http != null) {
            try {
                return http.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns ProcessRequest's verdict, or false if anything throws. The code, raw text and
     * message stay readable through the getters afterwards.
     */
    @Override
    public boolean execute() {
        boolean result;
        String title;
        try {
            //leer contenido de la consulta
            responseTxt = getResponse();
            // Non-200 bodies are left as raw text here; ProcessRequest parses them itself for 400
            // and 422.
            if (responseCode == 200) {
                // JSONObject cannot parse an empty string or an array, so these become "{}". A 200
                // whose body is "[]" therefore yields an empty responseData. A non-empty array
                // still throws and ends in the generic catch.
                if (responseTxt.isEmpty() || responseTxt.equals("[]")){
                    responseTxt = "{}";
                }
                responseData = new JSONObject(responseTxt);
                //almacenar datos en cache
                if (responseCode == 200 &&
                    (AppState.CACHE_SAVE || storeCache)){
                    // The cache key is the title, e.g. "ItemsRequest:" followed by API_URL +
                    // "items", together with the parameters.
                    title = getTitle();
                    String param = parameters.toString();
                    // A cache hit also arrives with code 200, so it is written back unchanged
                    // whenever saving is on.
                    store.update(title, param, responseTxt);
                }
            }
            // Runs for every code getResponse set, including NOTCONECT, so offline requests also
            // get their message and failure log.
            result = ProcessRequest();
        } catch (ConnectException e) {
            responseCode = NOTCONECT;
            result = false;
            e.printStackTrace();
            setMessage(contextApp.getString(R.string.noConnect));
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            setMessage(contextApp.getString(R.string.noConnect));
        } finally {
            // Releases the socket on both success and failure; the http reference itself is kept,
            // so toString can still report the method.
            if (http != null) {
                http.disconnect();
            }
        }
        return result;
    }

    /**
     * Cache-first decision. Offline without CACHE_LOAD gives NOTCONECT and "" with no lookup. With
     * CACHE_LOAD a hit returns with code 200. A miss gives NOTCONECT when offline, and also when
     * online if the request is external and CACHE_LOAD_EXTERNAL is on. Every other case goes to
     * the server.
     */
    String getResponse() throws IOException {
        InputStream is;
        BufferedReader in;
        String inputLine;
        String response = "";
        String title;

        boolean isConect = Utils.isOnline(contextApp);
        if(!isConect && !AppState.CACHE_LOAD) {
            responseCode = NOTCONECT;
        }else{
            //leer datos de la cache si procede
            if (AppState.CACHE_LOAD || (isExternal && AppState.CACHE_LOAD_EXTERNAL)) {
                title = getTitle();
                // Must match the key execute stores: the same title and exactly the same
                // parameters text, otherwise the lookup misses.
                response = store.getData(title, parameters.toString());
                if (!response.isEmpty()) {
                    responseCode = 200;
                    return response;
                } else if(!isConect || (isExternal && AppState.CACHE_LOAD_EXTERNAL)){
                    responseCode = NOTCONECT;
                    return "";
                }
            }
            //consulta de respuesta de servidor
            http = getHttp();
            // This call sends the request and waits for the status line.
            responseCode = http.getResponseCode();
            // After cancel the body is not read and "" is returned with whatever status arrived.
            if (!isCancel) {
                responseMsg = http.getResponseMessage();
                //leer contenido de la consulta
                if (responseCode == 200) {
                    is = http.getInputStream();
                } else {
                    is = http.getErrorStream();
                }
                // A status with no body has no stream to read.
                if (is == null) return response;
                //leer contenido de la consulta hasta el final
                in = new BufferedReader(new InputStreamReader(is));
                StringBuilder responseOutput = new StringBuilder();
                // readLine strips line breaks, so lines are joined with none between them. An
                // interrupt ends the loop early and leaves a partial body.
                while ((inputLine = in.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                    responseOutput.append(inputLine);
                }
                response = responseOutput.toString();
            }
        }
        return response;
    }


    @Override
    public int getResponseCode()
    {
        return responseCode;
    }


    /**
     * 404, 405, 401, 500 and NOTCONECT set a fixed message and skip the body. For 400 and 422 the
     * message comes from the body's "data" object, and checkData stays true, so the general pass
     * below can still overwrite it. Success needs code 200 and neither a "success" of "false" nor
     * an "error_message".
     */
    public boolean ProcessRequest(){
        boolean success = false;
        // en estos casos el mensaje queda fijado y no se revisa la respuesta
        boolean checkData = true;
        switch (responseCode) {
            case NOTFOUND:
                message = contextApp.getString(R.string.serverNOTFOUND);
                checkData = false;
                break;
            case NOTALLOWED:
                message = contextApp.getString(R.string.serverNOTALLOWED);
                checkData = false;
                break;
            case NOTACCESS:
                message = contextApp.getString(R.string.noAccess);
                checkData = false;
                break;
            case INTERNO:
                message = contextApp.getString(R.string.serverError);
                checkData = false;
                break;
            case NOTCONECT:
                message = contextApp.getString(R.string.noConnect);
                checkData = false;
                break;
            case 400:
            case FORMERROR:
                try {
                    // If a 400 or 422 body is not valid JSON, this is logged and the message keeps
                    // its earlier value.
                    responseData = new JSONObject(responseTxt);
                    message = Utils.procesarRequest(responseData.getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppMyLib.PutLog(e.getMessage());
                }
                break;
            default:
                break;
        }
        if (checkData) {
            try {
                if (responseCode == 200) {
                    success = true;
                }
                if(responseData != null) {
                    // Priority is "messages", then "errors", then "data.errors", then
                    // "error_message". If "messages" holds a non-empty plain string, getJSONObject
                    // throws and the outer catch sets the server-error message.
                    if (responseData.has("messages") &&
                            !responseData.getString("messages").isEmpty()) {
                        message = Utils.procesarRequest(responseData.getJSONObject("messages"));
                    } else if (responseData.has("errors") &&
                            !responseData.getString("errors").isEmpty()) {
                        message = Utils.procesarRequest(responseData.getJSONObject("errors"));
                    } else if (responseData.has("data")) {
                        // A "data" value that is not an object, or has no "errors", is ignored
                        // here without changing the message.
                        try {
                            if (responseData.getJSONObject("data").has("errors")) {
                                message = Utils.procesarRequest(responseData.getJSONObject("data")
                                                                        .getJSONObject("errors"));
                            }
                        }catch(Exception e){
                        }
                    } else if (responseData.has("error_message")) {
                        message = responseData.getString("error_message");
                        success = false;
                    }
                    // This flag can only lower success; any other value leaves the status-based
                    // result unchanged.
                    if (responseData.has("success")){
                        if (responseData.getString("success").equals("false"))
                            success = false;
                    }
                    // message is an instance field and is not cleared here, so a value left by an
                    // earlier setMessage or run stops "message" from being used. Example: a 200
                    // body {"success":"false","message":"x"} with no prior message gives success
                    // false and message "x".
                    if(message == null) {
                        if (responseData.has("message") &&
                                !responseData.getString("message").isEmpty()) {
                            message = responseData.getString("message");
                        }
                    }
                }
            } catch (JSONException e) {
                message = contextApp.getString(R.string.serverError);
                success = false;
            }
        }
        if (!success) {
            // The failure text carries the code, the message and the toString diagnostics, and
            // goes to the log and to trackEvent.
            String errorSend = "Error: " + responseCode + ": " + message + "\n";
            errorSend += "\n" + toString();
            AppMyLib.PutLog(errorSend);
            AppMyLib.getInstance().trackEvent("Error:" + responseCode, message, errorSend);
            if (AppState.REPORT_ERROR &&
                    responseCode != NOTCONECT && responseCode != NOTACCESS) {
            }
        }
        return success;
    }

    /**
     * Diagnostic JSON used in the failure log. It includes the parameters and the headers that
     * were sent, less the Api-Key and the auth token.
     */
    @Override
    public String toString(){
        JSONObject error = new JSONObject();
        try {
            error.put("url", getUrl());
            if (http != null)
                error.put("method", http.getRequestMethod());
            error.put("responseCode", responseCode);
            error.put("responseTxt", responseTxt);
            error.put("parameters", parameters.toString());
            // Removes the credential headers from a copy, so the map used for the actual request
            // is left untouched.
            Map<String, String> shown = new Hashtable<>(headers);
            shown.keySet().removeAll(Arrays.asList("Api-Key", "Authorization", "X-Auth-Token"));
            error.put("headers", shown.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error.toString();
    }

    public void setMessage(String s){message=s;}

    @Override
    public String getMessage() {
        return message;
    }

    public void setParams(JSONObject param){
        // Keeps the caller's object itself, so later addParam calls also change that object.
        parameters = param;
    }

    public void addParam(JSONObject param){
        if (param != null) {
            // Each value is stored as a string through getString. If one key fails, the loop stops
            // and keys added before it stay.
            Iterator<?> keys = param.keys();
            try {
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = param.getString(key);
                    addParam(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addParam(String name, int value){
        addParam(name, String.valueOf(value));
    }

    public void addParam(String name, String value){
        try {
            parameters.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String name, JSONObject value){
        try {
            parameters.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getParam(String name){
        // Returns "" when the parameter is absent.
        String value = "";
        try {
            value = parameters.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public void deleteParam(String key){
        parameters.remove(key);
    }

    public void addHeader(String name, String value){
        headers.put(name, value);
    }

    public void deleteHeader(String key){
        headers.remove(key);
    }

    @Override
    public String getTitle() {
        // Example: class ItemsRequest with url "items" gives "ItemsRequest:" + API_URL + "items".
        // Two subclasses calling the same URL therefore keep separate cache rows.
        return getUrlStore(getClass().getSimpleName(), getUrl());
    }

    public static String getUrlStore(String className, String urlRequest) {
        return className + ":" + urlRequest;
    }

    public String getUrl() {
        // Non-external URLs are relative to AppState.API_URL.
        String mUrl = AppState.API_URL + url;
        if (isExternal){
            mUrl = url;
        }
        return mUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParamUrl() {
        return url;
    }

    //---------------------------------------------------------------------
    // Configurar http para Https o Http

    protected HttpURLConnection createHttpURLConnection() throws IOException {
        HttpURLConnection http;
        // Runs first so that the proxy properties and StrictMode policy are in place before
        // openConnection.
        configProxy();
        java.net.URL url = new URL(getUrl());
        if (url.getProtocol().toLowerCase(Locale.getDefault()).equals("https")) {
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            https.setSSLSocketFactory(getSSL());
            http = https;
        } else {
            http = (HttpURLConnection) url.openConnection();
        }
        // Connect timeout 60 s, read timeout 80 s.
        http.setConnectTimeout(60000);
        http.setReadTimeout(80000);
        //Añadir cabeceras
        if(!isExternal) {
            // These go into the shared headers map, so they stay on the instance and appear in
            // toString, minus the removed credential keys.
            headers.put("Api-Key", AppState.API_KEY);
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
            String AuthToken = SharedPref.getAuthToken();
            if (!AuthToken.isEmpty()) {
                // Any format other than "Bearer" sends the token as X-Auth-Token.
                if(AppState.Auth_Token_Format.equals("Bearer")) {
                    headers.put("Authorization", "Bearer " + AuthToken);
                }else{
                    headers.put("X-Auth-Token", AuthToken);
                }
            }
        }
        // recorremos todas las claves
        for (String key : headers.keySet()) {
            String val = headers.get(key);
            http.setRequestProperty(key, val);
        }
        return http;
    }

    @Override
    public void cancel(){
        // getResponse checks this flag after the status arrives. Disconnecting from another thread
        // can interrupt a read in progress, and any exception that raises is ignored.
        isCancel = true;
        if (http != null) {
            try {
                http.disconnect();
            }catch (Exception e){
            }
        }
    }

    public void configProxy(){
        StrictMode.setThreadPolicy(policy);
        // Mode 1 sets host, port and credentials for both schemes and installs a default
        // Authenticator. Modes 2 and 3 set only host and port. Any other value changes nothing, so
        // properties from an earlier call stay in force for the whole process.
        if (AppState.USE_PROXY == 1) {
            System.setProperty("http.proxyHost",
                    contextApp.getString(R.string.proxyHost1));
            System.setProperty("http.proxyPort",
                    contextApp.getString(R.string.proxyPort1));
            System.setProperty("http.proxyUser",
                    contextApp.getString(R.string.authUser1));
            System.setProperty("http.proxyPassword",
                    contextApp.getString(R.string.authPassword1));
            System.setProperty("https.proxyHost",
                    contextApp.getString(R.string.proxyHost1));
            System.setProperty("https.proxyPort",
                    contextApp.getString(R.string.proxyPort1));
            System.setProperty("https.proxyUser",
                    contextApp.getString(R.string.authUser1));
            System.setProperty("https.proxyPassword",
                    contextApp.getString(R.string.authPassword1));
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(
                            contextApp.getString(R.string.authUser1),
                            contextApp.getString(R.string.authPassword1).toCharArray());
                }
            });
        }else if(AppState.USE_PROXY == 2){
            System.setProperty("http.proxyHost",
                    contextApp.getString(R.string.proxyHost2));
            System.setProperty("http.proxyPort",
                    contextApp.getString(R.string.proxyPort2));
            System.setProperty("https.proxyHost",
                    contextApp.getString(R.string.proxyHost2));
            System.setProperty("https.proxyPort",
                    contextApp.getString(R.string.proxyPort2));
        }else if(AppState.USE_PROXY == 3){
            System.setProperty("http.proxyHost",
                    contextApp.getString(R.string.proxyHost3));
            System.setProperty("http.proxyPort",
                    contextApp.getString(R.string.proxyPort3));
            System.setProperty("https.proxyHost",
                    contextApp.getString(R.string.proxyHost3));
            System.setProperty("https.proxyPort",
                    contextApp.getString(R.string.proxyPort3));
        }
    }

    public SSLSocketFactory getSSL(){
        SSLContext sslcontext;
        SSLSocketFactory factory = null;
        try {
            // gestor de seguridad con la validacion de certificados del sistema
            sslcontext = SSLContext.getInstance("TLS");
            // Null key and trust managers make init use the platform defaults. The method returns
            // null if the context cannot be created.
            sslcontext.init(null, null, new SecureRandom());
            factory = sslcontext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return factory;
    }
    //--------------------------------------------------------
    // Ejecucion de conexion al servidor http o https

    protected abstract HttpURLConnection getHttp() throws IOException;

}
