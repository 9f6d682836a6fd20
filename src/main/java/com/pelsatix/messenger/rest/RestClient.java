/*
 * Wraps Spring's RestTemplate to send HTTP calls to a server chosen at run time and turns
 * transport and status failures into the app's own exceptions. A caller sets the base URI and
 * token, builds full URIs with toUri, then calls one of the verb methods with a prepared
 * HttpEntity. Each call builds a fresh RestTemplate from one of three private factory methods,
 * exchanges the request, logs it and returns the decoded body. Failures are sorted in a fixed
 * order: network causes first, then errors other than 4xx rethrown, then 404, then other 4xx with
 * or without a body.
 */
package com.pelsatix.messenger.rest;

import com.pelsatix.messenger.NetworkDisconnectedException;
import com.pelsatix.messenger.http.UploadLimitCountException;
import com.pelsatix.messenger.http.UploadLimitSizeException;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Loading this class runs its static block, which turns off HTTP keep-alive for the whole JVM.
 * Each HttpURLConnection opened through SimpleClientHttpRequestFactory then closes after its
 * exchange instead of being reused. An instance holds only the base URI and the token; no template
 * is kept between calls.
 */
public class RestClient implements com.pelsatix.messenger.rest.service.RestClient {

    // ---------------------- Constants ----------------------

    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    /**
     * Both timeouts are 10 * 1000 = 10,000 ms. A connect or read that runs past them surfaces as a
     * SocketTimeoutException cause and becomes RestTimeoutException.
     */
    private static final int READ_TIMEOUT_MS = 10 * 1000;

    /**
     * Chunk size for streamed upload bodies: 1024 * 1024 = 1,048,576 bytes; only
     * createUploadTemplate reads it.
     */
    private static final int MAX_BUFFER_SIZE = (1024 * 1024); // 1MB

    private static final String CLIENT_HEADER_NAME = "X-PelsaTix-Client";

    private static final String CLIENT_HEADER_VALUE = "android";

    /**
     * Every request URI and every response status and body are written through this logger at
     * debug level.
     */
    private static final TaggedLogger LOG = TaggedLogger.forClass(RestClient.class);

    /**
     * The server the user entered at login. Null until it is set, and toUri then gives null.
     */
    private URI baseUri;

    /**
     * Returned by getAccessToken2. The verb methods add no headers of their own, so a request
     * carries only what its HttpEntity holds.
     */
    private String accessToken;

    // ---------------------- Initializations ----------------------

    static {
        // httpのKeep-Aliveを無効にする
        System.setProperty("http.keepAlive", "false");
    }

    // ---------------------- Constructors ----------------------

    public RestClient() {
        // Nothing to do
    }

    // ---------------------- Public methods ----------------------

    /**
     * Sets the base URI that every path given to toUri is resolved against.
     */
    public void setBaseUri(URI baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Sets the token that the services send in their token header.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Implements the service interface's getter and returns null until setAccessToken has been
     * called.
     */
    @Override
    public String getAccessToken2() {
        return accessToken;
    }

    /**
     * Resolves path against the base URI, so "/rest/1.0/" on https://host:8443 gives
     * https://host:8443/rest/1.0/.
     */
    @Override
    public URI toUri(String path) {
        ArgumentValidator.checkNotNull(path, "path");

        return baseUri != null ? baseUri.resolve(path) : null;
    }

    /**
     * Sends a DELETE with the given entity through the plain template and decodes the reply into
     * responseType. It returns the body, or null when the server sends none, as with a 204 reply.
     * A null dRequest makes RestTemplate send no body.
     */
    public <T> T delete(URI uri, org.springframework.http.HttpEntity<?> dRequest, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");

        LOG.debug("REQ:" + uri.toString());

        // A new template per call means converter lists and error handlers are never shared
        // between requests.
        RestTemplate restTemplate = createPlainTemplate();
        try {
            ResponseEntity<T>
                    response = restTemplate.exchange(uri, HttpMethod.DELETE, dRequest, responseType);
            // getBody is null for an empty reply. The null check keeps toString from throwing and
            // logs "Empty" instead.
            if (response.getBody() != null) {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + response
                        .getBody().toString());
            } else {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + "Empty");
            }

            return response.getBody();

        } catch (RestClientException e) { // NOSONAR
            // ホストに接続できない場合
            Throwable cause = e.getCause();
            // I/O failures reach here wrapped by RestTemplate, so the reason sits in getCause. An
            // unknown host (DNS failure) and a refused connection both become
            // NetworkDisconnectedException.
            if (cause instanceof UnknownHostException) {
                throw new NetworkDisconnectedException(e);
            }

            // Connect and read timeouts both throw SocketTimeoutException, so both land here,
            // though the message mentions only connecting.
            if (cause instanceof SocketTimeoutException) {
                throw new RestTimeoutException("Failed to connect to rest server");
            }

            if (cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            }

            // Anything other than a 4xx is logged and rethrown unchanged, for example
            // HttpServerErrorException for a 5xx or a body conversion failure.
            if (!(e instanceof HttpClientErrorException)) {
                LOG.debug("RES:Unknown rest error", e);
                throw e;
            }

            // エラークラスに変換
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;

            // The status comes from the failed response. For a 404 the next check matches; for a
            // 400 or 401 the body check decides.
            int statusCode = httpClientErrorException.getStatusCode().value();
            String message = httpClientErrorException.getMessage();
            String response = httpClientErrorException.getResponseBodyAsString();
            LOG.debug("RES:Status code = " + statusCode + "\nData= " + response);

            // A 404 is reported with the exception's message only, and any body the server sent is
            // dropped.
            if (HttpStatus.NOT_FOUND == HttpStatus.valueOf(statusCode)) {
                throw new NotFoundRestException(message);
            }

            // Example: a 400 whose body holds error text becomes RestErrorException(body,
            // BAD_REQUEST). A 400 whose body StringUtils.hasText rejects rethrows the original
            // HttpClientErrorException.
            if (StringUtils.hasText(response)) {
                throw new RestErrorException(response, HttpStatus.valueOf(statusCode));
            } else {
                throw e;
            }
        }
    }

    /**
     * Same flow as delete but with GET and the template from createTemplate, which appends
     * ByteArrayHttpMessageConverter. Here ConnectException is tested before
     * SocketTimeoutException; the two are unrelated classes, so the order does not change which
     * exception is thrown.
     */
    public <T> T get(URI uri, org.springframework.http.HttpEntity<?> dRequest, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");

        LOG.debug("REQ:" + uri.toString());

        RestTemplate restTemplate = createTemplate();
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, HttpMethod.GET,
                    dRequest, responseType);

            if (response.getBody() != null) {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + response
                        .getBody().toString());
            } else {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + "Empty");
            }
            return response.getBody();

        } catch (RestClientException e) { // NOSONAR
            // ホストに接続できない場合
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException) {
                throw new NetworkDisconnectedException(e);
            }
            if (cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            }

            if (cause instanceof SocketTimeoutException) {
                throw new RestTimeoutException("Failed to connect to rest server");
            }

            if (!(e instanceof HttpClientErrorException)) {
                LOG.debug("RES:Unknown rest error", e);
                throw e;
            }

            // エラークラスに変換
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;

            int statusCode = httpClientErrorException.getStatusCode().value();
            String message = httpClientErrorException.getMessage();
            String response = httpClientErrorException.getResponseBodyAsString();
            LOG.debug("RES:Status code = " + statusCode + "\nData = " + response);

            if (HttpStatus.NOT_FOUND == HttpStatus.valueOf(statusCode)) {
                throw new NotFoundRestException(message);
            }

            if (StringUtils.hasText(response)) {
                throw new RestErrorException(response, HttpStatus.valueOf(statusCode));
            } else {
                throw e;
            }
        }
    }

    /**
     * GET with the same flow as get, differing only in createPlainTemplate, which appends a
     * Jackson converter instead of a byte-array one. A JSON reply can therefore be mapped straight
     * into responseType.
     */
    public <T> T retrieve(URI uri, org.springframework.http.HttpEntity<?> dRequest, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");

        LOG.debug("REQ:" + uri.toString());

        RestTemplate restTemplate = createPlainTemplate();
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, HttpMethod.GET, dRequest, responseType);

            if (response.getBody() != null) {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + response.getBody().toString());
            } else {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + "Empty");
            }

            return response.getBody();

        } catch (RestClientException e) { // NOSONAR
            // ホストに接続できない場合
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException) {
                throw new NetworkDisconnectedException(e);
            }
            if (cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            }

            if (cause instanceof SocketTimeoutException) {
                throw new RestTimeoutException("Failed to connect to rest server");
            }

            if (!(e instanceof HttpClientErrorException)) {
                LOG.debug("RES:Unknown rest error", e);
                throw e;
            }

            // エラークラスに変換
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;

            int statusCode = httpClientErrorException.getStatusCode().value();
            String message = httpClientErrorException.getMessage();
            String response = httpClientErrorException.getResponseBodyAsString();
            LOG.debug("RES:Status code = " + statusCode + "\nData = " + response);

            if (HttpStatus.NOT_FOUND == HttpStatus.valueOf(statusCode)) {
                throw new NotFoundRestException(message);
            }

            if (StringUtils.hasText(response)) {
                throw new RestErrorException(response, HttpStatus.valueOf(statusCode));
            } else {
                throw e;
            }
        }
    }


    /**
     * Sends dRequest's body as a POST through the plain template. The body is written by the first
     * converter that accepts its type and content type, and the decoded reply is returned, or null
     * if empty.
     */
    public <T> T post(URI uri, org.springframework.http.HttpEntity<?> dRequest, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");

        LOG.debug("REQ:" + uri.toString());

        RestTemplate restTemplate = createPlainTemplate();
        try {
            ResponseEntity<T> response = restTemplate
                    .exchange(uri, HttpMethod.POST, dRequest, responseType);
            if (response.getBody() != null) {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + response
                        .getBody().toString());
            } else {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + "Empty");
            }

            return response.getBody();

        } catch (RestClientException e) { // NOSONAR
            // ホストに接続できない場合
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException) {
                throw new NetworkDisconnectedException(e);
            }

            if (cause instanceof SocketTimeoutException) {
                throw new RestTimeoutException("Failed to connect to rest server");
            }

            if (cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            }

            if (!(e instanceof HttpClientErrorException)) {
                LOG.debug("RES:Unknown rest error", e);
                throw e;
            }

            // エラークラスに変換
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;

            int statusCode = httpClientErrorException.getStatusCode().value();
            String message = httpClientErrorException.getMessage();
            String response = httpClientErrorException.getResponseBodyAsString();
            LOG.debug("RES:Status code = " + statusCode + "\nData= " + response);

            if (HttpStatus.NOT_FOUND == HttpStatus.valueOf(statusCode)) {
                throw new NotFoundRestException(message);
            }

            if (StringUtils.hasText(response)) {
                throw new RestErrorException(response, HttpStatus.valueOf(statusCode));
            } else {
                throw e;
            }
        }
    }

    /**
     * PUT counterpart of post, with the same template, logging and exception mapping; a PUT
     * answered with no body returns null.
     */
    public <T> T put(URI uri, org.springframework.http.HttpEntity<?> dRequest, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");

        LOG.debug("REQ:" + uri.toString());

        RestTemplate restTemplate = createPlainTemplate();
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, HttpMethod.PUT, dRequest, responseType);
            if (response.getBody() != null) {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + response
                        .getBody().toString());
            } else {
                LOG.debug("RES:Status code =" + response.getStatusCode() + "\nData = " + "Empty");
            }

            return response.getBody();

        } catch (RestClientException e) { // NOSONAR
            // ホストに接続できない場合
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException) {
                throw new NetworkDisconnectedException(e);
            }

            if (cause instanceof SocketTimeoutException) {
                throw new RestTimeoutException("Failed to connect to rest server");
            }

            if (cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            }

            if (!(e instanceof HttpClientErrorException)) {
                LOG.debug("RES:Unknown rest error", e);
                throw e;
            }

            // エラークラスに変換
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;

            int statusCode = httpClientErrorException.getStatusCode().value();
            String message = httpClientErrorException.getMessage();
            String response = httpClientErrorException.getResponseBodyAsString();
            LOG.debug("RES:Status code = " + statusCode + "\nData= " + response);

            if (HttpStatus.NOT_FOUND == HttpStatus.valueOf(statusCode)) {
                throw new NotFoundRestException(message);
            }

            if (StringUtils.hasText(response)) {
                throw new RestErrorException(response, HttpStatus.valueOf(statusCode));
            } else {
                throw e;
            }
        }
    }

    /**
     * POSTs through createUploadTemplate, whose form converter can write a MultiValueMap of parts
     * as multipart. Unlike the other verbs it logs nothing on success and returns the body
     * directly.
     */
    public <T> T upload(URI uri, org.springframework.http.HttpEntity<?> dRequest, Class<T> responseType) {
        ArgumentValidator.checkNotNull(uri, "uri");

        LOG.debug("REQ:" + uri.toString());

        RestTemplate restTemplate = createUploadTemplate();
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, HttpMethod.POST, dRequest, responseType);
            return response.getBody();

        } catch (RestClientException e) { // NOSONAR
            // ホストに接続できない場合
            Throwable cause = e.getCause();
            if (cause instanceof UnknownHostException) {
                throw new NetworkDisconnectedException(e);
            }

            if (cause instanceof SocketTimeoutException) {
                throw new RestTimeoutException("Failed to connect to rest server");
            }

            if (cause instanceof ConnectException) {
                throw new NetworkDisconnectedException(e);
            }

            if (!(e instanceof HttpClientErrorException)) {
                LOG.debug("RES:Unknown rest error", e);
                throw e;
            }

            // エラークラスに変換
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;

            int statusCode = httpClientErrorException.getStatusCode().value();
            // The server's 405 and 411 replies become the upload-limit exceptions before logging
            // and before the 404 check. These two statuses therefore never reach
            // RestErrorException, whatever their body holds.
            if (statusCode == 405) {
                throw new UploadLimitCountException();
            }
            if (statusCode == 411) {
                throw new UploadLimitSizeException();
            }

            String message = httpClientErrorException.getMessage();
            String response = httpClientErrorException.getResponseBodyAsString();
            LOG.debug("RES:Status code = " + statusCode + "\nData= " + response);

            if (HttpStatus.NOT_FOUND == HttpStatus.valueOf(statusCode)) {
                throw new NotFoundRestException(message);
            }

            if (StringUtils.hasText(response)) {
                throw new RestErrorException(response, HttpStatus.valueOf(statusCode));
            } else {
                throw e;
            }
        }
    }


    // ---------------------- Private methods ----------------------

    private org.springframework.web.client.DefaultResponseErrorHandler createErrorHandler() {
        // Both overrides delegate to the inherited methods. hasError also runs handleError on the same response
        // whenever the inherited hasError returns true, and then returns that result.
        return new org.springframework.web.client.DefaultResponseErrorHandler() {

            @Override
            public void handleError(ClientHttpResponse response) throws IOException { // NOSONAR
                super.handleError(response);
            }

            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException { // NOSONAR
                // The inherited handleError throws HttpClientErrorException for 4xx and
                // HttpServerErrorException for 5xx. For those statuses the exception leaves from
                // here and reaches the verb methods' catch blocks. A false result lets
                // RestTemplate go on to read the body.
                boolean hasError = super.hasError(response);
                if (hasError) {
                    handleError(response);
                }
                return hasError;
            }
        };
    }

    /**
     * Builds the template used only by get: an HttpURLConnection-based factory with the 10-second
     * timeouts and the shared error handler. A ByteArrayHttpMessageConverter is appended after the
     * converters RestTemplate registers by default, so it is tried after them.
     */
    private RestTemplate createTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(READ_TIMEOUT_MS);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        restTemplate.getMessageConverters().add(new org.springframework.http.converter.ByteArrayHttpMessageConverter());

        restTemplate.setErrorHandler(createErrorHandler());
        return restTemplate;
    }

    /**
     * Builds the template for upload. With request buffering off, the factory streams the body
     * instead of holding it in memory. When the body's length is not known up front, it is sent
     * chunked in MAX_BUFFER_SIZE pieces.
     */
    private RestTemplate createUploadTemplate() {

        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(READ_TIMEOUT_MS);
        requestFactory.setBufferRequestBody(false);
        requestFactory.setChunkSize(MAX_BUFFER_SIZE);

        org.springframework.http.converter.json.MappingJackson2HttpMessageConverter fileSystemResourceConverter =
                new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter();
        org.springframework.http.converter.ResourceHttpMessageConverter fileSystemResourceByteArrayHttpMessageConverter = new org.springframework.http.converter.ResourceHttpMessageConverter();
        org.springframework.http.converter.FormHttpMessageConverter formHttpMessageConverter = new org.springframework.http.converter.FormHttpMessageConverter();

        // The form converter writes each multipart part with its own part converters. Adding
        // Jackson and Resource here lets a part be an object mapped to JSON or a file resource.
        formHttpMessageConverter.addPartConverter(fileSystemResourceConverter);
        formHttpMessageConverter.addPartConverter(fileSystemResourceByteArrayHttpMessageConverter);

        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // The same converter instances are also appended to the template's own list, so whole
        // requests and replies can use them, not only parts.
        restTemplate.getMessageConverters().add(fileSystemResourceConverter);
        restTemplate.getMessageConverters().add(fileSystemResourceByteArrayHttpMessageConverter);
        restTemplate.getMessageConverters().add(formHttpMessageConverter);

        restTemplate.setErrorHandler(createErrorHandler());

        return restTemplate;
    }


    /**
     * Builds the template for delete, retrieve, post and put. Its factory settings match
     * createTemplate, but it appends a Jackson converter so JSON bodies map to and from
     * responseType.
     */
    private RestTemplate createPlainTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(READ_TIMEOUT_MS);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());

        restTemplate.setErrorHandler(createErrorHandler());

        return restTemplate;
    }

}
