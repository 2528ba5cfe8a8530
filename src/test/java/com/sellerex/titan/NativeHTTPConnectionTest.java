/*
 * Tests NativeHTTPConnection against a local JDK HttpServer. Each request is prepared, run
 * synchronously on the test thread, and its completion message is then delivered on the main
 * looper to a Handler that collects the connection it carries. The server records the method, the
 * X-timestamp header and the body of every request, and answers with BODY: status 404 for /missing
 * and 200 for any other path. The tests cover in-memory GET and POST, downloads to a file checked
 * against a SHA-1, and failure cases.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellerex.squad.Start;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeHTTPConnectionTest {
    private static final byte[] BODY = "hello engine".getBytes(StandardCharsets.UTF_8);
    /** SHA-1 of BODY. */
    private static final String BODY_SHA1 = "17296108b623203e3ea76dc2342a0735f28a38f2";

    private HttpServer server;
    private String base;
    /**
     * Filled by the server's exchange handler, one "METHOD timestamp body" string per request.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * The connections delivered as msg.obj, in the order the handler received them.
     */
    private final List<NativeHTTPConnection> finished = new ArrayList<>();
    private Handler handler;

    @Before
    public void start() throws Exception {
        Start.launch();
        // Port 0 lets the system pick a free port, which is read back on the line building base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The GET below is recorded as "null": its timestamp argument is not sent as this
            // header, while the POST's timestamp is.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-timestamp")
                    + " " + new String(body, StandardCharsets.UTF_8));
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // The content length is BODY's length for both statuses, so a 404 reply still has a
            // body.
            exchange.sendResponseHeaders(missing ? 404 : 200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The handler is tied to the main looper, so messages are only handled when the test idles
        // that looper.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                finished.add((NativeHTTPConnection) msg.obj);
            }
        };
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the request as the engine's worker would and returns what reached the handler. */
    private NativeHTTPConnection run(NativeHTTPConnection connection) {
        // Called directly, so the request runs to completion on the test thread before the looper
        // is idled.
        connection.run();
        // Idling delivers the posted completion message. The assertion then requires the most
        // recently delivered object to be this same connection.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(connection, finished.get(finished.size() - 1));
        return connection;
    }

    @Test
    public void getIntoMemoryAndPostReachTheHandler() {
        // Empty hash and path arguments keep the response in memory, where getReceivedData returns
        // it.
        NativeHTTPConnection get = new NativeHTTPConnection(handler, "", "");
        get.prepareGet(base + "/data", "11");
        run(get);
        assertEquals(NativeHTTPConnection.Status.OK, get.getStatus());
        assertEquals(200, get.getResponseCode());
        assertArrayEquals(BODY, get.getReceivedData());

        NativeHTTPConnection post = new NativeHTTPConnection(handler, "", "");
        post.preparePost(base + "/post", "a=1&b=2".getBytes(StandardCharsets.UTF_8), "12");
        run(post);
        assertEquals(NativeHTTPConnection.Status.OK, post.getStatus());
        assertArrayEquals(BODY, post.getReceivedData());
        assertEquals("[GET null , POST 12 a=1&b=2]", requests.toString());
    }

    @Test
    public void downloadIsKeptOnlyWhenItsSha1Matches() throws Exception {
        File dir = Files.createTempDirectory("downloads").toFile();
        File good = new File(dir, "good.bin");
        File bad = new File(dir, "bad.bin");

        // The expected hash is upper-cased, so passing here shows the comparison ignores case.
        NativeHTTPConnection matching = new NativeHTTPConnection(handler, BODY_SHA1.toUpperCase(), good.getPath());
        matching.prepareGet(base + "/file", "");
        assertEquals(NativeHTTPConnection.Status.OK, run(matching).getStatus());
        assertArrayEquals(BODY, Files.readAllBytes(good.toPath()));

        // Changing the first hex digit guarantees a mismatch. The download is then FAILED, and
        // nothing is left at the target path.
        NativeHTTPConnection wrong = new NativeHTTPConnection(handler, "0" + BODY_SHA1.substring(1), bad.getPath());
        wrong.prepareGet(base + "/file", "");
        assertEquals(NativeHTTPConnection.Status.FAILED, run(wrong).getStatus());
        assertFalse(bad.exists());
        // No file ending in .tmp is left in the app's cache directory after the failed download.
        assertEquals(0, GameApp.getInstance().getCacheDir().list((d, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void errorStatusesAndUnpreparedRequestsFail() {
        // A connection that was never prepared still posts its completion message, with status
        // FAILED.
        assertEquals(NativeHTTPConnection.Status.FAILED, run(new NativeHTTPConnection(handler, "", "")).getStatus());
        NativeHTTPConnection get = new NativeHTTPConnection(handler, "", "");
        get.prepareGet(base + "/missing", "");
        assertEquals(NativeHTTPConnection.Status.FAILED, run(get).getStatus());
        NativeHTTPConnection post = new NativeHTTPConnection(handler, "", "");
        // An empty POST body is accepted here; the failure comes from the 404 status.
        post.preparePost(base + "/missing", new byte[0], "");
        assertEquals(NativeHTTPConnection.Status.FAILED, run(post).getStatus());
    }
}
