/*
 * Stand-in for the game's servers: the resource server (HTTP, 127.0.0.1:18080) and its version
 * WebSocket (127.0.0.1:18081). It serves a game folder (stubs/game) as it is, and makes the update
 * files from the folder's files on every request, in memory:
 *  - update/assetsid.txt: the assets id, 32 characters (MD5 hex of the file table's records, or
 *    what setAssetsId gave);
 *  - update/filetable.bin: 16 header bytes (zero), the assets id (bytes 16-48), then one 8-byte
 *    record per file: CRC32 of its request path ("/js/main.js") and the file's check value (the
 *    XOR sum engine.CacheManager.calcFileCrc computes), 4 bytes little-endian each;
 *  - update/updatelist.txt: "path,,,length" lines for the .js files (fetched by the update; the
 *    other files are fetched when the game asks for them), each ended by "\n" or setLineEnd's.
 * For a game in a sub-folder ("v2/native_index.html") these are served under /v2/update/.
 * The WebSocket answers the message "version" with the folder the game is in: "main" when
 * native_index.html is at the root, else the first sub-folder (by name) that holds one.
 */
package standin.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Every request under /update/ rebuilds the table from disk through files and fileTable, so
 * changes to the folder and calls to setAssetsId, setLineEnd or corrupt take effect on the next
 * request without a restart. assetsid.txt is bytes 16 to 48 of that same table, so the id it
 * serves always matches the one inside filetable.bin. Other paths are streamed from the folder,
 * except corrupted ones, which are read whole and have their first byte flipped. The setters write
 * volatile or concurrent fields because NanoHTTPD's threads read them while the caller's thread
 * changes them.
 */
public class GameServer {
    private final File folder;
    private final NanoHTTPD http;
    private final NanoWSD ws;
    private volatile String assetsId;
    private volatile String lineEnd = "\n";
    private final java.util.Set<String> corrupted = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private GameServer(File folder, int httpPort, int wsPort) {
        this.folder = folder;
        http = new NanoHTTPD("127.0.0.1", httpPort) {
            @Override
            public Response serve(IHTTPSession session) {
                Response r = answer(session.getUri());
                System.out.println("[game] " + session.getMethod() + " " + session.getUri() + " " + r.getStatus().getRequestStatus());
                return r;
            }
        };
        ws = new NanoWSD("127.0.0.1", wsPort) {
            @Override
            protected WebSocket openWebSocket(IHTTPSession handshake) {
                return new WebSocket(handshake) {
                    @Override
                    protected void onMessage(WebSocketFrame frame) {
                        if ("version".equals(frame.getTextPayload())) {
                            String version = version();
                            System.out.println("[game] ws version: " + version);
                            try {
                                send(version);
                            } catch (IOException e) {
                                System.out.println("[game] ws send error " + e);
                            }
                        }
                    }

                    @Override
                    protected void onOpen() {
                    }

                    @Override
                    protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean byRemote) {
                    }

                    @Override
                    protected void onPong(WebSocketFrame pong) {
                    }

                    @Override
                    protected void onException(IOException e) {
                    }
                };
            }
        };
    }

    /** Serves folder on 127.0.0.1:httpPort and the version WebSocket on 127.0.0.1:wsPort. */
    public static GameServer start(File folder, int httpPort, int wsPort) throws IOException {
        GameServer server = new GameServer(folder, httpPort, wsPort);
        server.http.start();
        server.ws.start();
        return server;
    }

    public void stop() {
        http.stop();
        ws.stop();
    }

    /** Serves this assets id (32 characters) from now on, as a new resource version would; null: the files' own. */
    public void setAssetsId(String id) {
        assetsId = id;
    }

    /** Ends the update list's lines with end ("\r\n") from now on. */
    public void setLineEnd(String end) {
        lineEnd = end;
    }

    /** Serves path ("/js/main.js") with a changed byte from now on, as a broken download would be. */
    public void corrupt(String path) {
        corrupted.add(path);
    }

    private String version() {
        if (new File(folder, "native_index.html").isFile()) {
            return "main";
        }
        File[] dirs = folder.listFiles(f -> new File(f, "native_index.html").isFile());
        if (dirs == null || dirs.length == 0) {
            return "main";
        }
        Arrays.sort(dirs);
        return dirs[0].getName();
    }

    private NanoHTTPD.Response answer(String uri) {
        try {
            int u = uri.lastIndexOf("/update/");
            if (u >= 0) {
                File dir = new File(folder, uri.substring(0, u));
                byte[] table = fileTable(dir, assetsId);
                switch (uri.substring(u + 8)) {
                    case "assetsid.txt":
                        return bytes("text/plain", Arrays.copyOfRange(table, 16, 48));
                    case "filetable.bin":
                        return bytes("application/octet-stream", table);
                    case "updatelist.txt":
                        StringBuilder list = new StringBuilder();
                        for (Map.Entry<String, File> e : files(dir).entrySet()) {
                            if (e.getKey().endsWith(".js")) {
                                list.append(e.getKey().substring(1)).append(",,,").append(e.getValue().length()).append(lineEnd);
                            }
                        }
                        return bytes("text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            File f = new File(folder, uri);
            if (!uri.contains("..") && f.isFile() && corrupted.contains(uri)) {
                byte[] data = Files.readAllBytes(f.toPath());
                data[0] ^= 1;
                return bytes(NanoHTTPD.getMimeTypeForFile(uri), data);
            }
            if (!uri.contains("..") && f.isFile()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                        NanoHTTPD.getMimeTypeForFile(uri), new FileInputStream(f), f.length());
            }
        } catch (IOException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.toString());
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
    }

    private static NanoHTTPD.Response bytes(String mime, byte[] data) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new ByteArrayInputStream(data), data.length);
    }

    /** The game's files in dir by request path ("/js/main.js"), update/ left out. */
    static TreeMap<String, File> files(File dir) throws IOException {
        TreeMap<String, File> files = new TreeMap<>();
        Path root = dir.toPath();
        try (Stream<Path> all = Files.walk(root)) {
            all.filter(Files::isRegularFile).forEach(p -> {
                String path = "/" + root.relativize(p).toString().replace(File.separatorChar, '/');
                if (!path.startsWith("/update/")) {
                    files.put(path, p.toFile());
                }
            });
        }
        return files;
    }

    /** filetable.bin of the files in dir, under the given assets id (null: MD5 hex of the records). */
    static byte[] fileTable(File dir, String id) throws IOException {
        TreeMap<String, File> files = files(dir);
        ByteBuffer records = ByteBuffer.allocate(8 * files.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (Map.Entry<String, File> e : files.entrySet()) {
            CRC32 crc = new CRC32();
            crc.update(e.getKey().getBytes(StandardCharsets.UTF_8));
            records.putInt((int) crc.getValue()).put(checkValue(Files.readAllBytes(e.getValue().toPath())));
        }
        if (id == null) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(records.array())) {
                    hex.append(String.format("%02x", b));
                }
                id = hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[16]);
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(records.array());
        return out.toByteArray();
    }

    /** The file check of CacheManager.calcFileCrc, as its 4 bytes (little-endian; never all zero). */
    static byte[] checkValue(byte[] data) {
        byte[] lanes = new byte[8];
        int whole = data.length - data.length % 8;
        for (int i = 0; i < data.length; i++) {
            lanes[i < whole ? i % 8 : 0] ^= data[i];
        }
        byte[] check = new byte[4];
        for (int i = 0; i < 4; i++) {
            check[i] = (byte) (lanes[i] ^ lanes[i + 4]);
        }
        if (check[0] == 0 && check[1] == 0 && check[2] == 0 && check[3] == 0) {
            check[0] = 1;
        }
        return check;
    }
}
