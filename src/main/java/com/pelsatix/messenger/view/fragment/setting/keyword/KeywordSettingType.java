/*
 * Maps each keyword setting to its stored string key: a keyword, highlight and notification key
 * each for chats (SUC) and rooms (MUC), as KeywordEditFragment picks them.
 */
package com.pelsatix.messenger.view.fragment.setting.keyword;

public enum KeywordSettingType {
    CHAT_KEYWORDS("chatKeywords"),
    CHAT_HIGHLIGHT_ENABLED("chatKeywordsHighlightEnabled"),
    CHAT_KEYWORD_NOTIFICATION_ENABLED("chatKeywordsNotificationEnabled"),
    ROOM_KEYWORDS("roomKeywords"),
    ROOM_HIGHLIGHT_ENABLED("roomKeywordsHighlightEnabled"),
    ROOM_KEYWORD_NOTIFICATION_ENABLED("roomKeywordsNotificationEnabled"),
    ;

    private String key;

    KeywordSettingType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
