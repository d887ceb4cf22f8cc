/*
 * Sends a PUT request whose body is the parameters' JSON, written through Post.Output.
 */
package es.garnelor.mylibrary.request;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Put extends Post {
    public Put( String url ) {
        super(url);
    }

    @Override
    public HttpURLConnection getHttp() throws IOException {
        HttpURLConnection http = createHttpURLConnection();
        http.setRequestMethod("PUT");
        Output(http);
        return http;
    }
}
