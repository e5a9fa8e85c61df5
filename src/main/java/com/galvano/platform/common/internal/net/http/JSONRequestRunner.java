/*
 * Turns a Builder into one HTTP exchange. execute() reads the builder, puts the parameters in the
 * query (GET), a JSON body or a form body (POST), sends, and parses the whole reply as a
 * JSONObject. call() runs execute() on a shared daemon pool and hands the result or any exception
 * to the handler; get() uses the same pool and blocks for the result. Nothing is kept between
 * requests except the pool.
 */
package com.galvano.platform.common.internal.net.http;

import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a request over HttpURLConnection and parses the reply as one JSON object (the server's
 * envelope). Making a runner sends nothing; call() sends in the background, get() waits.
 * The network work always runs on this class's own executor, never on JoypleThreadManager's pool,
 * whose threads may be parked waiting for these answers.
 */
public class JSONRequestRunner extends AbstractRequest {
    private static final String TAG = JoypleUtil.GetClassTagName(JSONRequestRunner.class);

    /**
     * In milliseconds: 15 s to connect, 30 s between reads. Hitting either makes execute() throw,
     * which call() reports as a failure and get() as null.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * A cached pool starts a new thread when none is idle, so a blocking get() never waits behind
     * other requests for a slot; the threads are daemons named JoypleNetwork-1, -2 and so on.
     */
    private static final ExecutorService NETWORK_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "JoypleNetwork-" + mCount.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    public JSONRequestRunner(Builder builder) {
        super(builder);
    }

    /**
     * Sends the request in the background and hands the reply, or the failure, to the handler,
     * which delivers its callback on the main thread.
     */
    public void call(final JoypleServerResponseHandler handler) {
        NETWORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject envelope;
                try {
                    // Only execute() is inside the try, so an exception thrown by onResponse never
                    // becomes a second, onFailure callback; the return keeps the handler to one
                    // callback.
                    envelope = execute();
                } catch (Exception e) {
                    handler.onFailure(e);
                    return;
                }
                handler.onResponse(envelope);
            }
        });
    }

    /**
     * Blocks until the reply arrives. Returns the parsed envelope, or null on any failure.
     * Must not be called on the main thread.
     */
    public JSONObject get() {
        try {
            // Future.get waits for the pool thread; execution, interruption and cancellation
            // exceptions all end in the catch below.
            return NETWORK_EXECUTOR.submit(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    return execute();
                }
            }).get();
        } catch (Exception e) {
            JoypleLogger.d(TAG + "get failed : %s", e.toString());
            return null;
        }
    }

    private JSONObject execute() throws IOException, JSONException {
        // The builder is read here, so parameters added after the runner was made are sent too.
        final HttpMethod method = mBuilder.mMethod;
        // A JSON body exists only for POST; a GET ignores mContentType.
        final boolean isJsonBody = method == HttpMethod.POST && mBuilder.mContentType == HttpContentType.JSON;

        String url = mBuilder.mUrl;
        byte[] body = null;
        if (method == HttpMethod.GET) {
            String query = CodecUtils.encodeURLParameters(toMap(mBuilder.mParams));
            if (query.length() > 0) {
                // Example: with the encoded query b=2, ".../p" becomes ".../p?b=2" and ".../p?a=1"
                // becomes ".../p?a=1&b=2"; an empty query leaves the URL unchanged.
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
        } else if (isJsonBody) {
            // The body is the parameter object's own text, so a JSON null is sent as null here,
            // unlike on the form path.
            body = mBuilder.mParams.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            body = CodecUtils.encodeURLParameters(toMap(mBuilder.mParams)).getBytes(StandardCharsets.UTF_8);
        }

        JoypleLogger.d(TAG + "%s %s", method.name(), url);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");

            if (body != null) {
                // body is non-null only for POST, so this picks between the two POST encodings.
                HttpContentType contentType = isJsonBody ? HttpContentType.JSON : HttpContentType.FORM;
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType.getMimeType() + "; charset=UTF-8");
                // The length is the UTF-8 byte count, not the character count; "é", for example,
                // adds 2. A fixed length sends a Content-Length header instead of a chunked body.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            // getResponseCode sends the request and reads the status; from 400 up the body is on
            // the error stream, because getInputStream would throw.
            int responseCode = connection.getResponseCode();
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + responseCode + " without body");
            }
            String reply = readAll(in);
            JoypleLogger.d(TAG + "HTTP %d : %s", responseCode, reply);

            // An error status still counts when its body is the server's envelope.
            return new JSONObject(reply);
        } finally {
            // Runs on every path, including the ones that throw, so each request's connection is
            // released.
            connection.disconnect();
        }
    }

    /**
     * Form and query values are the parameters' text; JSON null becomes an empty value.
     */
    private static Map<String, Object> toMap(JSONObject params) {
        // Keeps the order in which params.keys() yields the keys.
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * All bytes are collected before decoding, so a UTF-8 character split across two 4096-byte
     * reads is still decoded whole; the stream is closed even when a read fails.
     */
    public static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
