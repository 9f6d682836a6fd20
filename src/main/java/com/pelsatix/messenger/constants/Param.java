/*
 * Holds the literal double-brace placeholder tokens, such as {{UserID}}, that the Key constants
 * expose through getValue; only the token text is defined here, and nothing substitutes it.
 */
package com.pelsatix.messenger.constants;

public class Param {

    public enum Key {
        USER_ID("{{UserID}}"),
        USER_NAME("{{UserName}}"),
        B64EP("{{Base64EncodedPassword}}"),
        PASSWORD("{{Password}}"),
        JID("{{JID}}"),
        ORG_ID("{{OrganizationID}}"),
        ORG_NAME("{{OrganizationName}}"),
        UNIQUE_KEY("{{UniqueKey}}");

        private final String value;

        Key(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
