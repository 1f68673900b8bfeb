/*
 * Keeps a local cache of game resources for a web view and serves requests from it. updateDcc
 * starts a worker thread that compares the stored asset id with the server's, then either reuses
 * the stored binary file table or downloads a new one; the table maps URL checksums to content
 * checksums. The thread then copies still-current bundled assets into private storage, reads an
 * update list and queues parallel downloads for missing or stale files. A Timer polls download
 * progress, and the main-thread handler reports the outcome to GameCore. checkRes answers
 * individual requests from downloaded files, copied assets or the network, building range-aware
 * responses; setActivity must run before any of this touches storage.
 */
package engine;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import game.SplashDialog;
import game.UtilLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import nanohttpd.protocols.http.response.Status;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

class CacheManager {
    // 更新流程的消息类型
    public static final int NetworkError = 52;
    /**
     * Message codes for mUpdateHandler: worker and timer threads send them, and the handler turns
     * them into GameCore calls on the main thread.
     */
    public static final int DownloadOk = 56;
    public static final int checkDccOk = 57;
    public static final int SpaceError = 59;

    /**
     * Bound to the main looper, so every GameCore callback here runs on the UI thread even though
     * the messages come from worker and timer threads. DownloadOk, NetworkError and SpaceError all
     * clear mStartFlag, which is what lets updateDcc run again.
     */
    private final Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case checkDccOk:
                    // For checkDccOk the payload is one of the strings "ok", "update" or "retry"
                    // chosen by checkDccVersion.
                    String ret = (String) msg.obj;
                    GameCore.getInstance().checkDccVersionResult(ret);
                    break;
                case DownloadOk: {
                    mStartFlag = false;
                    GameCore.getInstance().implIntoGame();
                    break;
                }
                case NetworkError: // 网络不好，提示刷新
                    // Removing assetsid.txt and filetable.bin means the next updateDcc finds no
                    // stored id, so it downloads the file table again instead of trusting a
                    // half-finished update.
                    deleteVersionFile();
                    mStartFlag = false;
                    UtilLog.e("laya", "reloadPage cache net error");
                    GameCore.getInstance().implPostMessage(WebviewEngine.NetworkError);
                    break;
                case SpaceError:
                    deleteVersionFile();
                    mStartFlag = false;
                    UtilLog.e("laya", "reloadPage cache net error");
                    GameCore.getInstance().implPostMessage(WebviewEngine.SpaceError);
                    break;
            }
        }
    };

    /**
     * Supplies the bundled assets, the private files directory and openFileInput/openFileOutput;
     * it is null until setActivity is called.
     */
    private Activity mAct;
    private static CacheManager ms_sdk;
    /**
     * Server base URL given to updateDcc; every request path is appended to it as is.
     */
    private String mRawPath = "";
    /**
     * Asset id fetched from the server by updateDcc. checkDccVersion compares against it, and
     * updateFiletable requires the downloaded table's embedded id to equal it.
     */
    private String mNowAssetsid = "";
    /**
     * Parsed file table: the 8-hex-digit CRC32 of a URL path maps to an 8-hex-digit content
     * checksum, plus the key "fileAssetsid" holding the table's embedded id. It is null until a
     * table has been loaded.
     */
    private HashMap<String, String> mFileTable = null;
    /**
     * Names of the form "key-checksum" for bundled assets copied into files/asset; only the update
     * worker thread writes it.
     */
    private final HashMap<String, String> mAssetsTable = new HashMap<>();
    /**
     * Names of files present in files/game, used as a set. It is concurrent because download tasks
     * on mExecutor add entries while checkRes reads it.
     */
    private final ConcurrentHashMap<String, String> mDataTable = new ConcurrentHashMap<>();
    /**
     * Set by updateDcc and cleared by the handler on completion or error, so a second updateDcc
     * during a running update is ignored.
     */
    private boolean mStartFlag = false;
    private Timer mTimer;
    /**
     * Runs the downloadFile2 tasks queued by checkRes in check mode, at most 20 at a time.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(20);

    /**
     * Result handed back by checkRes: MIME type, status, body stream, the body length to report
     * and optional headers. The two-argument form carries no body and is used for 404 and for the
     * marker that a download was queued.
     */
    public static class GlobalWebResponse {
        public String mime;
        public InputStream stream;
        public HashMap<String, String> headers;
        public long fileLen;
        Status code;

        GlobalWebResponse(String s, Status c) {
            mime = s;
            stream = null;
            code = c;
            headers = null;
            fileLen = 0;
        }

        GlobalWebResponse(String s, Status c, InputStream st, long fLen) {
            mime = s;
            stream = st;
            code = c;
            headers = null;
            fileLen = fLen;
        }

        GlobalWebResponse(String s, Status c, InputStream st, long fLen, HashMap<String, String> header) {
            mime = s;
            stream = st;
            code = c;
            headers = header;
            fileLen = fLen;
        }
    }

    /**
     * Computes the content checksum stored in file tables, returning 8 lowercase hex digits, or ""
     * on any read error. Bytes up to the last multiple of 8 are XORed into an 8-byte accumulator
     * by position mod 8, and the 0–7 leftover bytes all go into slot 0. Slots 0–3 are then XORed
     * with slots 4–7 and read as a little-endian unsigned int. downloadFile2 computes the same
     * value while the data streams in.
     */
    private String calcFileCrc(File file, String url) {
        try {
            BufferedSource is = Okio.buffer(Okio.source(new FileInputStream(file)));
            byte[] fileByte;
            try {
                fileByte = is.readByteArray();
            } finally {
                is.close();
            }
            int len = fileByte.length;
            // Length rounded down to a multiple of 8: 10 gives 8, so bytes 0–7 fill slots 0–7 and
            // bytes 8 and 9 are both folded into slot 0; a 5-byte file gives 0 and everything goes
            // into slot 0.
            int offset = len - len % 8;
            byte[] listCrc = new byte[8];

            for (int i = 0; i < offset; i++) {
                listCrc[i % 8] ^= fileByte[i];
            }
            for (int i = offset; i < len; i++) {
                listCrc[0] ^= fileByte[i];
            }
            byte[] crcByte = new byte[4];

            crcByte[0] = (byte) (listCrc[0] ^ listCrc[4]);
            crcByte[1] = (byte) (listCrc[1] ^ listCrc[5]);
            crcByte[2] = (byte) (listCrc[2] ^ listCrc[6]);
            crcByte[3] = (byte) (listCrc[3] ^ listCrc[7]);
            ByteBuffer bb = ByteBuffer.wrap(crcByte);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            long crc32 = bb.getInt(0);
            crc32 = crc32 & 0xFFFFFFFFL;
            // A zero result is reported as 1, so this method never returns "00000000".
            if (crc32 == 0) {
                crc32 = 0x1;
            }

            // Pads to a fixed 8 digits: a value of 0x1a2b gives "1a2b", which becomes "00001a2b",
            // the same form as the table values it is compared with.
            StringBuilder re32 = new StringBuilder(Long.toHexString(crc32));
            int vs = re32.length();

            if (vs < 8) {
                for (int i = 0; i < 8 - vs; i++) {
                    re32.insert(0, "0");
                }
            }
            return re32.toString();
        } catch (Exception e) {
            e.printStackTrace();
            UtilLog.sentry("laya", "calcFileCrc error1 " + url + " " + e.getMessage());
        }
        return "";
    }

    /**
     * Parses a file table. Bytes 16–47 hold the asset id as a 32-byte string, stored under
     * "fileAssetsid". From byte 48 on, each 8-byte record gives a key from its first 4 bytes and a
     * checksum from the next 4. Returns null when there are fewer than 48 bytes; a trailing record
     * shorter than 8 bytes is ignored, and a repeated key keeps its last record.
     */
    private HashMap<String, String> convertFileTable(byte[] data) {
        if (data == null || data.length < 48) {
            return null;
        }
        HashMap<String, String> table = new HashMap<>();
        byte[] name = new byte[32];

        System.arraycopy(data, 16, name, 0, 32);
        // Decoded with the platform default charset and all 32 bytes kept, so it only equals the
        // server's id string when that string matches all 32 characters.
        String assetsId = new String(name);
        table.put("fileAssetsid", assetsId);
        int i = 48;
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        while (i < data.length) {
            if ((i + 8) > data.length) {
                break;
            }
            sb1.setLength(0);
            sb2.setLength(0);
            // Walking k from 3 down to 0 emits the highest-addressed byte first, reading each half
            // little-endian: bytes 78 56 34 12 become "12345678". A byte below 0x10 gets a leading
            // zero, so both strings always have 8 digits.
            for (int k = 3; k >= 0; k--) {
                String vs = Integer.toHexString(data[i + k] & 255);
                if (vs.length() < 2) {
                    sb1.append(0);
                }
                sb1.append(vs);

                vs = Integer.toHexString(data[i + 4 + k] & 255);
                if (vs.length() < 2) {
                    sb2.append(0);
                }
                sb2.append(vs);
            }
            table.put(sb1.toString().toLowerCase(), sb2.toString().toLowerCase());
            i += 8;
        }
        return table;
    }

    /**
     * Copies one bundled asset to outFile unless a file with that name already exists; since the
     * name carries the content checksum, an existing file counts as already copied. On an I/O
     * error the partial file is deleted so the next run copies it again, and the exception is
     * rethrown. initAssetsMap treats FileNotFoundException as a storage failure.
     */
    private void copyAssetFile(String assets, String outFile) throws IOException {
        File of = new File(outFile);
        if (of.exists()) {
            return;
        }
        try (BufferedSource inputStream = Okio.buffer(Okio.source(mAct.getAssets().open(assets)));
             BufferedSink outputStream = Okio.buffer(Okio.sink(of))) {
            outputStream.writeAll(inputStream);
        } catch (IOException e) {
            // 删除不完整的文件，下次重新复制
            of.delete();
            throw e;
        }
    }

    /**
     * Removes the stored asset id and file table so the next updateDcc rebuilds both from the
     * server. It is used before a new table is written and on network or storage errors; a failed
     * delete is only logged.
     */
    private void deleteVersionFile() {
        File assetsIdFile = new File(mAct.getFilesDir().getAbsolutePath(), "assetsid.txt");
        if (assetsIdFile.exists()) {
            if (!assetsIdFile.delete()) {
                UtilLog.e("laya", "deleteVersionFile assetsid.txt delete fail");
            }
        }
        File fileTable = new File(mAct.getFilesDir().getAbsolutePath(), "filetable.bin");
        if (fileTable.exists()) {
            if (!fileTable.delete()) {
                UtilLog.e("laya", "deleteVersionFile filetable.bin delete fail");
            }
        }
    }

    /**
     * Last step of an update. It reads update/updatelist.txt, where each line is a path optionally
     * followed by ",,," and an expected byte length, and runs checkRes in check mode on every
     * path. If any path queued a download, startLoad begins polling progress; otherwise DownloadOk
     * is sent at once. An empty response sends NetworkError.
     */
    private void gameResCheck() {
        setStage(1);
        Random ran = new Random();
        // The random query value makes each fetch use a distinct URL, so a cached copy of an
        // earlier list is not reused.
        String updatelistUrl = mRawPath + "/update/updatelist.txt" + "?rand=" + ran.nextInt();
        UtilLog.d("laya", "updatelist update url=" + updatelistUrl);

        String ret = HttpClient.getInstance().StringGet(updatelistUrl);
        if (ret.equals("")) {
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        setStage(2);
        UtilLog.d("laya", "==============updatelist content" + ret);
        // Splits on both LF and CRLF line ends.
        String[] updateToUrl = ret.split("\r?\n");

        // Called before the loop, so it precedes every addProgressUrl that checkRes makes below.
        HttpClient.getInstance().startCalcProgress();
        boolean needUpdate = false;
        for (String line : updateToUrl) {
            String[] pair = line.split(",,,");
            String url = pair[0];
            int len = 0;
            if (pair.length >= 2) {
                // A non-numeric length throws NumberFormatException. It propagates to the catch in
                // updateDcc and ends as NetworkError.
                len = Integer.parseInt(pair[1]);
            }
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            // "game/a.png,,,1200" becomes url "/game/a.png" with len 1200. Stray line-end
            // characters and spaces are removed because the lookup key is the CRC32 of the exact
            // path string.
            url = url.replace("\n", "").replace("\r", "").replace(" ", "");
            // In check mode the offset argument carries the expected length, which checkRes passes
            // on to downloadFile2 for progress. A non-null result means this path needed work.
            if (checkRes(url, len, true) != null) {
                needUpdate = true;
            }
        }
        if (!needUpdate) {
            mUpdateHandler.sendEmptyMessage(DownloadOk);
        } else {
            startLoad();
        }
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static CacheManager getInstance() {
        if (ms_sdk == null) {
            ms_sdk = new CacheManager();
        }
        return ms_sdk;
    }

    /**
     * Chooses a Content-Type from the URL's ending: "a/b.jpeg" gives image/jpeg, ".st" and ".fnt"
     * are served as JSON, and any unknown ending falls back to application/octet-stream.
     */
    private String getMime(String url) {
        String retMime;
        if (url.endsWith(".js")) {
            retMime = "text/javascript";
        } else if (url.endsWith(".ogg")) {
            retMime = "audio/ogg";
        } else if (url.endsWith(".mp3")) {
            retMime = "audio/mpeg";
        } else if (url.endsWith(".png")) {
            retMime = "image/png";
        } else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
            retMime = "image/jpeg";
        } else if (url.endsWith(".json") || url.endsWith(".st") || url.endsWith(".fnt")) {
            retMime = "application/json";
        } else if (url.endsWith(".sk")) {
            retMime = "application/octet-stream";
        } else if (url.endsWith(".txt")) {
            retMime = "text/plain";
        } else {
            retMime = "application/octet-stream";
        }
        return retMime;
    }

    /**
     * Copies still-current bundled assets into files/asset, then lists files/game into mDataTable,
     * moving the splash progress from now to max. An entry is copied only when the bundled table
     * cache/base/filetable has the same key with the same checksum and a file named by that key
     * exists under cache/base. Returns false only when a copy fails with FileNotFoundException,
     * after sending SpaceError; other I/O errors skip that entry or the whole copy phase.
     */
    private boolean initAssetsMap(int now, int max) {
        try {
            InputStream is = mAct.getAssets().open("cache/base/filetable");
            BufferedSource bf = Okio.buffer(Okio.source(is));
            byte[] tableData = bf.readByteArray();

            HashMap<String, String> old = convertFileTable(tableData);
            bf.close();

            File aDir = new File(mAct.getFilesDir().getAbsolutePath(), "asset");
            if (!aDir.exists()) {
                boolean made = aDir.mkdir();
                UtilLog.d("laya", "initLocalFile init asset dir " + made);
            }

            UtilLog.d("laya", "nnnn copy start");
            String[] allFile = mAct.getAssets().list("cache/base");
            // Float, so the progress ratio below is not integer division; with an empty table the
            // loop never runs.
            float allSize = mFileTable.size();

            if (allFile != null) {
                List<String> fileList = Arrays.asList(allFile);
                int count = 0;
                for (Map.Entry<String, String> entry : mFileTable.entrySet()) {
                    String url = entry.getKey();
                    String crc = entry.getValue();
                    String path = url + "-" + crc;
                    // The "fileAssetsid" entry holds the table id rather than a checksum, so it is
                    // never copied.
                    if (old.containsKey(url) && !url.equals("fileAssetsid")) {
                        if (crc.equals(old.get(url)) && fileList.contains(url)) {
                            try {
                                copyAssetFile("cache/base/" + url, mAct.getFilesDir().getAbsolutePath() + "/asset/" + path);
                                mAssetsTable.put(path, crc);
                            } catch (FileNotFoundException e) {
                                UtilLog.sentry("laya", "initLocalFile init asset dir error " + e.getMessage());
                                mUpdateHandler.sendEmptyMessage(SpaceError);
                                return false;
                            } catch (IOException ee) {
                                UtilLog.sentry("laya", "initLocalFile init asset dir error " + ee.getMessage());
                                mAssetsTable.remove(path);
                            }
                        }
                    }
                    count++;
                    // Progress runs from now up to max-2, leaving two points for the directory
                    // scan. With now 22, max 97 and 50 of 100 entries done, it shows 22 +
                    // 73·50/100 = 58.
                    loading((int) (now + (float) (max - now - 2) * count / allSize), 100);
                }
            }
            UtilLog.d("laya", "nnnn copy end");
            UtilLog.d("laya", "initAssetsMap finish ");
        } catch (IOException e) {
            UtilLog.sentry("laya", "initAssetsMap error1 " + e.getMessage());
            e.printStackTrace();
        }
        loading(max-2, 100);
        // 初始化本地列表
        File dir = new File(mAct.getFilesDir().getAbsolutePath(), "game");
        if (!dir.exists()) {
            boolean made = dir.mkdir();
            UtilLog.e("laya", "initLocalFile init game dir " + made);
        }
        // Leftover temporary files with a time suffix are also listed, but checkRes only ever
        // looks up "key-checksum" names.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f == null) {
                    continue;
                }
                if (!f.isDirectory()) {
                    mDataTable.put(f.getName(), "");
                }
            }
        }
        loading(max, 100);
        return true;
    }

    /**
     * Reads the asset id and file table saved by the last completed update. It returns "" when
     * assetsid.txt is missing or unreadable, and leaves mFileTable unchanged when filetable.bin is
     * missing.
     */
    private String initLocalFile() {
        String vs = "";
        try {
            File assetsIdFile = new File(mAct.getFilesDir().getAbsolutePath(), "assetsid.txt");
            if (assetsIdFile.exists()) {
                BufferedSource is = Okio.buffer(Okio.source(mAct.openFileInput("assetsid.txt")));
                vs = is.readByteString().utf8();
                is.close();
            }

            File fileTable = new File(mAct.getFilesDir().getAbsolutePath(), "filetable.bin");
            if (fileTable.exists()) {
                BufferedSource is = Okio.buffer(Okio.source(mAct.openFileInput("filetable.bin")));
                byte[] tableData = is.readByteArray();
                mFileTable = convertFileTable(tableData);
                is.close();
            }
        } catch (FileNotFoundException e) {
            UtilLog.e("laya", "fileTable load error1 " + e.getMessage());
            e.printStackTrace();
        } catch (IOException ee) {
            UtilLog.sentry("laya", "fileTable load error2 " + ee.getMessage());
            ee.printStackTrace();
        }
        return vs;
    }

    /**
     * Posted to the main looper because SplashDialog is updated here from worker and timer
     * threads.
     */
    private void loading(int num, int total) {
        mUpdateHandler.post(() -> SplashDialog.setDialogSplashPercent(num, total));
    }

    /**
     * Wraps an in-memory body in a response. A negative offset gives a whole-body 200 with
     * Accept-Ranges; otherwise it gives a 206 from offset to the end, so offset 100 of 1000 bytes
     * gives "bytes 100-999/1000" and a length of 900. ETag and Last-Modified (the current time)
     * are added only when crc is non-empty; checksum "00001a2b" with 1000 bytes gives ETag
     * "00001a2b-3e8".
     */
    private GlobalWebResponse localBufferOffset(String mime, byte[] buffer, int offset, long totalLength, String crc) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = dateFormat.format(new Date());
        HashMap<String, String> header = new HashMap<>();
        header.put("Timing-Allow-Origin", "*");
        if (crc != null && !crc.equals("")) {
            header.put("Last-Modified", time);
            header.put("ETag", "\"" + crc + "-" + Integer.toHexString((int) totalLength) + "\"");
        }
        if (offset < 0) {
            header.put("Accept-Ranges", "bytes");
            return new GlobalWebResponse(mime, Status.OK, new ByteArrayInputStream(buffer), totalLength, header);
        } else {
            header.put("Content-Range", "bytes " + offset + "-" + (totalLength - 1) + "/" + totalLength);
            ByteArrayInputStream bb = new ByteArrayInputStream(buffer);
            bb.skip(offset);
            return new GlobalWebResponse(mime, Status.PARTIAL_CONTENT, new BufferedInputStream(bb), totalLength - offset, header);
        }
    }

    /**
     * Works like localBufferOffset but streams from a file. Last-Modified comes from the file's
     * modification time and the ETag is always sent. The opened stream is passed to the caller
     * inside the response.
     */
    private GlobalWebResponse localFileOffset(String mime, File fin, int offset, long totalLength, String crc) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = dateFormat.format(new Date(fin.lastModified()));
        HashMap<String, String> header = new HashMap<>();
        header.put("Timing-Allow-Origin", "*");
        header.put("Last-Modified", time);
        header.put("ETag", "\"" + crc + "-" + Integer.toHexString((int) totalLength) + "\"");
        if (offset < 0) {
            header.put("Accept-Ranges", "bytes");
            return new GlobalWebResponse(mime, Status.OK, new BufferedInputStream(new FileInputStream(fin)), totalLength, header);
        } else {
            header.put("Content-Range", "bytes " + offset + "-" + (totalLength - 1) + "/" + totalLength);
            InputStream fis = new FileInputStream(fin);
            fis.skip(offset);
            return new GlobalWebResponse(mime, Status.PARTIAL_CONTENT, new BufferedInputStream(fis), totalLength - offset, header);
        }
    }

    /**
     * Posts the splash stage change to the main looper; gameResCheck sets 1 before fetching the
     * update list and 2 after it arrives.
     */
    private void setStage(int stage) {
        mUpdateHandler.post(() -> SplashDialog.setLoadingStage(stage));
    }

    /**
     * Polls HttpClient every 100 ms, starting after 100 ms, until the queued downloads finish.
     * While they run, progress is shown as a percentage, so a progress of 0.456 shows 45. On
     * finish it sends DownloadOk or NetworkError, then cancels and clears mTimer.
     */
    private void startLoad() {
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                HttpClient.getInstance().checkProgress((progress, finish, isError) -> {
                    if (finish) {
                        // Clearing mTimer after the first finish stops a later poll that also
                        // reports finish from sending a second message.
                        if (mTimer != null) {
                            if (isError) {
                                mUpdateHandler.sendEmptyMessage(NetworkError);
                            } else {
                                mUpdateHandler.sendEmptyMessage(DownloadOk);
                            }
                            mTimer.cancel();
                            mTimer = null;
                        }
                    } else {
                        loading((int) (progress * 100), 100);
                    }
                });
            }
        };
        mTimer.schedule(task, 100, 100);
    }

    /**
     * Downloads update/filetable.bin, parses it and requires its embedded id to equal
     * mNowAssetsid. It then builds the asset map, and only after that replaces the stored table
     * and id and runs gameResCheck. A null source, an unparsable table or an id mismatch sends
     * NetworkError; I/O errors propagate to updateDcc.
     */
    private void updateFiletable() throws IOException {
        // 1.下载filetable.bin
        Random ran = new Random();
        String fileTableUrl = mRawPath + "/update/filetable.bin" + "?rand=" + ran.nextInt();
        BufferedSource source = HttpClient.getInstance().SourceGet(fileTableUrl);
        if (source == null) {
            UtilLog.e("laya", "updateFiletable null");
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        byte[] tableData = source.readByteArray();
        UtilLog.d("laya", "updateFiletable update url=" + fileTableUrl + " length=" + tableData.length);
        source.close();

        loading(20, 100);
        // 2.加载filetable.bin，并校验
        mFileTable = convertFileTable(tableData);
        // Null here means fewer than 48 bytes arrived.
        if (mFileTable == null) {
            UtilLog.e("laya", "updateFiletable 文件生成错误 " + mNowAssetsid);
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        String assetsidTable = mFileTable.get("fileAssetsid");
        if (!mNowAssetsid.equals(assetsidTable)) {
            UtilLog.e("laya", "updateFiletable 文件校验错误 " + assetsidTable + " " + mNowAssetsid);
            mUpdateHandler.sendEmptyMessage(NetworkError);
            return;
        }
        loading(22, 100);

        // False means SpaceError has already been sent, so nothing more is reported.
        if (!initAssetsMap(22, 97)) {
            return;
        }

        // The old files are removed only after the asset map succeeded. filetable.bin is written
        // before assetsid.txt, so an interrupted write leaves no stored id and the next run
        // downloads the table again.
        deleteVersionFile();
        // 4.存储文件,预留版本号
        BufferedSink fOut = Okio.buffer(Okio.sink(mAct.openFileOutput("filetable.bin", Context.MODE_PRIVATE)));
        fOut.write(tableData);
        fOut.close();

        BufferedSink fOut2 = Okio.buffer(Okio.sink(mAct.openFileOutput("assetsid.txt", Context.MODE_PRIVATE)));
        fOut2.writeUtf8(mNowAssetsid);
        fOut2.close();
        loading(99, 100);
        // 5.检查游戏资源
        gameResCheck();
    }

    /**
     * Fetches update/assetsid.txt on a new thread and reports to GameCore. The result is "ok" when
     * it equals the id loaded by the last updateDcc, "update" when it differs, and "retry" on an
     * empty response or any exception. Before any updateDcc mNowAssetsid is "", so a non-empty
     * answer reports "update".
     */
    public void checkDccVersion() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Random ran = new Random();
                    String assetsId = mRawPath + "/update/assetsid.txt" + "?rand=" + ran.nextInt();
                    UtilLog.d("laya", "checkDccVersion update url=" + assetsId);
                    String ret = HttpClient.getInstance().StringGet(assetsId);
                    UtilLog.d("laya", "==============checkDccVersion content" + ret);
                    if (ret.equals("")) {
                        // 网络不好，提示刷新
                        Message message = new Message();
                        message.what = checkDccOk;
                        message.obj = "retry";
                        mUpdateHandler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = checkDccOk;
                        message.obj = (ret.equals(mNowAssetsid)) ? "ok" : "update";
                        mUpdateHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.sentry("laya", "checkDccVersion error1 " + mRawPath + " " + e.getMessage());
                    // 网络不好，提示刷新
                    Message message = new Message();
                    message.what = checkDccOk;
                    message.obj = "retry";
                    mUpdateHandler.sendMessage(message);
                }
            }
        };
        thread.start();
    }


    /**
     * Resolves a resource path in two modes. With check false it serves the request from
     * files/game, then files/asset, then the server, using offset as a range start (negative for
     * the whole body). With check true it only verifies: null means no download is needed or
     * possible, while an UNSUPPORTED_HTTP_VERSION response marks a queued background download, and
     * offset then carries the expected length. A few fixed names are answered from bundled assets
     * before any table lookup.
     */
    public GlobalWebResponse checkRes(String url, int offset, boolean check) {
        String rurl = url;
        String mime = getMime(rurl);
        String path = "";
        String crc = "";
        boolean matched = url.contains("laya_native_index.html");

        if (matched) {
            // laya_native_index.html is renamed and then handled like any table path, so it is
            // served from the cache or server under the name native_index.html.
            url = url.replace("laya_native_index.html", "native_index.html");
            rurl = url;
        } else {
            matched = url.contains("native_index.html");
            if (matched) {
                try {
                    InputStream is = mAct.getAssets().open("game/index.html");
                    // The asset stream's available() count is reported as the body length.
                    return new GlobalWebResponse("text/html", Status.OK, is, is.available());
                } catch (IOException e) {
                    UtilLog.sentry("laya", "load webbg error1 " + e.getMessage());
                    e.printStackTrace();
                    if (check) {
                        return null;
                    }
                    return new GlobalWebResponse(mime, Status.NOT_FOUND);
                }
            } else {
                matched = rurl.contains("layabox.ttf");
                if (matched) {
                    try {
                        UtilLog.d("laya", "loadFont chrome ok");
                        InputStream is = mAct.getAssets().open("font/layabox.ttf");
                        return new GlobalWebResponse("font/ttf", Status.OK, is, is.available());
                    } catch (IOException e) {
                        UtilLog.sentry("laya", "loadFont error1 " + e.getMessage());
                        e.printStackTrace();
                        if (check) {
                            return null;
                        }
                        return new GlobalWebResponse(mime, Status.NOT_FOUND);
                    }
                } else {
                    if (rurl.contains("__webbg.jpg")) {
                        try {
                            InputStream is = mAct.getAssets().open("game/webbg.jpg");

                            return new GlobalWebResponse("image/jpeg", Status.OK, is, is.available());
                        } catch (IOException e) {
                            UtilLog.sentry("laya", "load webbg error1 " + e.getMessage());
                            e.printStackTrace();
                            if (check) {
                                return null;
                            }
                            return new GlobalWebResponse(mime, Status.NOT_FOUND);
                        }
                    }
                }
            }
        }
        // 1.计算前缀32bit校验码
        CRC32 urlCrc = new CRC32();
        // The key is the standard CRC32 of the path's bytes in the platform default charset,
        // padded to 8 hex digits like the table keys; a value of 0x1a2b becomes "00001a2b".
        urlCrc.update(rurl.getBytes());
        StringBuilder re32 = new StringBuilder(Long.toHexString(urlCrc.getValue()));

        int vs = re32.length();
        if (vs < 8) {
            for (int i = 0; i < 8 - vs; i++) {
                re32.insert(0, "0");
            }
        }
        String urlKey = re32.toString();

        // 2.检查filemap本地缓存的文件路径，或者原始资料,直接返回
        if (mFileTable.containsKey(urlKey)) {
            // mFileTable must already be loaded, which both update paths do before gameResCheck.
            // The file name joins key and checksum, so a changed checksum yields a new name and an
            // outdated copy is never looked up.
            path = urlKey + "-" + mFileTable.get(urlKey);
            crc = mFileTable.get(urlKey);
            if (mDataTable.containsKey(path)) {
                File fin = new File(mAct.getFilesDir().getAbsolutePath(), "game/" + path);
                if (fin.exists() && !fin.isDirectory()) {
                    try {
                        if (check) {
                            // In check mode a downloaded file counts as current only if its
                            // content checksum matches. On a mismatch, control falls through to
                            // the asset copy and then to a new download.
                            String nowCrc = calcFileCrc(fin, "game/" + path);
                            if (nowCrc.equals(crc)) {
                                return null;
                            }
                        } else {
                            return localFileOffset(mime, fin, offset, fin.length(), crc);
                        }
                    } catch (IOException e) {
                        UtilLog.sentry("laya", "checkRes mDataTable error " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            if (mAssetsTable.containsKey(path)) {
                File fin = new File(mAct.getFilesDir().getAbsolutePath(), "asset/" + path);
                if (fin.exists() && !fin.isDirectory()) {
                    // Copied assets are not re-hashed here, because initAssetsMap copied them only
                    // when the bundled checksum matched the table.
                    if (check) {
                        return null;
                    }
                    try {
                        return localFileOffset(mime, fin, offset, fin.length(), crc);
                    } catch (IOException e) {
                        UtilLog.sentry("laya", "checkRes mAssetsTable error " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    UtilLog.d("laya", "==============geturl  web " + rurl + "in mAssetsTable no download" + urlKey + " " + crc);
                }
            } else {
                UtilLog.d("laya", "==============geturl  web " + rurl + " not in mAssetsTable " + urlKey);
            }
        } else {
            UtilLog.d("laya", "==============geturl  web " + rurl + " not in mFileTable " + urlKey);
            // A path missing from the table has nothing to download in check mode. In serve mode
            // it falls through to the network with an empty path, so the body is not saved.
            if (check) {
                return null;
            }
        }
        // The encoded path is registered for progress before the task is queued, under the same
        // key downloadFile2 reports with.
        if (check) {
            Uri uri = Uri.parse(mRawPath + rurl);
            HttpClient.getInstance().addProgressUrl(uri.getEncodedPath());
            mExecutor.execute(new downloadFile2(rurl, path, crc, offset));
            return new GlobalWebResponse(mime, Status.UNSUPPORTED_HTTP_VERSION);
        } else {
            UtilLog.d("laya", "==============geturl  web " + path + " " + mRawPath + rurl);
            Response re = HttpClient.getInstance().ResponseGet(mRawPath + rurl);
            // A missing response or a non-2xx status becomes 404, and the response is closed first
            // when it has a body.
            if (re == null || re.body() == null || re.code() < 200 || re.code() >= 300) {
                UtilLog.d("laya", "==============geturl  web " + path + " " + rurl + " " + (re != null ? re.code() : 0));
                if (re != null && re.body() != null) {
                    re.close();
                }
                return new GlobalWebResponse(mime, Status.NOT_FOUND);
            }
            ResponseBody rb = re.body();
            if (rb == null) {
                return null;
            }
            byte[] body = null;
            try {
                body = rb.bytes();
            } catch (IOException e) {
                UtilLog.sentry("laya", "checkRes getret error1 " + e.getMessage());
                e.printStackTrace();
            }
            if (body == null) {
                return new GlobalWebResponse(mime, Status.NOT_FOUND);
            }
            UtilLog.d("laya", "==============geturl  web " + path + " " + rurl + " " + re.code());
            if (rurl.contains("app.native.config")) {
                UtilLog.d("laya", "==============geturl  web " + new String(body));
            }
            // Only table paths are saved. The body is written under a name with a nanoTime suffix
            // and then renamed, so a partly written file never carries the final name that
            // checkRes and initAssetsMap look for. Clearing crc after a write error drops the ETag
            // and Last-Modified headers.
            if (path.length() > 0) {
                long nowNano = System.nanoTime();
                File outFile = new File(mAct.getFilesDir().getAbsolutePath(), "game/" + path + "-" + nowNano);
                try {
                    BufferedSink outputStream = Okio.buffer(Okio.sink(outFile));
                    outputStream.write(body);
                    outputStream.close();
                    File outFile2 = new File(mAct.getFilesDir().getAbsolutePath(), "game/" + path);
                    if (!outFile.renameTo(outFile2)) {
                        UtilLog.e("laya", "innerCheck rename error " + outFile.getPath());
                    }
                    mDataTable.put(path, "");
                } catch (IOException e) {
                    UtilLog.d("laya", "downloadFile error1 " + e.getMessage());
                    e.printStackTrace();
                    crc = "";
                }
            }
            // The body is served from memory whether or not the disk write succeeded.
            return localBufferOffset(mime, body, offset, body.length, crc);
        }
    }

    /**
     * Background download of one table entry into files/game, reporting state and progress to
     * HttpClient under the URL's encoded path. It writes to a temporary name and recomputes the
     * content checksum as the data streams in. Only when that equals the table checksum does it
     * rename the file to "key-checksum" and record it in mDataTable; any failure reports an error
     * result.
     */
    private class downloadFile2 implements Runnable {
        private final String mUrl;
        private final int mLength;
        private final String mDataName;
        private final String mFileCrc;

        public downloadFile2(String url, String dataName, String crc, int length) {
            mUrl = url;
            mDataName = dataName;
            mLength = length;
            mFileCrc = crc;
            // The constructor runs on the thread calling checkRes, so the path's state is already
            // recorded before the task reaches the executor.
            Uri uri = Uri.parse(mRawPath + url);
            String real = uri.getEncodedPath();
            HttpClient.getInstance().setRespState(real, 999);
        }

        @Override
        public void run() {
            Uri uri = Uri.parse(mRawPath + mUrl);
            String real = uri.getEncodedPath();
            HttpClient.getInstance().setRespState(real, 0);
            try {
                URL url = new URL(mRawPath + mUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Asking for gzip and unwrapping it below means the file and its checksum cover
                // the decoded bytes; any other encoding is stored as received.
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                conn.setRequestProperty("Cache-control", "no-cache");
                conn.setRequestProperty("Connection", "close");
                conn.setUseCaches(false);
                conn.connect();
                int re = conn.getResponseCode();
                if (re >= 200 && re < 300) {
                    HttpClient.getInstance().setRespState(real, 1);
                    String fileLen = conn.getHeaderField("Content-Length");
                    String enc = conn.getContentEncoding();

                    long nowNano = System.nanoTime();
                    File outFile = new File(mAct.getFilesDir().getAbsolutePath(), "game/" + mDataName + "-" + nowNano);
                    InputStream instream;
                    if (enc != null && enc.contains("gzip")) {
                        instream = new GZIPInputStream(conn.getInputStream());
                    } else {
                        instream = conn.getInputStream();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                    // A block of 1792 bytes is a multiple of 8, so a byte's index inside a block
                    // has the same value mod 8 as its offset in the file. Folding block by block
                    // therefore gives the same accumulator as calcFileCrc.
                    final int blockLen = 256 * 7;
                    byte[] bytes = new byte[1024];
                    byte[] fileCheckCrc = new byte[8];
                    int crcTail = 0;
                    int cc;
                    int crcOffset;
                    byte[] eachCrcTailBuffer = new byte[blockLen];
                    HttpClient.getInstance().setRespState(real, 2);
                    int nowLen = 0;
                    while ((cc = instream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, cc);

                        // 超出当前块的字节数
                        int resLen = crcTail + cc - blockLen;
                        // resLen is how far this read overflows the current block. With 1024 bytes
                        // buffered and a 1024-byte read, resLen is 256: 768 bytes complete the
                        // block, which is folded and cleared, and the last 256 start the next
                        // block. Each read is at most 1024 bytes, shorter than a block, so it
                        // crosses at most one boundary.
                        if (resLen <= 0) {
                            System.arraycopy(bytes, 0, eachCrcTailBuffer, crcTail, cc);
                            crcTail += cc;
                        } else {
                            System.arraycopy(bytes, 0, eachCrcTailBuffer, crcTail, cc - resLen);
                            crcTail += cc - resLen;
                        }
                        // 2.计算文件前缀CRC32
                        if (crcTail == blockLen) {
                            for (crcOffset = 0; crcOffset < crcTail; crcOffset++) {
                                fileCheckCrc[crcOffset % 8] ^= eachCrcTailBuffer[crcOffset];
                            }
                            crcTail = 0;
                            eachCrcTailBuffer = new byte[blockLen];
                        }
                        if (resLen > 0) {
                            System.arraycopy(bytes, cc - resLen, eachCrcTailBuffer, 0, resLen);
                            crcTail += resLen;
                        }
                        // Progress is reported only when the update list supplied a length.
                        if (mLength > 0) {
                            HttpClient.getInstance().setRespResult(real, nowLen + cc, mLength, false, false);
                        }
                        nowLen += cc;
                    }
                    HttpClient.getInstance().setRespState(real, 3);
                    // Finishes the fold the way calcFileCrc does: whole 8-byte groups by position,
                    // and leftover bytes into slot 0. The tail starts at a multiple of 8 in the
                    // file, so the positions line up.
                    crcOffset = crcTail - crcTail % 8;
                    for (int i = 0; i < crcOffset; i++) {
                        fileCheckCrc[i % 8] ^= eachCrcTailBuffer[i];
                    }
                    for (int i = crcOffset; i < crcTail; i++) {
                        fileCheckCrc[0] ^= eachCrcTailBuffer[i];
                    }
                    fileOutputStream.close();
                    instream.close();

                    byte[] crcByte = new byte[4];
                    crcByte[0] = (byte) (fileCheckCrc[0] ^ fileCheckCrc[4]);
                    crcByte[1] = (byte) (fileCheckCrc[1] ^ fileCheckCrc[5]);
                    crcByte[2] = (byte) (fileCheckCrc[2] ^ fileCheckCrc[6]);
                    crcByte[3] = (byte) (fileCheckCrc[3] ^ fileCheckCrc[7]);
                    ByteBuffer bb = ByteBuffer.wrap(crcByte);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    long crc32 = bb.getInt(0);
                    crc32 = crc32 & 0xFFFFFFFFL;
                    if (crc32 == 0) {
                        crc32 = 0x1;
                    }

                    StringBuilder re32 = new StringBuilder(Long.toHexString(crc32));
                    int vs = re32.length();
                    if (vs < 8) {
                        for (int i = 0; i < 8 - vs; i++) {
                            re32.insert(0, "0");
                        }
                    }
                    HttpClient.getInstance().setRespState(real, 4);
                    String crc = re32.toString();
                    // A mismatch deletes the temporary file and reports an error, leaving any
                    // earlier file with the final name untouched.
                    if (!mFileCrc.equals(crc)) {
                        UtilLog.e("laya", "ssssssss " + mRawPath + mUrl + " crc check error " + mLength + " " + outFile.length() + " " + fileLen + " " + crc + " " + mFileCrc);
                        if (!outFile.delete()) {
                            UtilLog.e("laya", "downloadFile2  delete tmp error1");
                        }
                        HttpClient.getInstance().setRespResult(real, 0, 0, false, true);
                        return;
                    }

                    File outFile2 = new File(mAct.getFilesDir().getAbsolutePath(), "game/" + mDataName);
                    // Only after the rename succeeds is the name added to mDataTable, so checkRes
                    // never looks up a file that is missing.
                    if (outFile.renameTo(outFile2)) {
                        UtilLog.e("laya", "ssssssss " + mRawPath + mUrl + " ok " + re + " " + mLength + " " + outFile.length() + " " + fileLen + " " + crc);
                        mDataTable.put(mDataName, "");
                    } else {
                        UtilLog.e("laya", "ssssssss " + mRawPath + mUrl + " rename error " + re + " " + mLength + " " + outFile.length() + " " + fileLen + " " + crc);
                        if (!outFile.delete()) {
                            UtilLog.e("laya", "downloadFile2  delete tmp error1");
                        }
                    }
                    HttpClient.getInstance().setRespResult(real, 0, 0, true, false);
                    return;
                } else {
                    HttpClient.getInstance().setRespResult(real, 0, 0, false, true);
                }
            } catch (Exception e) {
                UtilLog.sentry("laya", "downloadFile2 pre error1 " + e.getMessage());
                e.printStackTrace();
                // Uses the path computed at the start of run, so the error is reported under the
                // same key as the progress.
                HttpClient.getInstance().setRespResult(uri.getEncodedPath(), 0, 0, false, true);
            }
        }
    }

    /**
     * Must be called before updateDcc, checkRes or checkDccVersion, since they all read storage
     * through mAct. It also creates the HttpClient instance up front.
     */
    public void setActivity(Activity act) {
        HttpClient.getInstance();
        mAct = act;
    }

    /**
     * Starts a full update against the server base url on a new thread, and is ignored while one
     * is already running. It clears the in-memory tables, loads the stored id and table, and
     * fetches update/assetsid.txt. It then reuses the stored table when the ids match or downloads
     * a new one, ending in gameResCheck; any exception sends NetworkError.
     */
    public void updateDcc(String url) {
        if (mStartFlag) {
            UtilLog.e("laya", "updateDcc run twice ");
            return;
        }
        mStartFlag = true;
        mNowAssetsid = "";
        mRawPath = url;
        mDataTable.clear();
        mAssetsTable.clear();
        if (mFileTable != null) {
            mFileTable.clear();
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                // 1.校验本地文件
                String oldAssetsId = initLocalFile();
                // Stored state is loaded before any network request, so oldAssetsId reflects the
                // last completed update.
                loading(10, 100);
                try {
                    // 2.下载assetsid.txt
                    Random ran = new Random();
                    String assetsId = mRawPath + "/update/assetsid.txt" + "?rand=" + ran.nextInt();
                    UtilLog.d("laya", "updateDcc update url=" + assetsId);
                    mNowAssetsid = HttpClient.getInstance().StringGet(assetsId);
                    UtilLog.d("laya", "==============updateDcc content" + mNowAssetsid);
                    // An empty response is treated as a network failure.
                    if (mNowAssetsid.equals("")) {
                        mUpdateHandler.sendEmptyMessage(NetworkError);
                        return;
                    }

                    // 3.检查本地filetable.bin
                    // 包括assetsid是否一致与文件是否存在
                    if (mNowAssetsid.equals(oldAssetsId) && mFileTable != null) {
                        // The stored table is reused only when the server id equals both
                        // assetsid.txt and the id embedded in the table.
                        String tableAssetsId = mFileTable.get("fileAssetsid");
                        if (mNowAssetsid.equals(tableAssetsId)) {
                            // 本地文件加载检查
                            if (!initAssetsMap(15, 99)) {
                                // False means SpaceError was already sent.
                                return;
                            }
                            loading(99, 100);
                            gameResCheck();
                            return;
                        }
                    }
                    loading(15, 100);
                    updateFiletable();
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.sentry("laya", "updateDcc error1 " + mRawPath + " " + e.getMessage());
                    // 网络不好，提示刷新
                    mUpdateHandler.sendEmptyMessage(NetworkError);
                }
            }
        };
        thread.start();
    }
}
