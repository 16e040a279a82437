/*
 * Runs a JDK HTTP or HTTPS server on a loopback port and gives every request one canned answer.
 * Each handler thread records a Call, then reads the status, body and gateAt fields, which a test
 * may set at any time. Static helpers read streams, hash bytes and poll a condition.
 */
package testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A local HTTP server of the tests' own: answers every request with {@link #status} and
 * {@link #body}, serves "Range: bytes=N-" as 206, and keeps each request. With {@link #gateAt} set,
 * an answer stops after that many bytes until {@link #gate} opens. An HTTPS one shows localhost.p12's
 * certificate, which the build has the tests' JVM trust.
 */
public class TestServer implements Closeable {
    /**
     * range and contentType are null when the header is absent, as getFirst gives null then.
     */
    public static class Call {
        public final String method;
        public final String uri;
        public final String range;
        public final String contentType;
        public final String body;

        Call(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            range = ex.getRequestHeaders().getFirst("Range");
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            // ISO-8859-1 maps each byte to one char, so a binary upload survives intact and
            // body.length() equals its byte count.
            this.body = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<Call>();
    /**
     * One-shot: once counted down it stays open, so every later gated answer passes straight
     * through.
     */
    public final CountDownLatch gate = new CountDownLatch(1);
    public volatile int status = 200;
    public volatile byte[] body = new byte[0];
    public volatile int gateAt = -1;
    private final HttpServer server;

    public TestServer() throws Exception {
        this(false);
    }

    public TestServer(boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (https) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(TestServer.class.getResourceAsStream("localhost.p12"), "testing".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, "testing".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        // A cached pool gives each request its own thread, so an answer waiting on the gate holds
        // up no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void body(String text) {
        body = text.getBytes();
    }

    private void handle(HttpExchange ex) throws IOException {
        Call call = new Call(ex, readAll(ex.getRequestBody()));
        calls.add(call);
        // Read once into locals so an answer keeps the status and body it started with, even if a
        // test changes them meanwhile.
        byte[] out = body;
        int code = status;
        int from = 0;
        if (call.range != null && code == 200) {
            // Keeps only the start offset: "bytes=400-599" gives 400, and any end bound is
            // dropped, so the rest of the body is always sent.
            from = Integer.parseInt(call.range.replaceAll("bytes=(\\d+)-.*", "$1"));
            code = 206;
        }
        try {
            // Length -1 tells HttpServer there is no body. Example: a 1000-byte body with Range
            // "bytes=400-" goes out as 206 with length 600.
            ex.sendResponseHeaders(code, out.length == from ? -1 : out.length - from);
            OutputStream os = ex.getResponseBody();
            // With gateAt 700 in that example, bytes 400 to 699 are written and flushed, the
            // thread waits for the gate, then bytes 700 to 999 follow.
            if (gateAt > from) {
                os.write(out, from, gateAt - from);
                os.flush();
                gate.await();
                from = gateAt;
            }
            os.write(out, from, out.length - from);
        } catch (Exception e) {
            // the client went away
        }
        ex.close();
    }

    @Override
    public void close() {
        // Opens the gate first so a handler parked in await can finish before the server stops.
        gate.countDown();
        server.stop(0);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Gives 32 lowercase hex digits; %02x prints a negative byte such as -1 as ff, and 10 as 0a.
     */
    public static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Waits up to 10 s for the condition; false if it never held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 200 checks 50 ms apart; the condition is tested before each sleep, so one that already
        // holds returns at once.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
