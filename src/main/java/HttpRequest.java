/*
 * Sends HTTP GET requests and hands each response body to a callback. Callers add query parameters
 * one at a time with addParam, then call send. send takes the built query string, clears the
 * buffer, and starts a thread that waits for the previous request's thread before fetching. Each
 * fetch sets the user-agent, subscriber and cookie headers, requires status 200, stores Set-Cookie
 * values in the shared table, records the server date on the callback and reads the whole body.
 * I/O failures are retried up to three times, and other failures are reported through the
 * callback.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Builds GET requests with query parameters and runs each one on its own thread, once the thread
 * before it has ended, so answers arrive in the order sent. It keeps the cookies set by responses
 * and sends them on later requests.
 */
public final class HttpRequest
{
    private final String userAgent;
    private final String subscriberNo;
    private final int maxResponseLength;
    /**
     * Query string under construction, shared by every addParam call until send empties it.
     */
    private final StringBuffer params;
    private final Hashtable cookies;
    private final String encoding;
    private final Billboard billboard;
    private final BillboardClient callback;
    /**
     * Incremented by each send; its value at send time becomes that request's requestId.
     */
    public int requestCount;
    /**
     * Thread of the most recent send; the next request's thread joins it.
     */
    private Thread lastThread;
    private static final char[] HEX_DIGITS;
    
    public HttpRequest(final Billboard billboard, final String userAgent, final String subscriberNo, final String encoding, final int maxResponseLength, final BillboardClient callback) {
        this.params = new StringBuffer();
        this.cookies = new Hashtable(3);
        this.requestCount = 0;
        this.userAgent = userAgent;
        this.subscriberNo = subscriberNo;
        // A null encoding becomes "8859".
        this.encoding = ((encoding == null) ? "8859" : encoding);
        this.maxResponseLength = maxResponseLength;
        this.params.setLength(0);
        this.billboard = billboard;
        this.callback = callback;
    }
    
    public final String getEncoding() {
        return this.encoding;
    }
    
    private static boolean isUnreserved(final char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
    
    // Percent-encodes every non-alphanumeric character as UTF-8; spaces become '+'
    public static final String urlEncode(final String text) {
        final StringBuffer sb = new StringBuffer();
        for (int length = text.length(), i = 0; i < length; ++i) {
            final char c;
            if (isUnreserved(c = text.charAt(i))) {
                sb.append(c);
            }
            else if (c == ' ') {
                sb.append('+');
            }
            else {
                // Each pair of hex digits is one UTF-8 byte, built from the most significant end.
                // ASCII keeps mask 15, so both digits are plain nibbles. For wider chars, mask 0
                // leaves the first digit of each pair only 2 payload bits. Those bits are ORed
                // with the lead prefix (12, giving C, for two bytes; 14, giving E, for three), and
                // with 8 for each continuation byte.
                int digits = 2;
                int mask = 15;
                int prefix = 0;
                if (c >= '\u0080') {
                    mask = 0;
                    if (c >= '\u0800') {
                        digits = 6;
                        prefix = 14;
                    }
                    else {
                        digits = 4;
                        prefix = 12;
                    }
                }
                while (digits > 0) {
                    --digits;
                    // Example for 'é' (0xE9): digits 3 gives (0xE9 >>> 10) & 3 = 0, ORed with 12
                    // to give C, and digits 2 gives (0xE9 >>> 6) & 15 = 3. Digits 1 gives 2 | 8,
                    // which is A, and digits 0 gives 9, so the output is %C3%A9.
                    int digit = c >>> digits * 3 + (digits & 0x1) & (15 - 12 * (digits & 0x1) | mask);
                    if ((digits & 0x1) != 0) {
                        sb.append('%');
                        digit |= prefix;
                        prefix = 8;
                    }
                    sb.append(HttpRequest.HEX_DIGITS[digit]);
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * A null value adds nothing, not even the name. Pairs are joined with '&', and with encode
     * false the value is appended as given, so it must already be URL-safe.
     */
    public final void addParam(final String name, String value, final boolean encode) {
        if (value != null) {
            if (this.params.length() > 0) {
                this.params.append('&');
            }
            this.params.append(name);
            this.params.append('=');
            if (encode) {
                value = urlEncode(value);
            }
            this.params.append(value);
        }
    }
    
    public final void addParam(final String name, final String value) {
        this.addParam(name, value, true);
    }
    
    /**
     * The query and the request number are captured now, so parameters added after this call
     * belong to the next request.
     */
    public final void send(final String url, final int callbackId) {
        ++this.requestCount;
        String query = "";
        if (this.params.length() > 0) {
            query = this.params.toString();
            this.params.setLength(0);
        }
        final String args = query;
        final int requestId = this.requestCount;
        final Thread previous = this.lastThread;
        // The new thread keeps a reference to the previous one, and since every thread joins its
        // predecessor, requests run one at a time in the order send was called.
        this.lastThread = new Thread(new Runnable() {
            private final boolean asText = false;
            private final boolean sendCookies = true;
            
            public final void run() {
                try {
                    // An interrupted wait is ignored and the request goes ahead.
                    if (previous != null) {
                        previous.join();
                    }
                }
                catch (InterruptedException ex) {}
                // Only an IOException leads to another attempt, because fetch handles every other
                // exception itself and returns normally. After three I/O failures the callback
                // gets a connection error message.
                int attempts = 0;
                while (attempts < 3) {
                    try {
                        this.fetch();
                        return;
                    }
                    catch (IOException ex) {
                        ++attempts;
                    }
                }
                HttpRequest.getCallback(HttpRequest.this).showMessage("HTTP error - no connection", callbackId);
            }
            
            public final void fetch() throws IOException {
                InputStream stream = null;
                HttpConnection connection = null;
                try {
                    String fullUrl;
                    if (args.length() > 0) {
                        fullUrl = new StringBuffer().append(url).append("?").append(args).toString();
                    }
                    else {
                        fullUrl = url;
                    }
                    connection = (HttpConnection)Connector.open(fullUrl);
                    if (HttpRequest.getSubscriberNo(HttpRequest.this) != null) {
                        connection.setRequestProperty("x-nm-subno", HttpRequest.getSubscriberNo(HttpRequest.this));
                    }
                    connection.setRequestProperty("User-Agent", HttpRequest.getUserAgent(HttpRequest.this));
                    connection.setRequestProperty("x-nm-User-Agent", HttpRequest.getUserAgent(HttpRequest.this));
                    // All stored cookies go into one Cookie header as name=value pairs separated
                    // by "; ".
                    if (this.sendCookies && !HttpRequest.getCookies(HttpRequest.this).isEmpty()) {
                        final StringBuffer cookieHeader = new StringBuffer();
                        boolean first = true;
                        final Enumeration keys = HttpRequest.getCookies(HttpRequest.this).keys();
                        while (keys.hasMoreElements()) {
                            final String name = (String)keys.nextElement();
                            final String value = (String)HttpRequest.getCookies(HttpRequest.this).get(name);
                            if (first) {
                                first = false;
                            }
                            else {
                                cookieHeader.append("; ");
                            }
                            cookieHeader.append(name);
                            cookieHeader.append("=");
                            cookieHeader.append(value);
                        }
                        connection.setRequestProperty("Cookie", cookieHeader.toString());
                    }
                    try {
                        // Failures while opening the stream are turned into IOException so that
                        // run retries them.
                        stream = connection.openInputStream();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        throw new IOException(ex.getMessage());
                    }
                    // Any status other than 200 aborts with a RuntimeException, which is caught
                    // below and shown through callback.showMessage. Codes above 300 also show the
                    // status on the billboard first.
                    final int responseCode = connection.getResponseCode();
                    if (responseCode != 200) {
                        if (responseCode > 300) {
                            HttpRequest.getBillboard(HttpRequest.this).showStatus(new StringBuffer().append("HTTP status :").append(responseCode).toString());
                        }
                        throw new RuntimeException(new StringBuffer().append("HTTP error (code=").append(responseCode).append(") : ").append(connection.getResponseMessage()).toString());
                    }
                    if (this.sendCookies) {
                        String key;
                        // Header keys are read by index until getHeaderFieldKey returns null. For
                        // each Set-Cookie header, matched without regard to case, the text before
                        // the first '=' is the name and the text up to the next ';' is the value,
                        // so attributes are dropped. A cookie with the same name overwrites the
                        // old value. Example: "sid=42; Path=/" stores sid as 42.
                        for (int n = 0; (key = connection.getHeaderFieldKey(n)) != null; ++n) {
                            if (key.toUpperCase().equals("SET-COOKIE")) {
                                final String cookie = connection.getHeaderField(n);
                                final int index;
                                if ((index = cookie.indexOf('=')) != -1) {
                                    final int index2;
                                    final int end = ((index2 = cookie.indexOf(';', index)) == -1) ? cookie.length() : index2;
                                    final String name = cookie.substring(0, index);
                                    final String value = cookie.substring(index + 1, end);
                                    HttpRequest.getCookies(HttpRequest.this).put(name, value);
                                }
                            }
                        }
                    }
                    final long date = connection.getDate();
                    final BillboardClient callback = HttpRequest.getCallback(HttpRequest.this);
                    // The server's Date header value is stored on the callback before the body is
                    // handed over.
                    callback.localTime = date;
                    int remaining;
                    // A positive declared length means exactly that many bytes are read into a
                    // single array.
                    if ((remaining = (int)connection.getLength()) > 0) {
                        if (this.asText && remaining > HttpRequest.getMaxResponseLength(HttpRequest.this)) {
                            throw new RuntimeException(new StringBuffer().append("Response too long (").append(remaining).append(")").toString());
                        }
                        final byte[] body = new byte[remaining];
                        int offset = 0;
                        // read may return fewer bytes than asked for, so the loop continues until
                        // the declared length arrives. A stream that ends first fails the attempt.
                        while (remaining > 0) {
                            final int read = stream.read(body, offset, remaining);
                            if (read == -1) {
                                throw new IOException("Unexpected end of stream");
                            }
                            offset += read;
                            remaining -= read;
                        }
                        if (this.asText) {
                            final String text = new String(body, HttpRequest.this.getEncoding().equals("utf8") ? "UTF-8" : "ISO-8859-1");
                            HttpRequest.getCallback(HttpRequest.this).notifyFailure(text, callbackId, requestId);
                            return;
                        }
                        HttpRequest.getCallback(HttpRequest.this).handleResponse(body, callbackId, requestId);
                        return;
                    }
                    else {
                        // With no positive length, the body is read one byte at a time until end
                        // of stream.
                        int count = 0;
                        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(128);
                        while (true) {
                            final int b;
                            if ((b = stream.read()) == -1) {
                                break;
                            }
                            ++count;
                            if (this.asText && count > HttpRequest.getMaxResponseLength(HttpRequest.this)) {
                                throw new RuntimeException(new StringBuffer().append("Response too long > ").append(HttpRequest.getMaxResponseLength(HttpRequest.this)).toString());
                            }
                            byteArrayOutputStream.write(b);
                        }
                        if (this.asText) {
                            final String text = new String(byteArrayOutputStream.toByteArray(), HttpRequest.this.getEncoding().equals("utf8") ? "UTF-8" : "ISO-8859-1");
                            HttpRequest.getCallback(HttpRequest.this).notifyFailure(text, callbackId, requestId);
                            return;
                        }
                        HttpRequest.getCallback(HttpRequest.this).handleResponse(byteArrayOutputStream.toByteArray(), callbackId, requestId);
                    }
                }
                catch (IOException ex6) {
                    // I/O errors are rethrown so run can retry, while a denied network permission
                    // is reported through notifyFailure instead.
                    throw ex6;
                }
                catch (SecurityException ex2) {
                    HttpRequest.getCallback(HttpRequest.this).notifyFailure("Network permission has been denied.  This application requires network access.", callbackId, requestId);
                }
                catch (Exception ex4) {
                    // Any other failure, including the status errors thrown above, goes to
                    // showMessage, and a failure while reporting ends the attempt quietly.
                    try {
                        ex4.printStackTrace();
                        HttpRequest.getCallback(HttpRequest.this).showMessage(ex4.getMessage(), callbackId);
                    }
                    catch (Exception ex) {
                        return;
                    }
                    return;
                }
                finally {
                    // Close the stream first, then the connection, ignoring any failure
                    if (connection != null) {
                        // Each step has its own try, so a failure closing the stream still lets
                        // the connection close; step 1 does nothing.
                        for (int step = 0; step < 3; ++step) {
                            try {
                                switch (step) {
                                    case 0: {
                                        if (stream != null) {
                                            stream.close();
                                        }
                                        stream = null;
                                        break;
                                    }
                                    case 2: {
                                        connection.close();
                                        connection = null;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            catch (Exception ex3) {}
                        }
                    }
                }
            }
        });
        this.lastThread.start();
    }
    
    /**
     * Package-level accessors through which the request thread reads this instance's private
     * fields.
     */
    static final BillboardClient getCallback(final HttpRequest httpRequest) {
        return httpRequest.callback;
    }
    
    static final String getSubscriberNo(final HttpRequest httpRequest) {
        return httpRequest.subscriberNo;
    }
    
    static final String getUserAgent(final HttpRequest httpRequest) {
        return httpRequest.userAgent;
    }
    
    static final Hashtable getCookies(final HttpRequest httpRequest) {
        return httpRequest.cookies;
    }
    
    static final Billboard getBillboard(final HttpRequest httpRequest) {
        return httpRequest.billboard;
    }
    
    static final int getMaxResponseLength(final HttpRequest httpRequest) {
        return httpRequest.maxResponseLength;
    }
    
    static {
        HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    }
}
