/*
 * Turns strings of the form "/system <id> <args...>" into localized text, following the same steps
 * as MessageParser but with its own registry. Builders are stored by id, and parse takes the
 * second space-separated token as the id and the rest as arguments. An unknown id, a missing id or
 * a builder exception leaves the message unchanged. isShakeMessage is a separate prefix test that
 * does not use the registry.
 */
package com.pelsatix.messenger.message;

import android.content.Context;

import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.HashMap;
import java.util.Map;

public final class SystemMessageParser {

    private static final TaggedLogger LOG = TaggedLogger.forClass(SystemMessageParser.class);

    /**
     * One builder per id; a later register call with the same id overwrites the earlier builder.
     */
    private final Map<String, MessageBuilder> builders = new HashMap<String, MessageBuilder>();

    /**
     * The prefix includes the trailing space, so "/system SYSMSG_SHAKE_SEND" with nothing after it
     * returns false.
     */
    public static boolean isShakeMessage(String message) {
        boolean result = false;
        if (StringUtils.isEmpty(message)) {
        } else {
            result = message.startsWith("/system SYSMSG_SHAKE_SEND ");
        }
        return result;
    }

    public static boolean isSystemMessage(String message) {
        boolean result = false;
        if (StringUtils.isEmpty(message)) {
        } else {
            result = message.startsWith("/system ");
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
        if (isSystemMessage(result)) {
            // "/system SYSMSG_MUC_INVITE alice bob carol" gives the id SYSMSG_MUC_INVITE and the
            // args ["alice","bob","carol"].
            String[] parts = result.split(" ");
            if (parts.length < 2) {
                LOG.warn("System message ID is missing");
            } else {
                String id = parts[1];
                MessageBuilder builder = builders.get(id);
                if (builder == null) {
                    LOG.warn("SystemMessageBuilder was not found: id=" + id);
                } else {
                    // Everything after the id becomes an argument; two parts give an empty array.
                    String[] args = new String[parts.length - 2];
                    if (2 < parts.length) {
                        System.arraycopy(parts, 2, args, 0, args.length);
                    }
                    try {
                        result = builder.build(context, (Object[]) args);
                    } catch (Exception e) {
                        LOG.error("Failed to parse systemMessage: message=" + result, e);
                        // Falls back to showing the raw system message text.
                        result = message;
                    }
                }
            }
        }
        return result;
    }
}
