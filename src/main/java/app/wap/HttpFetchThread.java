/*
 * Downloads one URL on its own thread, can POST a byte body with one extra request header, and
 * keeps the response body only when the status is 200 and the body does not contain the marker
 * text. Callers set the header, call startFetch, then poll getStatus until it leaves 0: 1 means
 * getData holds the body, 2 means every attempt failed. abort raises the shared attempt counter to
 * the limit and closes the current connection, so the loop ends after the attempt in progress.
 */
package app.wap;

import app.compat.io.HttpLink;

import platform.Connector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpFetchThread
extends Thread {
    /**
     * 0 while running, 1 on success, 2 once attempts run out; run sets it only after its loop
     * ends.
     */
    private byte status = 0;
    private byte[] data = null;
    private byte[] postData = null;
    private String url = null;
    private byte retryToggle = 0;
    /**
     * Counts attempts made; run stops at 6, and abort sets 6 directly so no further attempt
     * starts.
     */
    public byte attempts;
    private String headerName;
    private String headerValue;
    /**
     * Searched for in each response body; null disables the check. The public constructor always
     * passes the default.
     */
    private String marker = "<wml>";
    private HttpLink connection = null;

    public HttpFetchThread(String url, byte[] postData, byte retryToggle) {
        this(url, postData, retryToggle, "<wml>");
    }

    private HttpFetchThread(String url, byte[] postData, byte retryToggle, String marker) {
        this.status = 0;
        this.url = url;
        this.retryToggle = retryToggle;
        this.postData = postData;
        this.marker = marker;
    }

    public final byte getStatus() {
        return this.status;
    }

    /**
     * Must be called before startFetch, because run reads the pair each time it opens a
     * connection; only one header is kept and a later call replaces it.
     */
    public final void setHeader(String name, String value) {
        this.headerName = name;
        this.headerValue = value;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void startFetch() {
        this.start();
    }

    public final void abort() {
        try {
            this.attempts = 6;
            // Closing the live link ends the attempt in progress through the catch block in run.
            // If run has not opened a connection yet, the exception raised here is only printed.
            this.connection.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        // A non-200 response, a thrown exception or a rejected body leaves data null and starts
        // another pass, up to six in all.
        while (this.attempts < 6 && this.data == null) {
            try {
                ++this.attempts;
                InputStream is = null;
                try {
                    StringBuffer responseBuffer = new StringBuffer();
                    this.connection = (HttpLink)Connector.open(this.url);
                    if (this.headerName != null) {
                        this.connection.setRequestProperty(this.headerName, this.headerValue);
                    }
                    if (this.postData != null) {
                        this.connection.setRequestMethod("POST");
                        this.connection.setRequestProperty("Content-Type", "application/octet-stream");
                        // Must equal the number of bytes written just below, which is the whole
                        // postData array.
                        this.connection.setRequestProperty("Content-Length", String.valueOf(this.postData.length));
                        OutputStream httpOutputStream = this.connection.openOutputStream();
                        httpOutputStream.write(this.postData);
                        httpOutputStream.close();
                    }
                    if (this.connection.getResponseCode() == 200) {
                        is = this.connection.openInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        int read;
                        // Reads one byte at a time until end of stream, so the whole body is
                        // buffered before the marker check.
                        while ((read = is.read()) != -1) {
                            buffer.write(read);
                        }
                        byte[] body = buffer.toByteArray();
                        buffer.close();
                        // a response that contains the marker is rejected, so the fetch is retried
                        boolean markerFound = false;
                        if (this.marker != null) {
                            int length = body.length;
                            // For each start offset, counts how many consecutive bytes equal the
                            // marker's characters; for example, body "ab<wml>" matches all five
                            // characters at start 2. Signed bytes are compared with chars as
                            // numbers, so only marker characters below 128 can match.
                            for (int start = 0; start < length; start++) {
                                int matched;
                                // Counting stops at the first mismatch or at the end of the body,
                                // so a marker cut off by the end does not count.
                                for (matched = 0; matched < this.marker.length() && matched + start < length
                                        && body[matched + start] == this.marker.charAt(matched); matched++) {
                                }
                                if (matched == this.marker.length()) {
                                    markerFound = true;
                                }
                            }
                        }
                        if (!markerFound) {
                            this.data = body;
                        }
                    }
                }
                finally {
                    if (is != null) {
                        is.close();
                    }
                    // Closed after every attempt, success or not; the next attempt opens a fresh
                    // connection.
                    if (this.connection != null) {
                        this.connection.close();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (this.data == null) {
                    this.retryToggle = (byte)(this.retryToggle == 0 ? 1 : 0);
                }
            }
        }
        if (this.data == null) {
            this.status = 2;
            return;
        }
        this.status = 1;
    }
}
