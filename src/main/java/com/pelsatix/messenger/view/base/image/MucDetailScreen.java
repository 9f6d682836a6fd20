package com.pelsatix.messenger.view.base.image;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Reads what the content resolver knows of a picked image.
 */
public final class MucDetailScreen {

    private MucDetailScreen() {
    }

    /**
     * Returns null when the resolver gives no MIME type for the document.
     */
    public static MemberHolder from(Fragment fragment, Uri uri) {
        String type = fragment.requireContext().getContentResolver().getType(uri);
        if (type == null) {
            return null;
        }
        return new MemberHolder(type);
    }

    public static final class MemberHolder {

        private final String type;

        MemberHolder(String type) {
            this.type = type;
        }

        /**
         * The MIME type, for example "image/png".
         */
        public String getType() {
            return type;
        }
    }
}
