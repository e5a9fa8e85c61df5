/*
 * Sends a file upload: post resolves the URL and collects the merged parameters on the caller's
 * thread, then queues upload on one shared daemon thread, whose Response goes through
 * Request.deliver to the main thread. upload writes each parameter as a text part, then the file
 * part, then the closing boundary, reads the JSON envelope and turns any exception into a failure
 * Response. Uploads run one at a time in the order post was called, because the executor has a
 * single thread.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.account.internal.JoypleAccountLogger;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Uploads one file as multipart/form-data (part "file"), with the same client, device and session
 * fields as an API request sent as form parts. The common HTTP layer sends only form and JSON
 * bodies, so this request writes to HttpURLConnection itself, on its own background thread.
 */
public class JoypleMultipartRequest extends Request {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleMultipartRequest.class);

    private static final String FILE_PART_NAME = "file";
    private static final String LINE_END = "\r\n";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * One thread means a second upload waits for the first to finish; daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService UPLOAD_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "JoypleUpload");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String filePath;

    public JoypleMultipartRequest(String url, String filePath) {
        super(url);
        this.filePath = filePath;
    }

    public void post(final JoypleAppResponse response) {
        // Resolved and collected here, before queueing, so the server URL and tokens in force when
        // post is called are used even if they change before the upload starts.
        final String resolvedUrl = JoypleApp.getUrl(url);
        final Map<String, Object> fields = collectParameters();
        JoypleAccountLogger.d(TAG + "POST %s (file %s)", resolvedUrl, filePath);

        UPLOAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                deliver(response, upload(resolvedUrl, fields));
            }
        });
    }

    private Response upload(String resolvedUrl, Map<String, Object> fields) {
        HttpURLConnection connection = null;
        // Stays 0 when the failure happens before a status is read, the value Response uses for
        // "no status".
        int responseCode = 0;
        try {
            File file = new File(filePath);
            // A random UUID with its dashes removed gives a 32-character hex marker that the
            // file's bytes are unlikely to contain.
            String boundary = "----JoypleBoundary" + UUID.randomUUID().toString().replace("-", "");

            connection = (HttpURLConnection) new URL(resolvedUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunk length 0 selects the default chunk size; chunked mode sends the body without a
            // known length, so the file is streamed instead of being buffered in memory first.
            connection.setChunkedStreamingMode(0);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            try {
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    Object value = field.getValue();
                    // Each field becomes one part: boundary line, header naming the field by its
                    // key, blank line, then the value as text; null and JSONObject.NULL are sent
                    // as an empty value.
                    out.write(("--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                            + (value == null || value == JSONObject.NULL ? "" : String.valueOf(value)) + LINE_END)
                            .getBytes(StandardCharsets.UTF_8));
                }

                // Guessed from the file name's extension; an unknown extension falls back to
                // application/octet-stream.
                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                        + "Content-Type: " + (mimeType != null ? mimeType : "application/octet-stream") + LINE_END + LINE_END)
                        .getBytes(StandardCharsets.UTF_8));
                // A missing or unreadable file throws here after the text fields were written; the
                // outer catch turns it into a failure Response.
                InputStream fileIn = new FileInputStream(file);
                try {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = fileIn.read(chunk)) != -1) {
                        out.write(chunk, 0, read);
                    }
                } finally {
                    fileIn.close();
                }
                // The CRLF ends the file's content before the last boundary, whose trailing "--"
                // marks the end of the body.
                out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
            } finally {
                // Closing the stream completes the chunked body; the status is read only after
                // this.
                out.close();
            }

            responseCode = connection.getResponseCode();
            // For a status of 400 or more the body is on the error stream, since getInputStream
            // throws for such statuses; getErrorStream may return null when there is no body.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return Response.fromFailure(responseCode, "HTTP " + responseCode + " without body");
            }
            String reply = JSONRequestRunner.readAll(in);
            JoypleAccountLogger.d(TAG + "HTTP %d : %s", responseCode, reply);
            // An HTTP error with a JSON envelope is still read as the server's error, and the real
            // status is kept; a reply that is not JSON throws here and becomes a failure.
            return Response.fromEnvelope(responseCode, new JSONObject(reply));
        } catch (Exception e) {
            JoypleAccountLogger.e(e, TAG + "upload failed");
            // String.valueOf(e) gives the exception's class name and message as the failure text.
            return Response.fromFailure(responseCode, String.valueOf(e));
        } finally {
            if (connection != null) {
                // Runs on every path, the early return without a body included.
                connection.disconnect();
            }
        }
    }
}
