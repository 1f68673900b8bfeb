/*
 * Adapter stand-in for NanoHTTPD 3's request (org.nanohttpd.protocols.http.IHTTPSession): what
 * engine.Server reads of it, filled from a NanoHTTPD 2.3.1 session by NanoHTTPD here.
 */
package nanohttpd.protocols.http;

import java.util.Map;

public interface IHTTPSession {
    /** Decoded path, without the query. */
    String getUri();

    /** Request headers, names in lower case. */
    Map<String, String> getHeaders();
}
