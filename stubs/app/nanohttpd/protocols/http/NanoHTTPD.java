/*
 * Adapter stand-in for the NanoHTTPD 3 server class (org.nanohttpd.protocols.http.NanoHTTPD, here
 * without "org."): the members engine.Server uses, with the work done by NanoHTTPD 2.3.1
 * (fi.iki.elonen.NanoHTTPD).
 */
package nanohttpd.protocols.http;

import java.io.IOException;

import nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {
    protected final int myPort;
    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(String hostname, int port) {
        myPort = port;
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession s) {
                // Only the URI and headers reach handle; the 2.3.1 session's method, parameters
                // and body are not passed on, unlike NanoHTTPD 3's session, which exposes them.
                return handle(new nanohttpd.protocols.http.IHTTPSession() {
                    @Override
                    public String getUri() {
                        return s.getUri();
                    }

                    @Override
                    public java.util.Map<String, String> getHeaders() {
                        return s.getHeaders();
                    }
                });
            }

            @Override
            protected boolean useGzipWhenAccepted(fi.iki.elonen.NanoHTTPD.Response r) {
                Boolean gzip = r instanceof nanohttpd.protocols.http.response.Response
                        ? ((nanohttpd.protocols.http.response.Response) r).getUseGzip() : null;
                return gzip != null ? gzip : super.useGzipWhenAccepted(r);
            }
        };
    }

    /** Binds the port (IOException when it is taken) and serves on a daemon thread. */
    public void start() throws IOException {
        server.start();
    }

    /** Closes the listening socket and every open connection, as NanoHTTPD does. */
    public void closeAllConnections() {
        server.closeAllConnections();
    }

    /** Answers one request. */
    public abstract Response handle(IHTTPSession session);
}
