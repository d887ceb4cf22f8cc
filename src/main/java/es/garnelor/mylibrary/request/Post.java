/*
 * Sends the request's parameters as their JSON text in a POST body; Put and Delete reuse Output
 * for their own bodies.
 */
package es.garnelor.mylibrary.request;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class Post extends Request {
    public Post( String url ) {
        super(url);
    }

    public void Output( HttpURLConnection http ) throws IOException {
        // Output must be enabled before getOutputStream can be used; when there are no parameters
        // the request is sent with no body.
        http.setDoOutput(true);
        if( parameters.length() > 0 ) {
            // OutputStreamWriter uses the platform's default charset for the JSON text.
            OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream());
            out.write(parameters.toString());
            out.close();
        }
    }

    @Override
    public HttpURLConnection getHttp() throws IOException {
        HttpURLConnection http = createHttpURLConnection();
        http.setRequestMethod("POST");
        Output(http);
        return http;
    }
}
