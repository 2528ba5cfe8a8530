/*
 * Runs one HTTP GET or POST on whatever thread executes run, then reports back by posting a
 * Message whose obj is this connection to the given Handler. Callers set up the request with
 * prepareGet or preparePost first; run without either leaves method null and ends FAILED. A GET
 * with an empty target file name keeps the body in memory. A named target instead streams the body
 * to a temp file in the cache directory, optionally checks its SHA-1 against expectedSha1, then
 * moves it into place. status goes from IDLE to ACTIVE to OK or FAILED, and results are read
 * through the getters once the message arrives.
 */
package com.sellerex.titan;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NativeHTTPConnection implements Runnable{

    private static final String TAG = "NativeHTTPConnection";
    /**
     * Connect timeout in milliseconds (15 seconds) applied to each connection.
     */
    private static final int CONNECTION_TIMEOUT = 15000;


    public static enum Method {
        GET,
        POST
    }

    private Method method;
    private String url = "";
    private final String expectedSha1;
    private final String targetFileName;
    public int tag;

    /**
     * Each constant carries a fixed integer that getCode exposes; a new connection starts at IDLE.
     */
    public static enum Status {
        UNDEFINED(-1),
        IDLE(0),
        ACTIVE(1),
        OK(2),
        FAILED(3);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }


    private byte[] receivedData;
    private byte[] postData;
    private String timestamp = "";
    private int responseCode;
    private Status status = Status.IDLE;
    private final Handler handler;

    /**
     * An empty sha1 skips hash checking, and an empty fileName keeps a GET response in memory
     * instead of writing a file.
     */
    public NativeHTTPConnection(Handler handler, String sha1, String fileName) {
        this.handler = handler;
        this.expectedSha1 = sha1;
        this.targetFileName = fileName;
    }

    public NativeHTTPConnection() {
        // new Handler() binds to the Looper of the constructing thread, so this constructor must
        // run on a thread that has one, such as the main thread; the completion message is handled
        // there.
        this(new Handler(), "", "");
    }

    public void prepareGet(String url, String timestamp) {
        this.method = Method.GET;
        this.url = url;
        // Clearing postData keeps a body from an earlier preparePost from lingering when the
        // object is reused for a GET.
        postData = null;
        this.timestamp = timestamp;
    }

    public void preparePost(String url, byte[] postData, String timestamp) {
        this.method = Method.POST;
        this.url = url;
        this.postData = postData;
        this.timestamp = timestamp;
    }


    /**
     * Returns null when SHA-1 is unavailable, after reporting the exception; doGet then treats an
     * expected hash as unverifiable and rejects the download.
     */
    private MessageDigest createDigest() {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1"); //NOPMD - suppressed WeakHashingAlgorithm
        } catch (NoSuchAlgorithmException nsae) {
            GameApp.debuggerException(nsae);
        }
        return digest;
    }

    private byte[] createSha1(File file) throws Exception { //NOPMD - suppressed MethodArgumentCouldBeFinal
        MessageDigest digest = createDigest();
        if (digest == null) {
            return null;
        }
        FileInputStream fis = new FileInputStream(file);
        byte[] byteArray = new byte[8192];
        int bytesCount;
        while ((bytesCount = fis.read(byteArray)) > 0) {
            digest.update(byteArray, 0, bytesCount);
        } //Read file data and update in message digest
        fis.close();

        return digest.digest();
    }


    private boolean doPost() throws IOException{
        Log.i(TAG, "NativeHTTPConnection.doPost:");
        Log.i(TAG, url);
        HttpURLConnection conn = createConnectionForPost(url);
        try {
            conn.setRequestProperty("X-timestamp", timestamp);
            // Declaring the exact length before opening the output stream sends the body with a
            // Content-Length header; postData must be non-null, as preparePost sets it.
            conn.setFixedLengthStreamingMode(postData.length);

            BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(postData);
            out.close();

            // The body is written and closed before the response is read. For error statuses
            // getInputStream throws IOException, which run turns into FAILED.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            receivedData = readBytes(in);
            in.close();
            responseCode = conn.getResponseCode();
            Log.i(TAG, "NativeHTTPConnection.doPost done");

        } finally {
            conn.disconnect();
            Log.i(TAG, "NativeHTTPConnection.doPost disconnected");
        }
        // Reaching here means the exchange finished without an exception; the stored response code
        // does not affect the result.
        return true;
    }

    private static HttpURLConnection createHttpUrlConnection(String url) throws IOException {
        Log.i(TAG, "NativeHTTPConnection.createHttpUrlConnection:");
        Log.i(TAG, url);

        URL urlx = new URL(url); //NOPMD - suppressed AvoidInstantiatingObjectsInLoops - False positive
        HttpURLConnection conn = (HttpURLConnection) urlx.openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        // Connection: close asks the server to end the connection after this response instead of
        // keeping it open for reuse.
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Connection", "close");

        return conn;
    }

    public static HttpURLConnection createConnectionForPost(String url) throws IOException{
        Log.i(TAG, "NativeHTTPConnection.createConnectionForPost");

        HttpURLConnection conn = createHttpUrlConnection(url);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        // The caller's bytes are sent under a form-encoded content type exactly as given.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        return conn;
    }

    /**
     * Fallback for renameTo, which can fail, for example across file systems. It copies in 1 KB
     * chunks and on any exception deletes the partial destination and returns false.
     */
    private boolean copyFile(File src, File dst) {
        Log.i(TAG, "NativeHTTPConnection.copyFile Trying renaming by copying");

        // Both streams are closed on every path, also when a read or write fails.
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0){
                fos.write(buffer, 0, length);
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "NativeHTTPConnection.copyFile", e);
            dst.delete();
            return false;
        }
    }

    private boolean doGet() throws IOException {
        boolean succeeded = true;
        Log.i(TAG, "NativeHTTPConnection.doGet:");
        Log.i(TAG, url);

        HttpURLConnection conn = createHttpUrlConnection(url);
        try {
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            InputStream in = new BufferedInputStream(conn.getInputStream());
            // getInputStream has already sent the request and throws for status codes of 400 and
            // above, so in those cases doGet ends with IOException before this line.
            responseCode = conn.getResponseCode();
            if (targetFileName.isEmpty()) {
                receivedData = readBytes(in);
                succeeded = true;
                Log.i(TAG, "NativeHTTPConnection.doGet OK");
            } else {
                MessageDigest digest = null;
                // A digest is created only when a hash is expected, so unverified downloads skip
                // hashing.
                if (!expectedSha1.isEmpty()) {
                    digest = createDigest();
                }

                // Downloading to a temp file first means a partial or rejected download never
                // replaces the target.
                File tmpFile = File.createTempFile("download", ".tmp", GameApp.getInstance().getCacheDir());
                //write stream to file
                FileOutputStream fout = null;
                try { //NOPMD - suppressed AvoidInstantiatingObjectsInLoops - False positive - shouldn't be in loop anyway
                    fout = new FileOutputStream(tmpFile); //NOPMD - suppressed CloseResource - Not closed on purpose, exception handled below
                    byte[] buf = new byte[1024];
                    for (; ; ) {
                        int bytesRead = in.read(buf, 0, buf.length);
                        if (bytesRead == -1) {
                            break;
                        }
                        fout.write(buf, 0, bytesRead);
                        if (digest != null) {
                            // Hashing the same chunks as they are written avoids reading the file
                            // back to verify it.
                            digest.update(buf, 0, bytesRead);
                        }
                    }

                    Log.i(TAG, "NativeHTTPConnection.doGet temp file written OK");
                } catch (IOException e) {
                    // A failed read or write leaves no temp file behind either.
                    tmpFile.delete();
                    throw e;
                } finally {
                    if (fout != null) {
                        // Closing in finally runs both after a complete copy and after the rethrow
                        // above.
                        fout.close();
                    }
                }

                // useTemp says whether the temp file may become the target, and deleteTemp whether
                // it still needs removing. With no expected hash both stay true and the file is
                // moved unchecked.
                boolean useTemp = true;
                boolean deleteTemp = true;
                if (!expectedSha1.isEmpty()) {
                    Log.i(TAG, "NativeHTTPConnection.doGet compare SHA1");

                    try {
                        useTemp = false;
                        byte[] messageDigest = digest == null ? null : digest.digest();
                        if (messageDigest == null) {
                            Log.e(TAG, "NativeHTTPConnection.doGet error creating SHA1");
                        } else {
                            StringBuilder hexString = new StringBuilder(2 * messageDigest.length); //NOPMD - suppressed AvoidInstantiatingObjectsInLoops - False positive - shouldn't be in loop anyway
                            for (byte messageByte: messageDigest) {
                                // Each byte is masked to 0..255 and printed as two lowercase hex
                                // digits, so -1 becomes ff and 10 becomes 0a; a 20-byte SHA-1
                                // gives 40 characters.
                                hexString.append(String.format("%02x", messageByte & 0xff));
                            }

                            // equalsIgnoreCase lets expectedSha1 be given in upper or lower case
                            // hex.
                            if (!hexString.toString().equalsIgnoreCase(expectedSha1)) {
                                Log.e(TAG, "NativeHTTPConnection.doGet sha1 hashes of file don't match:");
                                Log.e(TAG, targetFileName);
                            } else {
                                Log.i(TAG, "NativeHTTPConnection.doGet SHA1 match");
                                useTemp = true;
                            }

                        }
                    } catch (Exception e) {
                        Log.e(TAG, "NativeHTTPConnection.doGet Problem getting file hash", e);
                        GameApp.debuggerException(e);
                        useTemp = false;
                    }

                }
                if (useTemp) {
                    File targetFile = new File(targetFileName); //NOPMD - suppressed AvoidInstantiatingObjectsInLoops - False positive - shouldn't be in loop anyway

                    // renameTo moves the file in one step when it works, and only then is there no
                    // temp file left to delete.
                    succeeded = tmpFile.renameTo(targetFile);
                    if (!succeeded) {
                        Log.e(TAG, "NativeHTTPConnection.doGet Couldn't rename temp file");
                        succeeded = copyFile(tmpFile, targetFile);
                        if (!succeeded) {
                            Log.e(TAG, "NativeHTTPConnection.doGet Couldn't 'rename' the file by copying it either");
                        } else {
                            Log.i(TAG, "NativeHTTPConnection.doGet Could copy the file :)");
                        }
                    } else {
                        Log.i(TAG, "NativeHTTPConnection.doGet temp file renamed");
                        deleteTemp = false;
                    }
                } else {
                    // hash not verified: the download is rejected
                    succeeded = false;
                }

                // The temp file is deleted after a copy, after a failed copy and after a rejected
                // hash; only a successful rename skips this.
                if (deleteTemp) {
                    if (!tmpFile.delete()) {
                        Log.w(TAG, "NativeHTTPConnection.doGet Was unable to delete temp file");
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        return succeeded;
    }

    @Override
    public void run() {
        // The final status is set before the message is sent, so a handler reading getStatus sees
        // OK or FAILED.
        status = Status.ACTIVE;
        if (method ==  Method.GET) {
            boolean ok = false;
            try {
                ok = doGet();
            } catch (IOException e) {
                // An IOException from a GET is reported to GameApp.debuggerException and leaves ok
                // false, giving FAILED.
                GameApp.debuggerException(e);
            }

            if (ok) {
                status = Status.OK;
                Log.i(TAG, "NativeHTTPConnection.run get/download OK");
            } else {
                status = Status.FAILED;
                Log.w(TAG, "NativeHTTPConnection.run get/download FAIL");
            }
        } else if (method == Method.POST) {

            boolean ok = false;
            try {
                ok = doPost();
            } catch (IOException e){
                Log.w(TAG, "NativeHTTPConnection.run POST IOException", e);
            }

            if (ok) {
                status = Status.OK;
                Log.i(TAG, "NativeHTTPConnection.run POST OK");
            } else {
                status = Status.FAILED;
                Log.w(TAG, "NativeHTTPConnection.run POST FAIL");
            }
        } else {
            status = Status.FAILED;
        }
        // The message carries this object, so the handler reads status, response code and data
        // through the getters.
        Message msg = new Message();
        msg.obj = this;
        handler.sendMessage(msg);
    }


    private byte[] readBytes(InputStream in) throws IOException {
        byte[] bytes;

        // already a ByteArrayInputStream
        if (in instanceof ByteArrayInputStream) {
            Log.i(TAG, "NativeHTTPConnection.readBytes ByteArrayInputStream");
            // available() on a ByteArrayInputStream is the exact count of remaining bytes, so one
            // read fills the array.
            int size = in.available();
            bytes = new byte[size];
            in.read(bytes, 0, size);
            Log.i(TAG, "NativeHTTPConnection.readBytes ByteArrayInputStream done");
        } else {
            Log.i(TAG, "NativeHTTPConnection.readBytes other");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Other streams are read with at most 1024 bytes per read until read returns -1. A
            // 2500-byte body read in full chunks takes reads of 1024, 1024 and 452.
            for (; ; ) {
                int bytesRead = in.read(buf, 0, buf.length);
                if (bytesRead == -1) {
                    break;
                }
                bos.write(buf, 0, bytesRead);
            }
            Log.i(TAG, "NativeHTTPConnection.readBytes other done");
            bytes = bos.toByteArray();
        }
        return bytes;
    }



    public String getExpectedSha1() {
        return expectedSha1;
    }

    public Method getMethod() {
        return method;
    }

    public byte[] getReceivedData() {
        return receivedData;
    }


    public int getResponseCode() {
        return responseCode;
    }

    public Status getStatus() {
        return status;
    }
}
