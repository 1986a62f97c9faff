/*
 * Runs HttpClientImpl against a local HTTP server started before each test and stopped after it:
 * /echo records the request and replies with a fixed text, /file serves 300000 seeded random
 * bytes, and /slow streams a megabyte in timed parts. Helpers collect callback reports in
 * thread-safe lists, and each test then checks those reports, the request the server saw, the
 * target file and the TaskRegistry state. Results are checked right after each call, so the tests
 * expect the client to report before it returns.
 */
package app.callbacks.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.callbacks.TaskRegistry;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClientImplTest {

    /**
     * One reportStatus call; record equality lets a whole report be compared in one assertEquals.
     */
    record Status(int code, String msg, int progress) {
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final HttpClientImpl client = new HttpClientImpl();
    /**
     * Filled from the fixed seed 7 in startServer, so each run serves the same content.
     */
    private final byte[] fileData = new byte[300000];
    /**
     * Copy-on-write lists because reports may arrive on a thread other than the test's, as in the
     * cancel test.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<Status> statuses = new CopyOnWriteArrayList<>();
    /**
     * Released by the first status report, so the cancel test can wait until the download has
     * started.
     */
    private final CountDownLatch loading = new CountDownLatch(1);
    /**
     * Released when writing the /slow response fails.
     */
    private final CountDownLatch dropped = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them.
     */
    private volatile String seenMethod;
    private volatile Headers seenHeaders;
    private volatile String seenBody;

    @Before
    public void startServer() throws IOException {
        new Random(7).nextBytes(fileData);
        // Port 0 lets the system choose a free port; the chosen one is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool so a slow response on one connection doesn't hold up another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            seenMethod = exchange.getRequestMethod();
            seenHeaders = exchange.getRequestHeaders();
            // Decoded as UTF-8 so the non-ASCII characters of the JSON body compare equal.
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, "已收到".getBytes(StandardCharsets.UTF_8), 1);
        });
        server.createContext("/file", exchange -> send(exchange, fileData, 1));
        server.createContext("/slow", exchange -> {
            try {
                // 1000000 bytes in 50 parts of 20000, with a 20 ms pause after each: about a
                // second, long enough to cancel midway.
                send(exchange, new byte[1000000], 50);
            } catch (IOException e) {
                // The write fails once the client has closed its end of the connection.
                dropped.countDown();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Sends data with its Content-Length, in equal parts with a short pause after each. */
    private static void send(HttpExchange exchange, byte[] data, int parts) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Parts must divide the length exactly: 1000000 / 50 = 20000 here, and the other
            // callers pass 1.
            int part = data.length / parts;
            for (int i = 0; i < parts; i++) {
                out.write(data, i * part, part);
                out.flush();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // On interrupt the loop stops and the stream is closed by try-with-resources.
                    return;
                }
            }
        }
    }

    private void post(String url, HashMap<String, String> headers) {
        // The JSON body holds non-ASCII text to check that it reaches the server intact.
        client.handleResult((code, msg) -> results.add(code + " " + msg), url, headers, "{\"name\":\"你好\"}");
    }

    private void download(String taskId, String url, File target) {
        client.handleFailure((code, msg, progress) -> {
            statuses.add(new Status(code, msg, progress));
            // Counted after the report is stored, so a waiting test sees it in statuses.
            loading.countDown();
        }, taskId, url, target.getPath());
    }

    @Test
    public void postSendsJsonAndReportsResponseBody() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");
        post(base + "/echo", headers);
        assertEquals(List.of("0 已收到"), results);
        assertEquals("POST", seenMethod);
        // The client sets Content-Type and User-Agent itself when the caller doesn't.
        assertEquals("application/json", seenHeaders.getFirst("Content-Type"));
        assertEquals("Android", seenHeaders.getFirst("User-Agent"));
        assertEquals("abc", seenHeaders.getFirst("X-Token"));
        assertEquals("{\"name\":\"你好\"}", seenBody);
    }

    @Test
    public void postReportsOneCodeForEachOutcome() throws IOException {
        // Null headers must be accepted.
        post(base + "/missing", null);
        post("not a url", null);
        int freePort;
        // Binding then closing a socket gives a port nothing listens on, so connecting to it
        // fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            freePort = socket.getLocalPort();
        }
        post("http://127.0.0.1:" + freePort + "/echo", null);
        // Each failure kind has its own code: the HTTP status 404, 1 for a bad URL, 2 for a failed
        // connection.
        assertEquals(List.of("404 请求服务出错", "1 网络地址出错", "2 连接网络出错"), results);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        // A caller's Content-Type replaces the default one.
        post(base + "/echo", headers);
        assertEquals("text/plain", seenHeaders.getFirst("Content-Type"));
    }

    @Test
    public void downloadWritesFileWithRisingProgress() throws IOException {
        File target = tmp.newFile();
        download("download", base + "/file", target);
        assertArrayEquals(fileData, Files.readAllBytes(target.toPath()));
        // The final report is Success at 100; each earlier one is Loading with progress strictly
        // rising and below 100.
        assertEquals(new Status(0, "Success", 100), statuses.get(statuses.size() - 1));
        int last = 0;
        for (Status status : statuses.subList(0, statuses.size() - 1)) {
            assertEquals(0, status.code());
            assertEquals("Loading", status.msg());
            assertTrue(status.progress() > last && status.progress() < 100);
            last = status.progress();
        }
        assertFalse(TaskRegistry.getInstance().isActive("download"));
    }

    @Test
    public void unregisterCancelsRunningDownload() throws Exception {
        File target = tmp.newFile();
        // The download runs on a worker thread because it blocks until done, leaving this thread
        // free to cancel it.
        Thread worker = new Thread(() -> download("cancel", base + "/slow", target));
        worker.start();
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        TaskRegistry.getInstance().unregister("cancel");
        worker.join(5000);

        Status last = statuses.get(statuses.size() - 1);
        // The Cancel report repeats the progress of the report before it.
        assertEquals(new Status(-1, "Cancel", statuses.get(statuses.size() - 2).progress()), last);
        assertTrue(statuses.stream().noneMatch(status -> status.msg().equals("Success")));
        // The partial file is deleted on cancel.
        assertFalse(target.exists());
        // The client closes its side, so the server can't send the rest.
        assertTrue(dropped.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void downloadOfMissingUrlReportsIoError() throws IOException {
        download("missing", base + "/missing", tmp.newFile());
        assertEquals(1, statuses.size());
        // A 404 on download gives one report with code 5 and no progress.
        assertEquals(5, statuses.get(0).code());
        assertEquals(0, statuses.get(0).progress());
        assertFalse(TaskRegistry.getInstance().isActive("missing"));
    }
}
