/*
 * Maps between MIME type strings, the MimeType enum and file extensions. The enum contains both
 * standard types and custom text/x.* values that the messaging code uses as render hints, and it
 * looks values up through a map filled when the enum class initializes. File extensions resolve
 * through a fixed lowercase map. The list of image types is computed once by prefix scan and
 * exposed read-only.
 */
package com.pelsatix.messenger.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MimeTypeUtils {

    public enum MimeType {
        UNKNOWN("application/octet-stream"),
        IMAGE_JPEG("image/jpeg"),
        IMAGE_PNG("image/png"),
        IMAGE_GIF("image/gif"),
        IMAGE_BMP("image/bmp"),
        VIDEO_MP4("video/mp4"),
        PDF("application/pdf"),
        MESSAGE_RFC822("message/rfc822"),
        APPLICATION_X_PKCS12("application/x-pkcs12"),

        TEXT_PLAIN("text/plain"),
        TEXT_CMTEXT("text/x.cmtext"),
        TEXT_STAMP("text/x.stamp"),
        TEXT_BUTTON_HORIZONTAL("text/x.template-button-horizontal"),
        TEXT_BUTTON_VERTICAL("text/x.template-button-vertical"),
        TEXT_DROP_DOWN_BUTTON("text/x.template-drop-down-button"),
        TEXT_CAROUSEL("text/x.template-carousel");

        /**
         * Filled in the static block after all constants exist, so every constant's value maps
         * back to itself.
         */
        private static final Map<String, MimeType> mimeTypesByValue = new HashMap<>();

        static {
            for (MimeType mimeType : MimeType.values()) {
                mimeTypesByValue.put(mimeType.getValue(), mimeType);
            }
        }

        private final String value;

        MimeType(String value) {
            this.value = value;
        }

        /**
         * Never returns null: any unregistered string, including null, yields UNKNOWN, for example
         * "image/webp" gives UNKNOWN.
         */
        public static MimeType getByValue(String value) {
            MimeType mimeType = mimeTypesByValue.get(value);
            if (mimeType == null) {
                mimeType = UNKNOWN;
            }
            return mimeType;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only the extensions listed below resolve, so for example "bmp" has no entry even though
     * IMAGE_BMP exists.
     */
    private static final Map<String, MimeType> mimeTypesByExtension;

    static {
        mimeTypesByExtension = new HashMap<>();
        mimeTypesByExtension.put("jpeg", MimeType.IMAGE_JPEG);
        mimeTypesByExtension.put("jpg", MimeType.IMAGE_JPEG);
        mimeTypesByExtension.put("png", MimeType.IMAGE_PNG);
        mimeTypesByExtension.put("gif", MimeType.IMAGE_GIF);
        mimeTypesByExtension.put("mp4", MimeType.VIDEO_MP4);

        mimeTypesByExtension.put("txt", MimeType.TEXT_PLAIN);
        mimeTypesByExtension.put("log", MimeType.TEXT_PLAIN);
        mimeTypesByExtension.put("pdf", MimeType.PDF);
        mimeTypesByExtension.put("pfx", MimeType.APPLICATION_X_PKCS12);
    }

    /**
     * Evaluated once at class load; the prefix scan follows declaration order, giving IMAGE_JPEG,
     * IMAGE_PNG, IMAGE_GIF and IMAGE_BMP.
     */
    private static List<MimeType> imageMimeTypes = Collections.unmodifiableList(getMimeTypesByPrefix("image/"));

    private MimeTypeUtils() {
    }

    /**
     * Get mime types for image.
     *
     * @return Immutable list.
     */
    public static List<MimeType> getImageMimeTypes() {
        return imageMimeTypes;
    }

    /**
     * An empty segment gives UNKNOWN, but a non-empty extension with no map entry gives null, so
     * callers must handle both results.
     */
    public static MimeType getMimeTypeByExtension(String filePath) {
        String ext = SimpleNameUtil.getLastSegment(filePath);
        if (StringUtils.isEmpty(ext)) {
            return MimeType.UNKNOWN;
        }
        // Locale.ROOT lowercasing lets "JPG" match the "jpg" key regardless of the device locale.
        ext = ext.toLowerCase(Locale.ROOT);
        return mimeTypesByExtension.get(ext);
    }

    /**
     * Returns matches in enum declaration order; when nothing matches, the shared immutable empty
     * list comes back instead of null.
     */
    public static List<MimeType> getMimeTypesByPrefix(String prefix) {
        ArgumentValidator.checkNotNull(prefix, "prefix");

        List<MimeType> mimeTypes = null;
        for (MimeType mimeType : MimeType.values()) {
            if (mimeType.getValue().startsWith(prefix)) {
                if (mimeTypes == null) {
                    mimeTypes = new LinkedList<>();
                }
                mimeTypes.add(mimeType);
            }
        }
        // The list is created only on the first match, so a prefix with no matches allocates
        // nothing before nullToEmptyList substitutes the empty list.
        return CollectionChecks.nullToEmptyList(mimeTypes);
    }
}
