/*
 * Uploads and downloads files, thumbnails and movies over REST. Uploads read the whole InputStream
 * into a byte array with readBytes and send it as a multipart form of HttpEntity parts with
 * headers from createTokenFormHeaders; downloads use token headers and return either the body
 * buffered in memory as a FileContent or a small Jackson-mapped result. The files and thumbnails
 * paths go through buildRestUri with LYNX, while the movie paths go through buildPrivateApiUri
 * with V1. Each public method first passes one argument to ArgumentValidator.checkNotNull.
 */
package com.pelsatix.messenger.rest.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.APIVersion;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class FileRestService extends BaseRestService {

    public JsonFileData uploadFile(String talkJid, String fileName, InputStream inputStream) throws RuntimeException, IOException {

        ArgumentValidator.checkNotNull("talkJid", talkJid);

        // Create headers
        HttpHeaders headers = createTokenFormHeaders();

        // Create parts
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();

        // Add talkJid to part
        HttpHeaders jidHeaders = new HttpHeaders();
        // The talkJid part carries its own application/json content type, separate from the outer
        // form headers.
        jidHeaders.setContentType(MediaType.APPLICATION_JSON);
        parts.add("talkJid", new HttpEntity<>(talkJid, jidHeaders));

        // Add file to part
        ByteArrayResource byteData = new ByteArrayResource(readBytes(inputStream)) {
            @Override
            public String getFilename() {
                // Set the file name here.
                return fileName;
            }
        };
        HttpHeaders fileHeaders = new HttpHeaders();
        parts.add("file", new HttpEntity<>(byteData, fileHeaders));

        HttpEntity<LinkedMultiValueMap<String, Object>> request = new HttpEntity<>(parts, headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.LYNX, "files");

        // The JSON reply is mapped to JsonFileData with its id, name and mimeType.
        return query(builder.build().encode().toUri(), request, JsonFileData.class);
    }

    public FileContent resolveUri(String fileId) {

        ArgumentValidator.checkNotNull("fileId", fileId);

        HttpHeaders headers = createTokenHeaders();

        HttpEntity<Void> request = new HttpEntity<>(headers);

        // fileId is appended as is; encode() percent-encodes characters not allowed in a path, but
        // a slash inside the id still acts as a path separator.
        UriComponentsBuilder builder = buildRestUri(APIVersion.LYNX, "files/" + fileId);

        // The entire file arrives as one byte array; length is that array's size, e.g. a 2048-byte
        // body gives length 2048, and the stream reads from the same array.
        byte[] fileBytes = fetch(builder.build().encode().toUri(), request, byte[].class);
        FileContent fileContent = new FileContent();
        fileContent.stream = new ByteArrayInputStream(fileBytes);
        fileContent.length = fileBytes.length;

        return fileContent;
    }

    public FileContent getThumbnail(String thumbnailId) {

        ArgumentValidator.checkNotNull("fileId", thumbnailId);

        HttpHeaders headers = createTokenHeaders();

        HttpEntity<Void> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildRestUri(APIVersion.LYNX, "thumbnails/" + thumbnailId);

        byte[] fileBytes = fetch(builder.build().encode().toUri(), request, byte[].class);
        FileContent fileContent = new FileContent();
        fileContent.stream = new ByteArrayInputStream(fileBytes);
        fileContent.length = fileBytes.length;

        return fileContent;
    }

    public MovieDownloadLink getMovieDownloadLink(String fileId) {

        ArgumentValidator.checkNotNull("fileId", fileId);

        HttpHeaders headers = createTokenHeaders();

        HttpEntity<Void> request = new HttpEntity<>(headers);

        // Uses the private API builder with V1, unlike the LYNX builder used for files and
        // thumbnails.
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "moviedownload/" + fileId);

        return retrieve(builder.build().encode().toUri(), request, MovieDownloadLink.class);
    }

    public JsonFileData uploadMovie(String from, String to, String fileName, String mimeType, InputStream inputStream) throws
            RuntimeException, IOException {

        ArgumentValidator.checkNotNull("fromJid", from);

        // Create headers
        HttpHeaders headers = createTokenFormHeaders();

        // Create parts
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();

        // Add file to part
        ByteArrayResource byteData = new ByteArrayResource(readBytes(inputStream)) {
            @Override
            public String getFilename() {
                // Set the file name here.
                return fileName;
            }
        };

        // Add mime type to part headers.
        HttpHeaders fileHeaders = new HttpHeaders();
        // parseMediaType throws for a null, empty or malformed mimeType, so a bad value fails
        // here, after the stream is read but before any network call.
        fileHeaders.setContentType(MediaType.parseMediaType(mimeType));
        parts.add("file", new HttpEntity<>(byteData, fileHeaders));

        HttpEntity<LinkedMultiValueMap<String, Object>> request = new HttpEntity<>(parts, headers);
        // Both jids go into the path, e.g. from a and to b give movieUpload/a/b.
        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "movieUpload/" + from + "/" + to);
        return query(builder.build().encode().toUri(), request, JsonFileData.class);
    }

    public MovieUploadStatus resolvePrivateUri(String fileId) {

        ArgumentValidator.checkNotNull("fileId", fileId);

        HttpHeaders headers = createTokenHeaders();

        HttpEntity<Void> request = new HttpEntity<>(headers);

        UriComponentsBuilder builder = buildPrivateApiUri(APIVersion.V1, "movieUploadStatus/" + fileId);

        return retrieve(builder.build().encode().toUri(), request, MovieUploadStatus.class);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, e.g. a 2500-byte stream takes reads of
     * 1024, 1024 and 452 bytes; the stream is not closed here, so the caller keeps ownership of
     * it.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;

        // The test is >= 0 because only -1 marks end of stream; an empty stream yields an empty
        // array.
        while ((len = inputStream.read(buffer)) >= 0) {
            byteArrayOutputStream.write(buffer, 0, len);
        }

        return byteArrayOutputStream.toByteArray();
    }

    // ---------- JSON

    public final class FileContent {

        /**
         * Set directly by the enclosing service's download methods, which may write these private
         * fields.
         */
        private InputStream stream;

        /**
         * Byte count of the buffered body, known up front because the whole body is already in
         * memory.
         */
        private int length;

        public InputStream getStream() {
            return stream;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * Upload reply shared by uploadFile and uploadMovie; missing keys stay null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JsonFileData {
        private String id;
        private String name;
        private String mimeType;

        public String getId() {
            return id;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(JsonFileData.class.getSimpleName());
            builder.appendField("id", id);
            builder.appendField("name", name);
            builder.appendField("mimeType", mimeType);
            return builder.build();
        }
    }

    /**
     * Reply of resolvePrivateUri, keeping only the status property.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class MovieUploadStatus {
        @JsonProperty("status")
        private String status;

        public String getStatus() {
            return status;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(MovieUploadStatus.class.getSimpleName());
            builder.appendField("status", status);
            return builder.build();
        }
    }

    /**
     * Reply of getMovieDownloadLink, keeping only the url property.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class MovieDownloadLink {
        @JsonProperty("url")
        private String url;

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(MovieDownloadLink.class.getSimpleName());
            builder.appendField("url", url);
            return builder.build();
        }
    }
}
