package com.pelsatix.messenger.view.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;

public class ClipboardHelper {

    public static void copyTextToClipboard(String text, Context context) {
        // Builds a plain-text clip with the fixed label "text_data"; setPrimaryClip replaces
        // whatever the clipboard held. A null context fails in the clipboard lookup.
        ClipData.Item item = new ClipData.Item(text);
        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        // Create a new ClipData using the specified label with a single-item set of data.
        ClipData clipData = new ClipData(
                new ClipDescription("text_data", mimeTypes),
                item);
        // Set the data.
        SystemServices.getClipboardManager(context).setPrimaryClip(clipData);
    }
}
