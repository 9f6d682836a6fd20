package com.pelsatix.messenger.constants;

public class CustomUrlScheme {

    public enum Protocol {
        CM("cm://"),
        LM("lm://");

        private final String value;

        Protocol(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Path {
        TALKS("talks/"),
        LOM("lom/"),
        OIDC("oidc?");

        private final String value;

        Path(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static String talkPattern = "((" + Protocol.CM.getValue() + "|" + Protocol.LM.getValue() + ")" + Path.TALKS.getValue() + "([^\\s\u3000\\(\\)\\{\\}\\[\\]]+))";
    public static String lomPattern = "((" + Protocol.CM.getValue() + "|" + Protocol.LM.getValue() + ")" + Path.LOM.getValue() + "([^\\s\u3000\\(\\)\\{\\}\\[\\]]+))";

    /**
     * Matches only the scheme plus "lom/", with nothing required after it.
     */
    public static String lomPrefixPattern = "((" + Protocol.CM.getValue() + "|" + Protocol.LM.getValue() + ")" + Path.LOM.getValue() + ")";
    public static String oidcPattern = "((" + Protocol.CM.getValue() + "|" + Protocol.LM.getValue() + ")" + Path.OIDC.getValue() + ")";

    public static String createTalkUrl(String username) {
        return Protocol.LM.getValue() + Path.TALKS.getValue() + username;
    }
}
