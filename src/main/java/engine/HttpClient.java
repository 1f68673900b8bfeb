/*
 * Wraps one shared OkHttp client for blocking GET requests, a one-shot WebSocket query and a
 * download-progress table. The three GET helpers all tidy the URL with checkUrl, send the same
 * headers and run the call on the calling thread, so they must not run on the UI thread. They
 * differ only in what they hand back: the raw response, an open body stream, or the body text. The
 * progress table is started by startCalcProgress, filled by addProgressUrl and setRespResult as
 * downloads report, and summarised by checkProgress.
 */
package engine;

import game.UtilLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.BufferedSource;
import okio.ByteString;

public class HttpClient {
    /**
     * Built once in the constructor and shared by every request and WebSocket this class opens.
     */
    private OkHttpClient mHttpClient = null;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HttpClient ms_sdk = null;
    /**
     * Stays null until startCalcProgress runs. Each value is a fraction from 0 to 1 while a URL is
     * loading, -1.0 once it has finished and -100 once it has failed.
     */
    private ConcurrentHashMap<String, Float> mProgress = null;

    interface WsHandler {
        void update(String result);
    }

    private String checkUrl(String url) {
        return url.replaceAll("//", "/")
                .replaceAll("https:/", "https://")
                .replaceAll("http:/", "http://");
    }

    /**
     * The first call builds the client. Every later call returns that same instance.
     */
    public static HttpClient getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new HttpClient();
        }
        return ms_sdk;
    }

    private HttpClient() {
        initHttpClient();
    }

    /**
     * Prefers a client that accepts TLS 1.0 through 1.3 with all cipher suites, also allows
     * plain-text connections, and speaks only HTTP/1.1. If building it throws, it falls back to a
     * default client instead.
     */
    private void initHttpClient() {
        try {
            ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                    .tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                    .allEnabledCipherSuites()
                    .build();
            ConnectionSpec spec1 = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build();
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            // Listing the cleartext spec next to the TLS spec lets the client reach both http and
            // https URLs.
            httpBuilder.connectionSpecs(Arrays.asList(spec, spec1));
            httpBuilder.retryOnConnectionFailure(true);
            httpBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            mHttpClient = httpBuilder.build();
        } catch (Exception e) {
            UtilLog.sentry("laya", "initHttpClient error: " + e.getMessage());
            e.printStackTrace();
            // In the fallback the client keeps default TLS settings, and its dispatcher allows 100
            // asynchronous calls in total and 20 per host.
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequests(100);
            dispatcher.setMaxRequestsPerHost(20);
            mHttpClient = new OkHttpClient.Builder().dispatcher(dispatcher).build();
        }
    }

    /**
     * Returns the response whatever its status code, so the caller must check the code and close
     * the response. Returns null only when the call throws an IOException.
     */
    public Response ResponseGet(String url) {
        String turl = checkUrl(url);
        try {
            // Every GET asks caches not to serve a stored copy and asks the server to close the
            // connection after replying.
            Request request = new Request.Builder()
                    .url(turl)
                    .header("Cache-control", "no-cache")
                    .header("Connection", "close")
                    .build();
            return mHttpClient.newCall(request).execute();
        } catch (IOException e) {
            UtilLog.d("laya", "ResponseGet-error: " + turl + " " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the body stream only for a 2xx status. In that case the response stays open and the
     * caller owns closing the source. A non-2xx response is closed here and the method returns
     * null. It also returns null on an IOException.
     */
    public BufferedSource SourceGet(String url) {
        String turl = checkUrl(url);
        try {
            Request request = new Request.Builder()
                    .url(turl)
                    .header("Cache-control", "no-cache")
                    .header("Connection", "close")
                    .build();
            Response response = mHttpClient.newCall(request).execute();
            ResponseBody body = response.body();
            if (body == null) {
                UtilLog.d("laya", "SourceGet-error: " + turl + " bodynull");
                return null;
            }
            int code = response.code();
            if (code >= 200 && code < 300) {
                return body.source();
            } else {
                UtilLog.d("laya", "BytesGet-code-error: " + turl + " " + code);
                response.close();
            }
        } catch (IOException e) {
            UtilLog.d("laya", "BytesGet-error: " + turl + " " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The return value is null when the response has no body, "" for a non-2xx status or an
     * IOException, and the full body text on success. Callers therefore have to test for both null
     * and "".
     */
    public String StringGet(String url) {
        String turl = checkUrl(url);
        ResponseBody body = null;
        try {
            Request request = new Request.Builder()
                    .url(turl)
                    .header("Cache-control", "no-cache")
                    .header("Connection", "close")
                    .build();
            Response response = mHttpClient.newCall(request).execute();
            body = response.body();
            if (body == null) {
                UtilLog.d("laya", "StringGet-error: " + turl + " bodynull");
                return null;
            }
            int code = response.code();
            if (code >= 200 && code < 300) {
                // Reads the whole body into memory before closing it. A large body is held
                // entirely as one string.
                String ret = body.string();
                body.close();
                return ret;
            } else {
                UtilLog.d("laya", "StringGet-code-error: " + turl + " " + code);
            }
            body.close();
        } catch (IOException e) {
            UtilLog.d("laya", "StringGet-error: " + turl + " " + e.getMessage());
            e.printStackTrace();
            if (body != null) {
                body.close();
            }
        }
        return "";
    }

    // 创建一个监听实例
    public void WebSocketGet(String wsUrl, WsHandler handler) {
        // The reply arrives on an OkHttp thread and the method itself returns at once, so the
        // result only ever reaches the caller through handler.
        Request request = new Request.Builder()
                .url(wsUrl)
                .build();
        // A one-element array lets the anonymous listener change the captured result even though
        // the local variable is final.
        final String[] ret = {null};
        //建立WebSocket连接，创建监听实例并关联
        mHttpClient.newWebSocket(request, new WebSocketListener() {
            //收到消息，string格式
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                UtilLog.e("laya", "newWebSocket onMessage2" + text);
                // The first text reply is stored and the socket is closed, so only one reply is
                // ever kept. A binary reply below is stored as UTF-8 text in the same slot.
                ret[0] = text;
                webSocket.close(1000, "finish");
            }

            //收到消息，ByteString ：发送的消息解码后的bytestring
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                UtilLog.e("laya", "newWebSocket onMessage1" + bytes);
                ret[0] = bytes.utf8();
                webSocket.close(1001, "finish");
            }

            //表示成功建立了WebSocket连接
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                UtilLog.e("laya", "newWebSocket onOpen");
                // As soon as the socket opens, it sends the single query "version" and waits for
                // the reply.
                webSocket.send("version");
            }

            //表示WebSocket连接正在关闭
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                UtilLog.e("laya", "newWebSocket onClosing " + code + " " + reason);
            }

            //表示WebSocket连接已经关闭，回调收到的结果
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                UtilLog.e("laya", "newWebSocket onClosed " + code + " " + reason);
                // The handler is called only after the close completes, with the stored reply.
                handler.update(ret[0]);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                t.printStackTrace();
                UtilLog.d("laya", "newWebSocket onFailure " + t.getMessage());
                // A failed connection still calls the handler, passing null if no reply arrived
                // before the failure.
                handler.update(ret[0]);
            }
        });
    }

    interface ProgressHandler {
        void update(float progress, boolean allFinished, boolean isFail);
    }

    /**
     * Only writes a log line; no progress state is changed.
     */
    public void setRespState(String url, long totalSize) {
        UtilLog.e("laya", url + " setRespState " + totalSize);
    }

    /**
     * Replaces any earlier table, which discards all old entries. It must run before
     * addProgressUrl.
     */
    public void startCalcProgress() {
        mProgress = new ConcurrentHashMap<>();
    }

    /**
     * Negative values are final states, so once a URL has finished or failed, later reports for it
     * are ignored. A URL that was never added starts from 0 and gets its own entry.
     */
    public void setRespResult(String url, long soFarBytes, long totalBytes, boolean isFinished, boolean isFail) {
        if(mProgress == null){
            return;
        }
        float last = 0;
        if (mProgress.containsKey(url)) {
            last = mProgress.get(url).floatValue();
        }
        if (last < 0) {//如果进度小于0,说明以前已经失败了或者已经成功了，不再更新进度
            return;
        }
        // A failure is checked before a finish, so a report with both flags set records the URL as
        // failed.
        if (isFail) {
            mProgress.put(url, -100.f);
            return;
        } else if (isFinished) {
            mProgress.put(url, -1.0f);
            return;
        }
        // An unknown or zero total counts as 0. For example, 512 of 2048 bytes gives 0.25.
        float progress = totalBytes <= 0 ? 0 : (float) soFarBytes / (float) totalBytes;
        // Progress never goes backwards: a later report of 256 of 2048 bytes (0.125) leaves the
        // stored 0.25 in place.
        if (progress >= last) {
            mProgress.put(url, progress);
        }

    }

    /**
     * Throws a NullPointerException if startCalcProgress has not run first.
     */
    public void addProgressUrl(String url) {
        mProgress.put(url, 0f);
    }

    /**
     * With no table started, it reports everything as complete: progress 1, all done, no failure.
     */
    public void checkProgress(ProgressHandler handler) {
        if(mProgress == null){
            handler.update(1f, true, false);
            return;
        }
        float progress = 0f;
        boolean allDone = true;
        boolean isFail = false;
        int size = 0;
        for (Map.Entry<String, Float> entry : mProgress.entrySet()) {
            size++;
            float value = entry.getValue().floatValue();
            // Both a failed URL and a finished URL count as a full 1 toward the total. A failure
            // also raises isFail, but it does not stop allDone from being true.
            if (value <= -100) {
                isFail = true;
                progress += 1;
            } else if (value < 0) {//如果进度小于0，说明已经成功了
                progress += 1;
            } else {
                progress += value;
                allDone = false;
            }
        }

        // Example: entries of -1, -100 and 0.5 give (1 + 1 + 0.5) / 3 ≈ 0.83, with allDone false
        // and isFail true. An empty table makes this 0f/0f, which is NaN.
        float p = progress / size;

        handler.update(p, allDone, isFail);
    }
}
