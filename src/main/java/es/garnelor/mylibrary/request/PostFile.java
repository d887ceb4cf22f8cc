/*
 * Sends a single file as the body of a multipart POST. getHttp opens the connection with the
 * common setup, swaps in the multipart Content-Type, and writes the part header, the raw file
 * bytes and the closing boundary. It then returns the connection with the body already sent.
 */
package es.garnelor.mylibrary.request;

import es.garnelor.mylibrary.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Uploads one file as multipart/form-data (field "file") by POST, with the usual API headers.
 */
public class PostFile extends Request {

    String filePath;

    public PostFile(String url, String filePath) {
        super(url);
        this.filePath = filePath;
    }

    @Override
    protected HttpURLConnection getHttp() throws IOException {
        // The timestamp makes the boundary differ on each request; the boundary text must not
        // appear inside the file bytes, or the part would end early.
        String boundary = "----GFormBoundary" + System.currentTimeMillis();
        HttpURLConnection http = createHttpURLConnection();
        http.setRequestMethod("POST");
        // The JSON Content-Type of createHttpURLConnection is replaced by the multipart one.
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        http.setRequestProperty("Content-Type", headers.get("Content-Type"));
        http.setDoOutput(true);

        File file = new File(filePath);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // A file name whose extension is unknown, such as "photo.xyz", gets the generic binary
        // type.
        if (type == null) type = "application/octet-stream";
        String head = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: " + type + "\r\n\r\n";

        OutputStream out = http.getOutputStream();
        out.write(head.getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        Utils.copy(in, out);
        in.close();
        // The leading CRLF ends the file bytes, and the trailing "--" marks this part as the last
        // one.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return http;
    }
}
