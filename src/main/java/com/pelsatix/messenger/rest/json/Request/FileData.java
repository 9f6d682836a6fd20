/*
 * A read-only JSON model of a file's id, name and MIME type. Jackson skips unknown properties when
 * reading it, and toString prints all three values for debug logs.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class FileData {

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
        // This produces "FileData:id=... name=... mimeType=... " plus a newline, and a null field
        // prints as null.
        DebugStringBuilder builder = DebugStringBuilder.create(FileData.class.getSimpleName());
        builder.appendField("id", id);
        builder.appendField("name", name);
        builder.appendField("mimeType", mimeType);
        return builder.build();
    }
}
