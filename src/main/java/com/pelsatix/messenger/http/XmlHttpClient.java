/*
 * Implements the HTTP client by posting forms or multipart bodies to URLs resolved against a
 * configurable base URI, and by parsing XML replies with a Simple XML Persister. Each create
 * method sets a client-platform header, a ten-second connect timeout and, by default, gzip. It
 * then calls code(), so the exchange happens at once and network failures are mapped inside its
 * try block. readValue then reads the body of that same request, optionally logging it first.
 * baseUri and logResponse are mutable fields set through their setters, so configure them before
 * issuing requests.
 */
package com.pelsatix.messenger.http;

import android.os.Debug;

import com.github.kevinsawicki.http.HttpRequest;
import com.pelsatix.messenger.ArgumentNullException;
import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

public final class XmlHttpClient implements HttpClient {

    private static final String CLIENT_HEADER = "X-PelsaTix-Client";

    private static final String CLIENT_PLATFORM = "android";

    /**
     * 10 * 1000 = 10000 ms, applied only as the connect timeout; reads are not bounded by it.
     */
    private static final int TIMEOUT_MILLIS = 10 * 1000;

    private static final TaggedLogger LOGGER = TaggedLogger.forClass(XmlHttpClient.class);

    /**
     * Built once in the constructor with the date transform registered, and shared by every
     * readValue call.
     */
    private final Persister persister;

    /**
     * When null, relative URIs cannot be resolved and each URI passed in must be absolute.
     */
    private URI baseUri;

    private boolean cacheEnabled = true;

    /**
     * Defaults to true; when set, each request asks for gzip and decompresses a gzip reply.
     */
    private boolean gzipEnabled = true;

    /**
     * Off by default; when on, openResponseReader buffers the whole body so it can be logged.
     */
    private boolean logResponse;

    /**
     * Converts Date fields in parsed XML to and from the fixed pattern in the default locale; text
     * that does not match makes parse throw, which readValue wraps.
     */
    private final class DateTransform implements Transform<Date> {

        private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        @Override
        public String write(Date value) throws Exception {
            return dateFormat.format(value);
        }

        @Override
        public Date read(String value) throws Exception {
            return dateFormat.parse(value);
        }

    }

    public XmlHttpClient() {
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, new DateTransform());

        // Passing the matcher makes every Date field parse through DateTransform instead of the
        // framework default.
        persister = new Persister(matcher);
    }

    /**
     * Sends a POST like the other create methods. The form is written only for a non-empty map,
     * and code() forces sending and waiting for the status, so failures surface here rather than
     * at the caller.
     */
    public HttpRequest createRequest(String relativeUri, Map<?, ?> params) {
        ArgumentValidator.checkNotNull(relativeUri, "relativeUri");

        URL url = resolveUrl(relativeUri);
        try {
            HttpRequest request = HttpRequest.post(url);
            request.header(CLIENT_HEADER, CLIENT_PLATFORM);

            request.connectTimeout(TIMEOUT_MILLIS);

            if (gzipEnabled) {
                request.acceptGzipEncoding().uncompress(true);
            }

            if (Debug.isDebuggerConnected()) {
                request.trustAllCerts();
            }

            if (params != null && !params.isEmpty()) {
                request.form(params);
            }

            LOGGER.debug("REQ: " + url.toString()
                    + ", params="
                    + params);
            request.code();

            return request;
        } catch (HttpRequest.HttpRequestException e) {
            // An unknown host or refused connection becomes NetworkDisconnectedException, a socket
            // timeout becomes HttpTimeOutException, and any other cause is rethrown unchanged.
            IOException cause = e.getCause();

            // for error diagnostics
            if (cause != null && cause instanceof UnknownHostException) {
                // network is disconnected.
                throw new NetworkDisconnectedException(e);
            } else if (cause != null && cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            } else if (cause != null && cause instanceof SocketTimeoutException) {
                throw new HttpTimeOutException("Failed to connect http server");
            } else {
                throw e;
            }
        }
    }

    /**
     * Same set-up and error mapping as createRequest, sent as a POST with params as its form body.
     */
    @Override
    public HttpRequest createPostRequest(String relativeUri, Map<?, ?> params) {
        ArgumentValidator.checkNotNull(relativeUri, "relativeUri");

        URL url = resolveUrl(relativeUri);
        try {
            HttpRequest request = HttpRequest.post(url);
            request.header(CLIENT_HEADER, CLIENT_PLATFORM);

            request.connectTimeout(TIMEOUT_MILLIS);

            if (gzipEnabled) {
                request.acceptGzipEncoding().uncompress(true);
            }

            if (params != null && !params.isEmpty()) {
                request.form(params);
            }

            LOGGER.debug("REQ: POST " + url.toString() + ", params=" + params);
            request.code();

            return request;
        } catch (HttpRequest.HttpRequestException e) {
            IOException cause = e.getCause();
            // instanceof is false for null, so a missing cause falls through to the rethrow.
            if (cause instanceof UnknownHostException || cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            } else if (cause instanceof SocketTimeoutException) {
                throw new HttpTimeOutException("Failed to connect http server");
            } else {
                throw e;
            }
        }
    }

    /**
     * The file part is written first, then each parameter as its own part using the toString of
     * its key and value; code() then sends the body.
     */
    public HttpRequest createMultipartRequest(String relativeUri, Map<?, ?> params,
                                              String name, String filename, String contentType, InputStream stream) {
        ArgumentValidator.checkNotNull(relativeUri, "relativeUri");

        URL url = resolveUrl(relativeUri);
        try {
            HttpRequest request = HttpRequest.post(url);
            request.header(CLIENT_HEADER, CLIENT_PLATFORM);

            request.connectTimeout(TIMEOUT_MILLIS);

            if (gzipEnabled) {
                request.acceptGzipEncoding().uncompress(true);
            }

            if (Debug.isDebuggerConnected()) {
                request.trustAllCerts();
            }

            request.part(name, filename, contentType, stream);

            if (params != null && !params.isEmpty()) {
                for (Map.Entry<?, ?> entry : params.entrySet()) {
                    request.part(entry.getKey().toString(), null, entry.getValue().toString());
                }
            }

            LOGGER.debug("REQ: " + url.toString()
                    + ", params="
                    + params
                    + ", name="
                    + name
                    + ", filename="
                    + filename
                    + ", contentType="
                    + contentType);
            request.code();

            return request;
        } catch (HttpRequest.HttpRequestException e) {
            // Only host and connection failures are mapped here; a socket timeout is rethrown as
            // the original HttpRequestException.
            IOException cause = e.getCause();

            // for error diagnostics
            if (cause != null && cause instanceof UnknownHostException) {
                // network is disconnected.
                throw new NetworkDisconnectedException(e);
            } else if (cause != null && cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Parses non-strictly, so XML elements and attributes with no matching field are ignored. Any
     * read or parse failure becomes an unchecked RuntimeException, and the reader is closed
     * whenever it was opened, with a close failure only logged.
     */
    public <T> T readValue(Class<T> type, HttpRequest request) {
        ArgumentValidator.checkNotNull(type, "type");
        ArgumentValidator.checkNotNull(request, "request");

        Reader reader = null;
        try {
            reader = openResponseReader(request);
            return persister.read(type, reader, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.error("Failed to close reader");
                }
            }
        }
    }

    /**
     * Helper method to set base URI to be used to resolve relative URI references and to be used as the parent URI for any server-relative URI references.
     *
     * @param baseUri the base URI to be used.
     */
    public void setBaseUri(URI baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Sets whether or not the response body will be logged.
     *
     * @param logResponse specify {@code true} to log the response. {@code false} for the other.
     */
    public void setLogResponse(boolean logResponse) {
        this.logResponse = logResponse;
    }

    /**
     * With a base URI, resolution follows URI.resolve: a base ending in /api/ plus user/ gives
     * /api/user/, while a base ending in /api gives /user/. Without a base, the string must be an
     * absolute URL, and a malformed one is wrapped in RuntimeException.
     */
    private URL resolveUrl(String uri) {
        if (uri == null) {
            throw new ArgumentNullException("uri");
        }

        try {
            return baseUri != null ? baseUri.resolve(uri).toURL() : new URL(uri);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the live reader when logging is off, leaving closing to the caller. Otherwise it
     * reads the whole body, logs it, closes the original readers and hands back an in-memory
     * reader over the collected text.
     */
    private Reader openResponseReader(HttpRequest request) throws IOException {
        ArgumentValidator.checkNotNull(request, "request");

        InputStreamReader reader = request.reader();

        if (!logResponse) {
            return reader;
        }

        StringWriter writer = null;
        BufferedReader bufferedReader = null;

        try {
            writer = new StringWriter();
            bufferedReader = new BufferedReader(reader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                writer.write(line);
            }
            writer.flush();

            String body = writer.toString();

            LOGGER.debug("RES: " + body);

            // The returned StringReader holds its own copy of the body, so the finally block can
            // close the buffered reader and, through it, the response stream.
            return new StringReader(body);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    LOGGER.error("I/O error", e);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    LOGGER.error("I/O error", e);
                }
            }
        }
    }
}
