/*
 * Stand-in for the error-report (Sentry) server, 127.0.0.1:18070 (DSN http://public@127.0.0.1:18070/1).
 * It takes what the Sentry SDK POSTs: envelopes to /api/<project>/envelope/ and single events to
 * /api/<project>/store/, plain or gzip, and prints each event's message or exception
 * ("[sentry] ..."). messages keeps them for tests; other envelope items (sessions, attachments,
 * client reports) are skipped.
 */
package standin.sentry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a local NanoHTTPD server for Sentry uploads: it reads each body by its content-length and
 * unzips gzip bodies. Envelope bodies are split into lines, and only event items go on to event().
 * event() joins the message with each exception's type and value into one entry of messages, and
 * the reply returns the event id.
 */
public class SentryServer {
    /** The message (or exception text) of every event received, in order. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final NanoHTTPD http;

    private SentryServer(int port) {
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                String uri = session.getUri();
                // Unlike a real Sentry server, no DSN key or X-Sentry-Auth header is checked, so
                // any POST to a matching path is accepted.
                if (session.getMethod() != Method.POST || !uri.matches("/api/[^/]+/(envelope|store)/?")) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
                }
                try {
                    String length = session.getHeaders().get("content-length");
                    byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                    new DataInputStream(session.getInputStream()).readFully(body);
                    String encoding = session.getHeaders().get("content-encoding");
                    if (encoding != null && encoding.contains("gzip")) {
                        body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                    }
                    String id = uri.contains("/store") ? event(new String(body, StandardCharsets.UTF_8)) : envelope(body);
                    return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONObject().put("id", id).toString());
                } catch (IOException | JSONException | RuntimeException e) {
                    System.out.println("[sentry] bad request " + uri + ": " + e);
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
                }
            }
        };
    }

    public static SentryServer start(int port) throws IOException {
        SentryServer server = new SentryServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop();
    }

    /** An envelope: a header line, then items, each a header line and a payload (its "length" bytes, or one line). */
    private String envelope(byte[] b) throws JSONException {
        int end = lineEnd(b, 0);
        JSONObject header = new JSONObject(new String(b, 0, end, StandardCharsets.UTF_8));
        int pos = end + 1;
        while (pos < b.length) {
            end = lineEnd(b, pos);
            String line = new String(b, pos, end - pos, StandardCharsets.UTF_8).trim();
            pos = end + 1;
            if (line.isEmpty()) {
                continue;
            }
            JSONObject item = new JSONObject(line);
            int stop = item.has("length") ? Math.min(b.length, pos + item.getInt("length")) : lineEnd(b, pos);
            if ("event".equals(item.optString("type"))) {
                event(new String(b, pos, stop - pos, StandardCharsets.UTF_8));
            }
            pos = stop + 1;
        }
        return header.optString("event_id");
    }

    private static int lineEnd(byte[] b, int from) {
        while (from < b.length && b[from] != '\n') {
            from++;
        }
        return from;
    }

    private String event(String json) throws JSONException {
        JSONObject event = new JSONObject(json);
        StringBuilder text = new StringBuilder();
        Object message = event.opt("message");
        if (message instanceof JSONObject) {
            JSONObject m = (JSONObject) message;
            text.append(m.optString("formatted", m.optString("message")));
        } else if (message != null) {
            text.append(message);
        }
        JSONObject exception = event.optJSONObject("exception");
        JSONArray values = exception == null ? null : exception.optJSONArray("values");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject e = values.getJSONObject(i);
            text.append(text.length() > 0 ? " | " : "").append(e.optString("type")).append(": ").append(e.optString("value"));
        }
        messages.add(text.toString());
        System.out.println("[sentry] " + event.optString("level", "event") + ": " + text);
        return event.optString("event_id");
    }
}
