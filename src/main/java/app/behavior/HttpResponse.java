/*
 * Holds a status code with the raw response bytes and their text, decoded once as UTF-8 in the
 * constructor.
 */
package app.behavior;

import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

public class HttpResponse {

    public int statusCode;
    public byte[] data;
    public String body;

    public HttpResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
        try {
            body = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            body = "";
        }
    }
}
