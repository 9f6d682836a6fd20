package com.pelsatix.messenger.view.fragment.muc;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.fragment.app.Fragment;

/**
 * Reads what the content resolver knows of a document picked for sending: its name, size and
 * MIME type.
 */
public final class MucDetailScreen {

    private MucDetailScreen() {
    }

    /**
     * Returns null when the resolver gives no MIME type or no row for the document.
     */
    public static MemberHolder fromUri(Fragment fragment, Uri uri) {
        String type = fragment.requireContext().getContentResolver().getType(uri);
        if (type == null) {
            return null;
        }
        Cursor cursor = fragment.requireContext().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            String fileName = nameIndex < 0 ? uri.getLastPathSegment() : cursor.getString(nameIndex);
            long size = sizeIndex < 0 || cursor.isNull(sizeIndex) ? 0 : cursor.getLong(sizeIndex);
            return new MemberHolder(fileName, size, type);
        } finally {
            cursor.close();
        }
    }

    public static final class MemberHolder {

        private final String fileName;

        private final long size;

        private final String mimeType;

        MemberHolder(String fileName, long size, String mimeType) {
            this.fileName = fileName;
            this.size = size;
            this.mimeType = mimeType;
        }

        /**
         * The display name the provider gives, used as the name of the sent file.
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * The size in bytes, 0 when the provider does not know it.
         */
        public long getSize() {
            return size;
        }

        /**
         * The MIME type, for example "image/png".
         */
        public String getMimeType() {
            return mimeType;
        }

        /**
         * The MIME type the file is sent with.
         */
        public String getType() {
            return mimeType;
        }

        /**
         * Name, type and size in one line, for logs.
         */
        public String getDescription() {
            return fileName + " (" + mimeType + ", " + size + " bytes)";
        }
    }
}
