/*
 * Turns strings of the form "/normal <id> <args...>" into localized text. Builders are registered
 * by id into a map. parse splits the message on spaces, looks up the builder by the second token
 * and passes the remaining tokens as arguments. A message that lacks the prefix, has no id, names
 * an unknown id, or whose builder throws is returned unchanged.
 */
package com.pelsatix.messenger.message;

import android.content.Context;

import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.HashMap;
import java.util.Map;

public final class MessageParser {

    private static final TaggedLogger LOG = TaggedLogger.forClass(MessageParser.class);

    /**
     * One builder per id; registering a second builder with the same id replaces the first.
     */
    private final Map<String, MessageBuilder> builders = new HashMap<String, MessageBuilder>();

    public static boolean isNormalMessage(String message) {
        boolean result = false;
        if (StringUtils.isEmpty(message)) {
        } else {
            result = message.startsWith("/normal ");
        }
        return result;
    }

    public void register(MessageBuilder builder) {
        ArgumentValidator.checkNotNull(builder, "builder");
        builders.put(builder.getId(), builder);
    }

    public String parse(Context context, String message) {
        ArgumentValidator.checkNotNull(context, "context");
        String result = message;
        if (isNormalMessage(result)) {
            // "/normal X a b" splits into ["/normal","X","a","b"]; "/normal " yields only
            // ["/normal"] because split drops trailing empty tokens.
            String[] parts = result.split(" ");
            if (parts.length < 2) {
                LOG.warn("message ID is missing");
            } else {
                String id = parts[1];
                MessageBuilder builder = builders.get(id);
                if (builder == null) {
                    LOG.warn("MessageBuilder was not found: id=" + id);
                } else {
                    // With exactly two parts the array is empty, so the builder receives zero
                    // arguments; four parts give args ["a","b"].
                    String[] args = new String[parts.length - 2];
                    if (2 < parts.length) {
                        System.arraycopy(parts, 2, args, 0, args.length);
                    }
                    try {
                        result = builder.build(context, (Object[]) args);
                    } catch (Exception e) {
                        LOG.error("Failed to parse Message: message=" + result, e);
                        // When building fails, the raw message is returned rather than the error.
                        result = message;
                    }
                }
            }
        }
        return result;
    }
}
