/*
 * Builds a link preview (UrlMetadata) for a URL. fetchUrlMetadata first probes with HEAD, retrying
 * with GET when the server answers 405, and then branches on the content type. For HTML it fetches
 * the page with GET, parses it with jsoup, and uses the find helpers to pick a title, description,
 * site name, image URL and icon URL; the images are downloaded through BitmapUtils and stored as
 * PNG bytes. Direct image URLs are downloaded as well: GIFs as raw bytes capped at
 * MAX_IMAGE_BYTES, other images through BitmapUtils. Other types get only a content type label,
 * and a failed step yields a UrlMetadata built from just the URL and the current date.
 */
package com.pelsatix.messenger.util;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelsatix.messenger.model.UrlMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public final class UrlMetadataFetcher {

    private static final String CONTENT_LENGTH_HEADER = "Content-Length";

    private static final int HTTP_OK = 200;
    private static final int HTTP_METHOD_NOT_ALLOWED = 405;

    private static final int TIMEOUT_MS = 5000;

    /**
     * Sent by the requests in fetchUrlMetadata; the favicon probe in findIconUrl does not set a
     * user agent.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36";

    /**
     * These are used with String.matches, which must match the whole string, so the surrounding .*
     * lets "text/html; charset=utf-8" pass.
     */
    public static final String TEXT_HTML_PATTERN = ".*text/html.*";
    public static final String IMAGE_TYPE_PATTERN = ".*(image/png|image/x-png|image/jpeg|image/jpg|image/gif).*";
    public static final String GIF_PATTERN = ".*image/gif.*";
    public static final String PNG_JPEG_PATTERN = ".*(image/png|image/x-png|image/jpeg|image/jpg).*";

    /**
     * A paragraph whose text is shorter than this is skipped by the paragraph fallback in
     * findDescription.
     */
    private static final int MIN_DESCRIPTION_LENGTH = 20;

    private static final int ICON_SIZE_PX = 200;
    private static final int IMAGE_SIZE_PX = 200;

    private static final String PARAGRAPH_TAG = "p";
    private static final String IMAGE_TAG = "img";

    private static final String CONTENT_ATTR = "content";
    private static final String HREF_ATTR = "href";
    private static final String SRC_ATTR = "src";
    private static final String PROPERTY_ATTR = "property";
    private static final String NAME_ATTR = "name";
    private static final String ITEMPROP_ATTR = "itemprop";

    private static final String DESCRIPTION_ATTR = "description";
    private static final String IMAGE_VALUE = "image";

    private static final String OG_TITLE = "og:title";
    private static final String OG_DESCRIPTION = "og:description";
    private static final String OG_IMAGE = "og:image";
    private static final String OG_SITE_NAME = "og:site_name";

    private static final String ACCEPT_LANGUAGE_HEADER = "accept-language";
    private static final String LANG_JAPANESE = "ja";
    private static final String LANG_ENGLISH = "en";

    /**
     * A limit of 5,000,000 bytes, checked against Content-Length before an image download and
     * against the running total while a GIF is read.
     */
    private static final int MAX_IMAGE_BYTES = 5000000;

    private static final TaggedLogger LOGGER = TaggedLogger.forClass(UrlMetadataFetcher.class);

    private UrlMetadataFetcher() {
    }

    /**
     * imageSizePx sizes the page's og:image or itemprop image, iconSizePx sizes the icon, and
     * resizeImageSizePx sizes a non-GIF image when the URL itself is an image.
     */
    public static UrlMetadata fetchUrlMetadata(String url, int imageSizePx, int iconSizePx, int resizeImageSizePx) {
        // Set Accept-Language header based on device's locale.
        String language = Locale.getDefault().getLanguage();
        // Any locale other than Japanese is sent as English; for example, "fr" becomes "en".
        if (!language.equals(LANG_JAPANESE)) {
            language = LANG_ENGLISH;
        }

        // Download the metadata.
        LOGGER.debug("Downloading the URL metadata. URL = " + url);
        Connection.Response response;
        try {
            // HEAD learns the status and content type without the body. ignoreHttpErrors turns
            // error statuses into a response instead of an exception, and ignoreContentType keeps
            // non-HTML types from throwing.
            response = Jsoup.connect(url)
                    .userAgent(USER_AGENT)
                    .header(ACCEPT_LANGUAGE_HEADER, language)
                    .ignoreHttpErrors(true)
                    .ignoreContentType(true)
                    .timeout(TIMEOUT_MS)
                    .method(Connection.Method.HEAD)
                    .followRedirects(true)
                    .execute();
            // Only 200 counts as success, so a 204 or a 404 left after redirects ends here.
            int statusCode = response.statusCode();
            if (statusCode != HTTP_OK) {
                // Some servers do not allow method HEAD.
                if (statusCode == HTTP_METHOD_NOT_ALLOWED) {
                    LOGGER.debug("Method HEAD is not allowed in the URL. " + url);

                    // try to access and fetch the url as a method GET
                    response = Jsoup.connect(url)
                            .userAgent(USER_AGENT)
                            .header(ACCEPT_LANGUAGE_HEADER, language)
                            .ignoreHttpErrors(true)
                            .ignoreContentType(true)
                            .timeout(TIMEOUT_MS)
                            .followRedirects(true)
                            .execute();

                    // The GET response replaces the HEAD one, so the content type checked below
                    // comes from this GET.
                    statusCode = response.statusCode();

                    if (statusCode != HTTP_OK) {
                        LOGGER.debug("Could not access with method GET. StatusCode = " + statusCode + ". : " + url);
                        return new UrlMetadata(url, new Date());
                    }
                } else {
                    LOGGER.debug("Could not access with method HEAD. StatusCode = " + statusCode + ". : " + url);
                    return new UrlMetadata(url, new Date());
                }
            }

            // A missing Content-Type becomes "", which matches no pattern and falls into the
            // label-only branch.
            String contentType = response.contentType() != null ? response.contentType() : "";
            if (contentType.matches(TEXT_HTML_PATTERN)) {
                // HEAD gives no body, so HTML always needs this GET; after a 405 fallback the page
                // is downloaded twice.
                response = Jsoup.connect(url)
                        .userAgent(USER_AGENT)
                        .header(ACCEPT_LANGUAGE_HEADER, language)
                        .ignoreHttpErrors(true)
                        .ignoreContentType(true)
                        .timeout(TIMEOUT_MS)
                        .followRedirects(true)
                        .execute();

                if (response.statusCode() != HTTP_OK) {
                    LOGGER.debug("Could not access with method GET. StatusCode = " + response.statusCode() + ". : " + url);
                    return new UrlMetadata(url, new Date());
                }

                // doc.location() of this document later serves as the base for the site-name host
                // and the favicon origin.
                Document doc = response.parse();

                UrlMetadata message = new UrlMetadata(url, new Date());
                // The label holds the content type, the name holds the page title, and the title
                // holds the site name. Relative image and icon paths resolve against the requested
                // url, not the address reached after redirects.
                message.setLabel(contentType);
                message.setName(findTitle(doc));
                message.setDescription(findDescription(doc));
                message.setTitle(findSiteName(doc));
                message.setImage(fetchImageBytes(findImageUrl(doc, url), imageSizePx));
                message.setThumbnail(readBitmapBytes(findIconUrl(doc, url), iconSizePx));

                return message;
            } else if (contentType.matches(IMAGE_TYPE_PATTERN)) {
                // Without a Content-Length header the download goes ahead. In that case only the
                // GIF path enforces the byte limit, while reading.
                if (response.hasHeader(CONTENT_LENGTH_HEADER)) {
                    int length = Integer.parseInt(response.header(CONTENT_LENGTH_HEADER));
                    if (length > MAX_IMAGE_BYTES) {
                        LOGGER.debug("The url image size is larger than the max size. : " + url);
                        return new UrlMetadata(url, new Date());
                    }
                }

                // Uses the final address after redirects rather than the requested url.
                byte[] bytes = downloadImageBytes(response.url().toString(), resizeImageSizePx, contentType);
                if (bytes == null) {
                    LOGGER.debug("The url image could not download. " + url);
                    return new UrlMetadata(url, new Date());
                }

                UrlMetadata message = new UrlMetadata(url, new Date());
                message.setLabel(contentType);
                message.setImage(bytes);

                return message;
            } else {
                // For example, application/pdf yields metadata with just the label set.
                UrlMetadata message = new UrlMetadata(url, new Date());
                message.setLabel(contentType);
                return message;
            }
        } catch (IOException e) {
            // Covers every IOException from the requests and the parse, including a timeout after
            // TIMEOUT_MS.
            LOGGER.debug("Could not access. : " + url);
            return new UrlMetadata(url, new Date());
        }
    }

    private static String findSiteName(Document doc) {
        Elements tags = doc.getElementsByAttributeValue(PROPERTY_ATTR, OG_SITE_NAME);
        if (tags.hasAttr(CONTENT_ATTR)) {
            return tags.attr(CONTENT_ATTR);
        }
        return Uri.parse(doc.location()).getHost();
    }

    /**
     * An og:title with empty content is still returned here; only findDescription skips empty
     * values.
     */
    private static String findTitle(Document doc) {
        Elements titleTags = doc.getElementsByAttributeValue(PROPERTY_ATTR, OG_TITLE);
        if (titleTags.hasAttr(CONTENT_ATTR)) {
            return titleTags.attr(CONTENT_ATTR);
        }
        return doc.title();
    }

    /**
     * Tries og:description, then property="description", then name="description", skipping empty
     * values. After that it takes the first paragraph with at least 20 characters: a 12-character
     * paragraph is passed over. Returns "" if nothing fits.
     */
    private static String findDescription(Document doc) {
        Elements descriptionTags = doc.getElementsByAttributeValue(PROPERTY_ATTR, OG_DESCRIPTION);
        if (descriptionTags.hasAttr(CONTENT_ATTR) &&
                descriptionTags.attr(CONTENT_ATTR).length() > 0) {
            return descriptionTags.attr(CONTENT_ATTR);
        }

        descriptionTags = doc.getElementsByAttributeValue(PROPERTY_ATTR, DESCRIPTION_ATTR);
        if (descriptionTags.hasAttr(CONTENT_ATTR) &&
                descriptionTags.attr(CONTENT_ATTR).length() > 0) {
            return descriptionTags.attr(CONTENT_ATTR);
        }

        descriptionTags = doc.getElementsByAttributeValue(NAME_ATTR, DESCRIPTION_ATTR);
        if (descriptionTags.hasAttr(CONTENT_ATTR) &&
                descriptionTags.attr(CONTENT_ATTR).length() > 0) {
            return descriptionTags.attr(CONTENT_ATTR);
        }

        // pタグから説明を探す
        for (Element p : doc.getElementsByTag(PARAGRAPH_TAG)) {
            if (!p.hasText()) {
                continue;
            }
            String description = p.text();
            if (description.length() >= MIN_DESCRIPTION_LENGTH) {
                return description;
            }
        }
        return "";
    }


    /**
     * Return an image url with each following precedence:
     * 1. the url linked to og:image.
     * 2. the url which has content value linked to itemprop='image'.
     * Return an empty string if none is found.
     *
     * @param doc document to search images
     * @return image url or an empty string
     */
    private static String findImageUrl(Document doc, String baseUrl) {
        // 1. the url linked to og:image.
        Elements tags = doc.getElementsByAttributeValue(PROPERTY_ATTR, OG_IMAGE);
        if (tags.hasAttr(CONTENT_ATTR)) {
            String imageUrl = resolveUrl(tags.attr(CONTENT_ATTR), baseUrl);
            if (imageUrl != null) return imageUrl;
        }

        // 2. the url which has content value linked to itemprop='image'.
        Elements elements = doc.getElementsByAttributeValue(ITEMPROP_ATTR, IMAGE_VALUE);
        // Searches the whole document and returns the first itemprop="image" element whose content
        // resolves to a non-empty URL.
        for (Node element : elements) {
            if (!element.hasAttr(CONTENT_ATTR)) {
                continue;
            }

            String src = resolveUrl(element.attr(CONTENT_ATTR), baseUrl);
            if (StringUtils.isNotEmpty(src)) {
                return src;
            }
        }

        return "";
    }

    /**
     * Returns null for an empty URL or a failed download; otherwise the bitmap is re-encoded as
     * PNG.
     */
    public static byte[] fetchImageBytes(String imageUrl, int imageSizePx) {
        if (StringUtils.isEmpty(imageUrl)) return null;

        Bitmap image = BitmapUtils.downloadBitmap(imageUrl, imageSizePx);
        if (image == null) return null;

        return BitmapUtils.toPngBytes(image);
    }

    private static String findIconUrl(Document doc, String baseUrl) {
        // Any link in the head whose href matches the .ico or .png pattern is taken, whatever its
        // rel.
        Elements payloadLinks = doc.head().select("link[href~=.*\\.(ico|png)]");

        for (Node element : payloadLinks) {
            if (element != null && element.hasAttr(HREF_ATTR)) {
                String iconUrl = resolveUrl(element.attr(HREF_ATTR), baseUrl);
                if (StringUtils.isNotEmpty(iconUrl)) return iconUrl;
            }
        }

        // Second choice: a meta itemprop="image" in the head.
        Elements payloadMeta = doc.head().select("meta[itemprop=image]");
        for (Node element : payloadMeta) {
            if (element != null && element.hasAttr(CONTENT_ATTR)) {
                String iconUrl = resolveUrl(element.attr(CONTENT_ATTR), baseUrl);
                if (StringUtils.isNotEmpty(iconUrl)) return iconUrl;
            }
        }

        try {
            // Last choice: probe origin/favicon.ico on the document's final location. Only a 200
            // answer adopts it, and errors, including MalformedURLException, fall through to "".
            String origin = getOrigin(doc.location());
            String iconUrl = origin + "/favicon.ico";

            Connection.Response response = Jsoup.connect(iconUrl)
                    .ignoreContentType(true)
                    .timeout(TIMEOUT_MS)
                    .execute();

            if (response.statusCode() == HTTP_OK) {
                return iconUrl;
            }
        } catch (IOException e) {
            // ignore
        }

        return "";
    }

    private static String getOrigin(String urlStr) throws MalformedURLException {
        URL url = new URL(urlStr);
        String ret = url.getProtocol() + "://" + url.getHost();
        return url.getPort() >= 0 ? (ret + ":" + url.getPort()) : ret;
    }

    private static byte[] readBitmapBytes(String url, int iconSize) {
        if (StringUtils.isEmpty(url)) return null;

        Bitmap image = BitmapUtils.downloadBitmap(url, iconSize);
        if (image == null) return null;

        return BitmapUtils.toPngBytes(image);
    }

    /**
     * A GIF is returned as the downloaded bytes without re-encoding, with the size limit applied
     * in readAllBytes; other types go through fetchImageBytes and come back as PNG.
     */
    private static byte[] downloadImageBytes(String imageUrl, int imageSize, String contentType) {
        if (StringUtils.isEmpty(imageUrl)) return null;

        byte[] buffer;
        if (contentType.matches(GIF_PATTERN)) {
            InputStream stream = openUrlStream(imageUrl);
            if (stream == null) return null;

            try {
                buffer = readAllBytes(stream);
            } catch (IOException e) {
                return null;
            } finally {
                // The stream is closed on every path once it has been opened, including when the
                // size limit throws.
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        else {
            return fetchImageBytes(imageUrl, imageSize);
        }

        return buffer;
    }

    /**
     * Absolute http/https paths are returned unchanged. Otherwise the referer loses its query,
     * gains a trailing slash when it has no path, and resolves the path. For example, a referer
     * ending in /a/b.html?q=1 becomes /a/b.html, so img.png resolves to /a/img.png. Returns "" on
     * URISyntaxException.
     */
    private static String resolveUrl(String relativePath, String refererUrl) {
        // Only these exact prefixes count as absolute. A protocol-relative "//cdn.ex.com/a.png"
        // goes through URI.resolve and takes the referer's scheme.
        if (relativePath.indexOf("http://") == 0
                || relativePath.indexOf("https://") == 0) {
            return relativePath;
        }

        // Remove the query string from url.
        if (refererUrl.contains(StringUtils.QUESTION_MARK)) {
            // Cutting at the last '?' also drops any fragment that follows it.
            int index = refererUrl.lastIndexOf(StringUtils.QUESTION_MARK);
            refererUrl = refererUrl.substring(0, index);
        }

        // Append a slash to the end of a url without a path.
        int index = refererUrl.lastIndexOf("/");
        // A slash is appended when the last '/' is one of the scheme's "//", including when there is
        // no slash at all (index -1).
        if (index < refererUrl.indexOf("//") + 2) {
            refererUrl += "/";
        }

        // Resolve the relative path
        String resolveUrl = "";
        try {
            // The URI constructor rejects illegal characters such as spaces, and in that case the
            // method returns "".
            URI refererUri = new URI(refererUrl);
            resolveUrl = refererUri.resolve(relativePath).toString();
        } catch (URISyntaxException e) {
            // ignore
        }

        return resolveUrl;
    }

    /**
     * Returns null on any IOException; the caller owns the returned stream and must close it.
     */
    private static InputStream openUrlStream(String imageUrl) {
        InputStream stream;
        try {
            URL url = new URL(imageUrl);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            stream = connection.getInputStream();
        } catch (IOException e) {
            return null;
        }

        return stream;
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBufferStream = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        long total = 0;
        // Reads in 1024-byte chunks and throws once the total passes MAX_IMAGE_BYTES. For example,
        // a 5,000,001-byte body fails on the chunk that crosses the limit, and downloadImageBytes
        // turns that into null.
        while ((len = inputStream.read(buffer)) != -1) {
            total += len;
            if (total > MAX_IMAGE_BYTES) {
                throw new IOException("The image size is larger than the max size.");
            }
            byteBufferStream.write(buffer, 0, len);
        }

        return byteBufferStream.toByteArray();
    }

}
