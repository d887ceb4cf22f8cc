/*
 * Builds a GET request whose parameters, if any, are added to the URL as a query string before the
 * connection is created.
 */
package es.garnelor.mylibrary.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;

public class Get extends Request {
    public Get( String url ) { super(url); }

    private void addParametersUrl() {
        // Builds "?k=v&k=v" from the URL-encoded parameters, e.g. {a:1,b:2} gives url?a=1&b=2.
        // Keys whose value cannot be read are skipped.
        String addParam = "";
        // The first pair is joined with "?" and every later pair with "&".
        String sep = "?";

        Iterator<String> iter = this.parameters.keys();
        while( iter.hasNext() ) {
            try {
                String key = iter.next();
                // The value is read as a string, so numbers and booleans are sent in their text
                // form.
                String value = this.parameters.getString(key);
                addParam += sep + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                sep = "&";
            } catch( JSONException | UnsupportedEncodingException ignored ) {
            }
        }

        // The query string is appended to the current URL and stored back through setUrl, which is
        // what the later connection picks up.
        addParam = this.getUrl() + addParam;
        this.setUrl(addParam);
    }

    @Override
    public HttpURLConnection getHttp() throws IOException {
        // With no parameters the URL is used unchanged; otherwise it is rewritten first, so the
        // query string is in place when the connection is built.
        if( parameters.length() > 0 ) addParametersUrl();
        HttpURLConnection http = createHttpURLConnection();
        http.setRequestMethod("GET");
        return http;
    }
}
