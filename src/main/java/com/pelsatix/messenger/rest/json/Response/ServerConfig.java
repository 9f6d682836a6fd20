/*
 * Holds server configuration parsed from a JSON response, split into an authentication section and
 * an XMPP connection section, each in its own nested class. Unknown JSON keys are ignored at every
 * level, so extra fields in the response do not stop parsing. Whole sections can be replaced
 * through the outer setters, while the nested classes have getters only, and each toString passes
 * its fields to DebugStringBuilder in the order listed there.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ServerConfig {

    private Authentication authentication;
    private Xmpp xmpp;

    public Authentication getAuthentication() {
        return authentication;
    }

    public Xmpp getXmpp() {
        return xmpp;
    }

    /**
     * Setters exist only on the outer object, so code can swap a whole section but cannot change
     * single values inside one.
     */
    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public void setXmpp(Xmpp xmpp) {
        this.xmpp = xmpp;
    }

    /**
     * Appends xmpp before authentication, the reverse of field declaration order.
     */
    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(ServerConfig.class.getSimpleName());
        builder.appendField("xmpp", xmpp);
        builder.appendField("authentication", authentication);
        return builder.build();
    }

    /**
     * Authentication settings with getters only, so their values come solely from the parsed JSON.
     * The class is a non-static inner class, so each instance is tied to an enclosing ServerConfig
     * instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public final class Authentication {

        private String forgotPasswordUrl;
        private String method;

        public String getForgotPasswordUrl() {
            return forgotPasswordUrl;
        }

        public String getMethod() {
            return method;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(Authentication.class.getSimpleName());
            builder.appendField("forgotPasswordUrl", forgotPasswordUrl);
            builder.appendField("method", method);
            return builder.build();
        }
    }

    /**
     * XMPP connection settings. keepAliveInterval and port are primitive ints, so a key missing
     * from the JSON leaves them at 0 rather than null, and a caller cannot tell an absent value
     * from a real zero.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public final class Xmpp {

        private String domain;
        private String hostName;
        private int keepAliveInterval;
        private int port;

        public String getDomain() {
            return domain;
        }

        public String getHostName() {
            return hostName;
        }

        public int getKeepAliveInterval() {
            return keepAliveInterval;
        }

        public int getPort() {
            return port;
        }

        @Override
        public String toString() {
            DebugStringBuilder builder = DebugStringBuilder.create(Xmpp.class.getSimpleName());
            builder.appendField("domain", domain);
            builder.appendField("hostName", hostName);
            builder.appendField("port", port);
            builder.appendField("keepAliveInterval", keepAliveInterval);
            return builder.build();
        }
    }
}
