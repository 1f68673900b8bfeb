/*
 * Adapter stand-in for NanoHTTPD 3's response (org.nanohttpd.protocols.http.response.Response):
 * the factories and setters engine.Server uses, on top of NanoHTTPD 2.3.1's response.
 */
package nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Response extends fi.iki.elonen.NanoHTTPD.Response {
    // Status is spelt out in full below: the plain name would mean the inherited NanoHTTPD 2 enum.
    private Boolean useGzip;

    protected Response(nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
        super(status, mimeType, data, totalBytes);
    }

    public static Response newFixedLengthResponse(nanohttpd.protocols.http.response.Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes);
    }

    public static Response newFixedLengthResponse(nanohttpd.protocols.http.response.Status status, String mimeType, String txt) {
        // A null text throws here, where NanoHTTPD answers with an empty body.
        byte[] bytes = txt.getBytes(StandardCharsets.UTF_8);
        return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    /** true/false: always/never gzip when the client accepts it; unset: by mime type. */
    public void setUseGzip(boolean useGzip) {
        this.useGzip = useGzip;
    }

    public Boolean getUseGzip() {
        return useGzip;
    }
}
