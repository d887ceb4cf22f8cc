/*
 * A DELETE sent as a POST that carries an X-HTTP-Method-Override header, with the same JSON body
 * that Post writes.
 */
package es.garnelor.mylibrary.request;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Delete extends Post {
    public Delete( String url ) {
        super(url);
    }

    @Override
    public HttpURLConnection getHttp() throws IOException {
        HttpURLConnection http = createHttpURLConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("X-HTTP-Method-Override", "DELETE");
        Output(http);
        return http;
    }
}
