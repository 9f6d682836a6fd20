/*
 * Describes a user as returned by the server: identity fields (jid, id, unique key, name, kana), a
 * bot flag, a version with a flag saying an upgrade is needed, the belongTos entries, password
 * info, name-value settings and a talk menu. The static nested classes model the menu, its actions
 * and the settings, while belongTos and passwordInfo use JSON types declared inside
 * UserRestService. Jackson fills every field from the response and skips unknown keys. Only
 * Setting can be changed after parsing, through its setters.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;
import com.pelsatix.messenger.rest.service.UserRestService;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class User {

    /**
     * The element type is declared inside UserRestService, so changing that nested type changes
     * how this field is parsed.
     */
    private List<UserRestService.JsonBelongTo> belongTos;
    /**
     * The explicit name keeps the JSON key isBot, whereas the getter isBot() alone gives Jackson
     * the property name bot.
     */
    @JsonProperty("isBot")
    private boolean isBot;
    private String jid;
    private String kana;
    private List<TalkMenu> menu;
    private String name;
    private UserRestService.JsonPasswordInfo passwordInfo;
    private List<Setting> settings;
    private String uniqueKey;
    /**
     * The JSON key is id; it is stored as userId, and toString prints it under userId.
     */
    @JsonProperty("id")
    private String userId;
    /**
     * Primitive, so a missing key reads as 0.
     */
    private int version;
    /**
     * Binds the JSON key isVersionUpNeeded to a field without the prefix; toString prints it under
     * isVersionUpNeeded again.
     */
    @JsonProperty("isVersionUpNeeded")
    private boolean versionUpNeeded;

    public List<UserRestService.JsonBelongTo> getBelongTos() {
        return belongTos;
    }

    public String getJid() {
        return jid;
    }

    public String getKana() {
        return kana;
    }

    public List<TalkMenu> getMenu() {
        return menu;
    }

    public String getName() {
        return name;
    }

    public UserRestService.JsonPasswordInfo getPasswordInfo() {
        return passwordInfo;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getUserId() {
        return userId;
    }

    public int getVersion() {
        return version;
    }

    public boolean isBot() {
        return isBot;
    }

    public boolean isVersionUpNeeded() {
        return versionUpNeeded;
    }

    /**
     * Labelled scalar fields come first, then belongTos, passwordInfo, settings and menu without
     * labels, and version is appended last.
     */
    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(User.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("userId", userId);
        builder.appendField("uniqueKey", uniqueKey);
        builder.appendField("name", name);
        builder.appendField("kana", kana);
        builder.appendField("isVersionUpNeeded", versionUpNeeded);
        builder.appendField("isBot", isBot);
        builder.appendList(belongTos);
        builder.appendObject(passwordInfo);
        builder.appendList(settings);
        builder.appendList(menu);
        builder.appendField("version", version);
        return builder.build();
    }

    /**
     * One action inside a TalkMenu. All fields are strings except order, an int that defaults to 0
     * when absent; nothing here sorts by it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class TalkMenuAction {

        private String data;
        private String hint;
        private String icon;
        private String label;
        private int order;
        private String token;
        private String type;
        private String value;

        public String getData() {
            return data;
        }

        public String getHint() {
            return hint;
        }

        public String getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

        public int getOrder() {
            return order;
        }

        public String getToken() {
            return token;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(TalkMenuAction.class.getSimpleName());
            builder.appendField("type", type);
            builder.appendField("label", label);
            builder.appendField("value", value);
            builder.appendField("icon", icon);
            builder.appendField("hint", hint);
            builder.appendField("token", token);
            builder.appendField("data", data);
            builder.appendField("order", order);
            return builder.build();
        }
    }

    /**
     * A titled group of TalkMenuAction entries; order is stored as given, and the actions list
     * keeps the order of the JSON array.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class TalkMenu {

        private List<TalkMenuAction> actions;
        private int order;
        private String title;

        public List<TalkMenuAction> getActions() {
            return actions;
        }

        public int getOrder() {
            return order;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(TalkMenu.class.getSimpleName());
            builder.appendField("title", title);
            builder.appendField("order", order);
            builder.appendList(actions);
            return builder.build();
        }
    }

    /**
     * A name-value pair from the settings list; both JSON key names are given explicitly even
     * though they equal the field names.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Setting {

        @JsonProperty("name")
        private String name;

        @JsonProperty("value")
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /**
         * Unlike the other nested types, Setting has setters, so its values can be changed after
         * parsing or set on an instance built in code.
         */
        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(Setting.class.getSimpleName());
            builder.appendField("name", name);
            builder.appendField("value", value);
            return builder.build();
        }
    }
}
