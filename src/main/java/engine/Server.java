/*
 * Runs a NanoHTTPD server on the loopback address that answers every request from CacheManager.
 * The constructor gives the activity to CacheManager and starts listening right away. For each
 * request, handle reads the start offset from any Range header and asks CacheManager.checkRes for
 * the resource. It then builds a fixed-length response and copies in any extra headers. updateDcc
 * passes a URL straight to the same cache.
 */
package engine;

import android.app.Activity;

import game.UtilLog;

import java.io.IOException;
import java.util.Map;

import nanohttpd.protocols.http.IHTTPSession;
import nanohttpd.protocols.http.NanoHTTPD;
import nanohttpd.protocols.http.response.Response;
import nanohttpd.protocols.http.response.Status;

public class Server extends NanoHTTPD {
    public Server(Activity act, int port) throws IOException {
        super("127.0.0.1", port);
        // Set before start() so that a request arriving right away already finds the activity.
        CacheManager.getInstance().setActivity(act);
        start();
        UtilLog.d("laya", "Running! Point your browsers to [http://127.0.0.1:" + myPort + "/]");
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + myPort;
    }

    @Override
    public Response handle(IHTTPSession session) {
        String uri = session.getUri();
        // Favicon requests get an empty OK reply and never reach the cache.
        if (uri.contains("/favicon.ico")) {
            return Response.newFixedLengthResponse(Status.OK, "image/x-icon", "");
        }
        // A value of -1 means there is no usable Range start. For example, "bytes=100-199" splits
        // into "100-199", then into "100", so range is 100 and the end offset is ignored.
        // "bytes=-500" leaves rs[0] empty, which throws, so range stays -1.
        int range = -1;
        Map<String, String> header = session.getHeaders();
        if (header.containsKey("range")) {
            String r = header.get("range");
            if (r != null) {
                String[] rs = r.split("=");
                if (rs.length > 1) {
                    rs = rs[1].split("-");
                    try {
                        range = Integer.parseInt(rs[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        UtilLog.sentry("laya", "get range error: " + uri + " " + e.getMessage());
                    }
                }
            }
        }
        CacheManager.GlobalWebResponse info = CacheManager.getInstance().checkRes(uri, range, false);
        Response rp;
        if (info.stream != null) {
            // The body is the cache stream, declared with length fileLen; without a stream the
            // body is empty.
            rp = Response.newFixedLengthResponse(info.code, info.mime, info.stream, info.fileLen);
        } else {
            rp = Response.newFixedLengthResponse(info.code, info.mime, "");
        }
        if (info.headers != null) {
            for (Map.Entry<String, String> item : info.headers.entrySet()) {
                rp.addHeader(item.getKey(), item.getValue());
            }
        }
        // Gzip is turned off so the body goes out byte for byte as the stream supplies it,
        // matching the declared length.
        rp.setUseGzip(false);
        return rp;
    }

    public void updateDcc(String url) {
        CacheManager.getInstance().updateDcc(url);
    }
}
