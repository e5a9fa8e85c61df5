/*
 * Runs a real HttpServer on a free loopback port with three contexts. /echo wraps the request's
 * method, raw query, content type and body in a status 1 envelope; /fail returns a status 0
 * envelope with an error object; /html returns text that is not JSON. Requests are built with
 * AbstractRequest.Builder and run by JSONRequestRunner in one of two ways. call() goes through a
 * JoypleServerResponseHandler, and await drains the main looper until the callback arrives; get()
 * blocks and returns the raw envelope. decode undoes URL encoding so the sent parameters can be
 * compared with the ones added.
 */
package com.galvano.platform.common.internal.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The HTTP layer against a real server on loopback: what goes on the wire, how the reply
 * envelope is turned into a JoypleResult, and on which thread the callback arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONRequestRunnerTest {
    /**
     * Holds a space, &, =, /, a non-ASCII letter, + and %, which all need percent-encoding in a
     * query or form body. A round trip through decode must return exactly this string.
     */
    private static final String VALUE = "a b&c=d/é+%";

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request inside a success envelope.
        server.createContext("/echo", exchange -> {
            JSONObject result = new JSONObject();
            try {
                result.put("method", exchange.getRequestMethod());
                // String.valueOf turns a missing query into the text "null", which the POST test
                // asserts.
                result.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
                result.put("contentType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
                result.put("body", read(exchange.getRequestBody()));
                reply(exchange, 200, new JSONObject().put("status", 1).put("result", result).toString());
            } catch (Exception e) {
                // If building the echo fails, the client gets a 500 with a non-JSON body, which
                // shows up as a failed request rather than a wrong echo.
                reply(exchange, 500, "echo failed");
            }
        });
        // The runner is expected to surface errorCode as the result's code and errorType as its
        // message.
        server.createContext("/fail", exchange -> reply(exchange, 200,
                "{\"status\":0,\"error\":{\"errorCode\":-700,\"errorType\":\"NO_MAINTENANCE\"}}"));
        server.createContext("/html", exchange -> reply(exchange, 200, "<html>not json</html>"));
        server.start();
        // Built after start from the actually bound port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getSendsEncodedQueryAndDeliversInnerResultOnMainThread() throws Exception {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(base + "/echo")
                .method(HttpMethod.GET)
                .addParameters("gcode", 7)
                .addParameters("name", VALUE);
        JSONRequestRunner runner = new JSONRequestRunner(builder);
        // Read when the request runs, not when the runner is made.
        builder.addParameters("flag", true).addParameters("price", 1.99);

        final AtomicReference<Thread> thread = new AtomicReference<>();
        JoypleResult<JSONObject> result = await(runner, thread);

        // The callback arrives on the main looper's thread, and only because await keeps idling
        // that looper.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        assertTrue(result.isSuccess());
        JSONObject echo = result.getContent();
        // call() delivers the envelope's inner result, so the echo object has no status field.
        assertFalse("content is the inner result, not the envelope", echo.has("status"));
        assertEquals("GET", echo.getString("method"));
        // GET puts everything in the query and sends an empty body.
        assertEquals("", echo.getString("body"));
        Map<String, String> query = decode(echo.getString("query"));
        assertEquals(4, query.size());
        assertEquals("7", query.get("gcode"));
        assertEquals(VALUE, query.get("name"));
        assertEquals("true", query.get("flag"));
        // The double 1.99 is sent as the text "1.99".
        assertEquals("1.99", query.get("price"));
    }

    @Test
    public void postSendsFormByDefaultAndJsonWhenAsked() throws Exception {
        AbstractRequest.Builder form = new AbstractRequest.Builder(base + "/echo")
                .method(HttpMethod.POST)
                .addParameters("c", "secret")
                .addParameters("name", VALUE);
        JSONObject echo = await(new JSONRequestRunner(form), null).getContent();
        assertEquals("POST", echo.getString("method"));
        // A form POST sends no query at all, so the echoed value is "null".
        assertEquals("null", echo.getString("query"));
        assertTrue(echo.getString("contentType").startsWith("application/x-www-form-urlencoded"));
        Map<String, String> body = decode(echo.getString("body"));
        assertEquals(2, body.size());
        assertEquals("secret", body.get("c"));
        assertEquals(VALUE, body.get("name"));

        // With a JSONObject as params and the JSON content type, the body is the JSON text itself,
        // nested objects included.
        JSONObject params = new JSONObject().put("sdk", "2.16.5").put("data", new JSONObject().put("error_code", -4));
        AbstractRequest.Builder json = new AbstractRequest.Builder(base + "/echo")
                .method(HttpMethod.POST)
                .params(params)
                .contentType(HttpContentType.JSON);
        echo = await(new JSONRequestRunner(json), null).getContent();
        assertTrue(echo.getString("contentType").startsWith("application/json"));
        JSONObject sent = new JSONObject(echo.getString("body"));
        assertEquals("2.16.5", sent.getString("sdk"));
        assertEquals(-4, sent.getJSONObject("data").getInt("error_code"));
    }

    @Test
    public void serverErrorPassesThroughAndTransportFailuresGiveMinus500() throws Exception {
        // A status 0 envelope keeps its errorCode -700 and gives errorType as the message.
        JoypleResult<JSONObject> result = await(new JSONRequestRunner(new AbstractRequest.Builder(base + "/fail")), null);
        assertFalse(result.isSuccess());
        assertEquals(-700, result.getErrorCode());
        assertEquals("NO_MAINTENANCE", result.getErrorMessage());

        // A 200 reply whose body cannot be parsed as JSON counts as a transport failure, -500,
        // just like a refused connection.
        result = await(new JSONRequestRunner(new AbstractRequest.Builder(base + "/html")), null);
        assertFalse(result.isSuccess());
        assertEquals(-500, result.getErrorCode());

        result = await(new JSONRequestRunner(new AbstractRequest.Builder(closedUrl())), null);
        assertFalse(result.isSuccess());
        assertEquals(-500, result.getErrorCode());
    }

    @Test
    public void getBlocksAndReturnsEnvelopeOrNull() throws Exception {
        // get() returns the whole envelope, not the inner result. The body "k=v" shows that a POST
        // is form encoded by default.
        JSONObject envelope = new JSONRequestRunner(new AbstractRequest.Builder(base + "/echo")
                .method(HttpMethod.POST)
                .addParameters("k", "v")).get();
        assertNotNull(envelope);
        assertEquals(1, envelope.getInt("status"));
        assertEquals("k=v", envelope.getJSONObject("result").getString("body"));

        // get() returns a status 0 envelope as it is; only a failed transport gives null.
        envelope = new JSONRequestRunner(new AbstractRequest.Builder(base + "/fail")).get();
        assertEquals(0, envelope.getInt("status"));
        assertEquals(-700, envelope.getJSONObject("error").getInt("errorCode"));

        assertNull(new JSONRequestRunner(new AbstractRequest.Builder(closedUrl())).get());
    }

    /**
     * Calls the runner and idles the paused main looper until the callback has come.
     */
    private static JoypleResult<JSONObject> await(JSONRequestRunner runner, final AtomicReference<Thread> thread)
            throws InterruptedException {
        final AtomicReference<JoypleResult<JSONObject>> result = new AtomicReference<>();
        runner.call(new JoypleServerResponseHandler("[test] ", new JoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> r) {
                if (thread != null) {
                    thread.set(Thread.currentThread());
                }
                result.set(r);
            }
        }));
        // Under Robolectric, callbacks posted to the main looper run only when it is idled. So the
        // loop idles it every 10 ms and fails after 10 s without a result.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            assertTrue("no callback within 10 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /**
     * Binds port 0 and closes the socket at once, leaving a port with nothing listening, so a
     * request to it fails to connect.
     */
    private static String closedUrl() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return "http://127.0.0.1:" + port + "/gone";
    }

    private static Map<String, String> decode(String encoded) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : encoded.split("&")) {
            // The limit of 2 keeps any later = inside the value. Every pair needs an =, so an
            // empty input, which splits to one empty pair, makes kv[1] throw.
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream (-1), so the whole body is taken before it is decoded as
        // UTF-8.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Passing the exact byte length sends a fixed-length body; closing the response stream
        // ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
