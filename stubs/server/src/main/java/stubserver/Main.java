/*
 * STAND-IN SERVER, for local runs and tests only: it is not the app's real server. It serves, on
 * this machine, the XMPP service (Apache Vysper: STARTTLS, SASL, presence, messages, MUC, ping, and
 * the app's own IQs) and the REST API the app calls, both answering from an in-memory model seeded
 * from data.json and changed by what the app writes.
 *
 * Settings (argument name=value, or system property stub.name): host (default localhost; also the
 * XMPP domain), xmppPort (5222), httpPort (8080), data (stubs/server/data.json), truststore (where
 * the generated server certificate is written as a JKS trust store; default
 * java.io.tmpdir/stub-server-truststore.jks, password "changeit").
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Room;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.RoomType;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Main {

    static final String L = "http://xmpp.legendapl.com/protocol";
    static final ObjectMapper JSON = new ObjectMapper();

    static String host;
    static String mucDomain;
    static int xmppPort;
    static ObjectNode data;
    /** Messages of every talk: stanzaId, from, to (bare jids), type chat or groupchat, body, timestamp. */
    static final List<ObjectNode> messages = new ArrayList<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** user jid + " " + talk jid -> timestamp up to which the user has read that talk. */
    static final Map<String, Long> readMarks = new ConcurrentHashMap<>();
    static final Map<String, ObjectNode> terminals = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                opts.put(arg.substring(0, eq).replaceFirst("^-+", ""), arg.substring(eq + 1));
            }
        }
        Function<String, String> opt = name -> opts.getOrDefault(name, System.getProperty("stub." + name));
        host = or(opt.apply("host"), "localhost");
        mucDomain = "conference." + host;
        xmppPort = Integer.parseInt(or(opt.apply("xmppPort"), "5222"));
        int httpPort = Integer.parseInt(or(opt.apply("httpPort"), "8080"));
        File dataFile = new File(or(opt.apply("data"), "stubs/server/data.json"));
        if (!dataFile.exists()) {
            dataFile = new File("data.json");
        }
        data = (ObjectNode) JSON.readTree(dataFile);
        File trustStore = new File(or(opt.apply("truststore"),
                new File(System.getProperty("java.io.tmpdir"), "stub-server-truststore.jks").getPath()));
        for (JsonNode m : data.path("messages")) {
            record(jid(m.get("from").asText()), roomOrUserJid(m.get("to").asText()), m.get("body").asText(),
                    Instant.parse(m.get("time").asText()).toEpochMilli(), null);
        }
        startXmpp(createKeyStore(trustStore));
        startHttp(httpPort);
        System.out.println("Stand-in server: XMPP " + host + ":" + xmppPort + ", REST http://" + host + ":" + httpPort
                + ", trust store " + trustStore.getAbsolutePath());
    }

    static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    static String jid(String login) {
        return login.contains("@") ? login : login + "@" + host;
    }

    static String roomOrUserJid(String node) {
        return findRoom(node) != null ? node + "@" + mucDomain : jid(node);
    }

    // ------------------------------------------------------------------ key store

    /** Makes a JKS key store for the host with keytool, and writes its certificate as a trust store. */
    static File createKeyStore(File trustStore) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("stub-server").toFile();
        File keyStore = new File(dir, "server.jks");
        File cert = new File(dir, "server.cer");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        String san = host.matches("[0-9.]+") ? "ip:" + host : "dns:" + host + ",ip:127.0.0.1";
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=" + host, "-ext", "SAN=" + san, "-storetype", "JKS", "-keystore", keyStore.getPath(),
                "-storepass", "stubpass", "-keypass", "stubpass");
        run(keytool, "-exportcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", "stubpass",
                "-file", cert.getPath());
        trustStore.delete();
        run(keytool, "-importcert", "-noprompt", "-alias", "stub-server", "-file", cert.getPath(), "-storetype", "JKS",
                "-keystore", trustStore.getPath(), "-storepass", "changeit");
        return keyStore;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out);
        }
    }

    // ------------------------------------------------------------------ XMPP

    static Conference conference;

    static void startXmpp(File keyStore) throws Exception {
        XMPPServer server = new XMPPServer(host);
        MemoryStorageProviderRegistry providers = new MemoryStorageProviderRegistry();
        providers.add(new MemoryOfflineStorageProvider());
        AccountManagement accounts = (AccountManagement) providers.retrieve(AccountManagement.class);
        for (JsonNode user : data.path("users")) {
            accounts.addUser(EntityImpl.parse(jid(user.get("login").asText())), user.get("password").asText());
        }
        server.setStorageProviderRegistry(providers);
        server.setTLSCertificateInfo(keyStore, "stubpass");
        server.addEndpoint(new LocalEndpoint());
        server.start();
        conference = new Conference("Rooms");
        server.addModule(new MUCModule("conference", conference));
        server.addModule(new XmppPingModule());
        server.addModule(new AppModule());
        for (JsonNode room : data.path("rooms")) {
            conference.createRoom(EntityImpl.parse(room.get("node").asText() + "@" + mucDomain),
                    room.get("name").asText(), RoomType.Public, RoomType.Persistent, RoomType.Open);
        }
        // Keep a copy of every message the server delivers, for the REST talks and messages.
        StanzaRelayBroker broker = (StanzaRelayBroker) server.getServerRuntimeContext().getStanzaRelay();
        Field field = StanzaRelayBroker.class.getDeclaredField("internalRelay");
        field.setAccessible(true);
        StanzaRelay delivering = (StanzaRelay) field.get(broker);
        field.set(broker, (StanzaRelay) (receiver, stanza, failure) -> {
            recordStanza(stanza);
            delivering.relay(receiver, stanza, failure);
        });
    }

    /**
     * Vysper's TCPEndpoint, bound to the host only, with an executor after the codec: Vysper waits up
     * to 5 s for a closing session, and on an I/O thread that stalls the other sessions of that thread.
     */
    static final class LocalEndpoint implements Endpoint {
        private NioSocketAcceptor acceptor;
        private ServerRuntimeContext context;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            chain.addLast("executor", new ExecutorFilter());
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
                // Members that mina-core 2.1 added to IoHandler after Vysper 0.7 was built.
                public void event(IoSession session, FilterEvent event) {
                }

                public void inputClosed(IoSession session) {
                    session.closeNow();
                }
            };
            adapter.setServerRuntimeContext(context);
            acceptor.setHandler(adapter);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(host, xmppPort));
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    static synchronized void recordStanza(Stanza stanza) {
        if (!"message".equals(stanza.getName()) || stanza.getFrom() == null || stanza.getTo() == null) {
            return;
        }
        XMLElement body = first(stanza, "body");
        if (body == null) {
            return;
        }
        String id = stanza.getAttributeValue("id");
        boolean group = "groupchat".equals(stanza.getAttributeValue("type"));
        String from = stanza.getFrom().getBareJID().getFullQualifiedName();
        String to = stanza.getTo().getBareJID().getFullQualifiedName();
        if (group) {
            // A room message reaches the relay once per occupant: keep it once, from the speaker.
            Room room = conference.findRoom(stanza.getFrom().getBareJID());
            String nick = stanza.getFrom().getResource();
            for (ObjectNode m : messages) {
                if (id != null && id.equals(m.path("stanzaId").asText()) && from.equals(m.path("to").asText())) {
                    return;
                }
            }
            String speaker = from;
            if (room != null && room.findOccupantByNick(nick) != null) {
                speaker = room.findOccupantByNick(nick).getJid().getBareJID().getFullQualifiedName();
            }
            record(speaker, from, text(body), System.currentTimeMillis(), id);
        } else {
            record(from, to, text(body), System.currentTimeMillis(), id);
        }
    }

    static synchronized ObjectNode record(String from, String to, String body, long time, String id) {
        ObjectNode m = JSON.createObjectNode();
        m.put("stanzaId", id != null ? id : UUID.randomUUID().toString());
        m.put("from", from);
        m.put("to", to);
        m.put("type", to.endsWith("@" + mucDomain) ? "groupchat" : "chat");
        m.put("body", body);
        m.put("timestamp", time);
        messages.add(m);
        return m;
    }

    static XMLElement first(XMLElement element, String name) {
        List<XMLElement> found = element == null ? null : element.getInnerElementsNamed(name);
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    static String text(XMLElement element) {
        return element == null || element.getInnerText() == null ? null : element.getInnerText().getText();
    }

    static String childText(XMLElement element, String name) {
        return text(first(element, name));
    }

    /** The app's own IQs, each answered from the model. */
    static final class AppModule extends DefaultModule {

        @Override
        public String getName() {
            return "stand-in app IQs";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
            dictionary.add(handler(L + "/auth", (iq, user) -> {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return reply(iq, L + "/auth").startInnerElement("authToken", L + "/auth").addText(token).endInnerElement();
            }));
            dictionary.add(handler(L + "/terminal", (iq, user) -> {
                XMLElement query = iq.getFirstInnerElement();
                String terminalId = childText(query, "terminalId");
                if ("true".equals(query.getAttributeValue("remove"))) {
                    terminals.remove(terminalId == null ? "" : terminalId);
                    return reply(iq, L + "/terminal");
                }
                ObjectNode terminal = JSON.createObjectNode();
                for (XMLElement child : query.getInnerElements()) {
                    terminal.put(child.getName(), text(child));
                }
                terminalId = terminalId != null && !terminalId.isEmpty() ? terminalId : UUID.randomUUID().toString();
                terminal.put("terminalId", terminalId);
                terminal.put("user", user);
                terminals.put(terminalId, terminal);
                return reply(iq, L + "/terminal").startInnerElement("terminalId", L + "/terminal").addText(terminalId).endInnerElement();
            }));
            dictionary.add(handler(L + "/3.2/mobile#available", (iq, user) -> {
                String ns = L + "/3.2/mobile#available";
                JsonNode app = data.path("appVersion");
                StanzaBuilder b = reply(iq, ns).startInnerElement("version", ns).addText(app.path("version").asText()).endInnerElement();
                String platform = childText(iq.getFirstInnerElement(), "platform");
                for (JsonNode d : app.path("distributions")) {
                    b.startInnerElement("distribution", ns)
                            .startInnerElement("method", ns).addText(d.path("method").asText()).endInnerElement()
                            .startInnerElement("url", ns).addText(d.path("url").asText() + "?platform=" + platform).endInnerElement()
                            .endInnerElement();
                }
                return b;
            }));
            dictionary.add(handler(L + "/3.1/contact", Main::contacts));
        }
    }

    interface IqLogic {
        StanzaBuilder answer(IQStanza iq, String userJid) throws Exception;
    }

    static HandlerDictionary handler(String namespace, IqLogic logic) {
        return new NamespaceHandlerDictionary(namespace, new DefaultIQHandler() {
            @Override
            protected boolean verifyNamespace(Stanza stanza) {
                return verifyInnerNamespace(stanza, namespace);
            }

            @Override
            protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
                return answer(stanza, session);
            }

            @Override
            protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
                return answer(stanza, session);
            }

            private Stanza answer(IQStanza stanza, SessionContext session) {
                String user = session.getInitiatingEntity().getBareJID().getFullQualifiedName();
                try {
                    synchronized (Main.class) {
                        return logic.answer(stanza, user).build();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return StanzaBuilder.createIQStanza(EntityImpl.parseUnchecked(host), stanza.getFrom(), IQStanzaType.ERROR, stanza.getID())
                            .startInnerElement("error").addAttribute("type", "cancel")
                            .startInnerElement("internal-server-error", "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement()
                            .endInnerElement().build();
                }
            }
        });
    }

    static StanzaBuilder reply(IQStanza iq, String namespace) {
        Entity from = iq.getTo() != null ? iq.getTo() : EntityImpl.parseUnchecked(host);
        return StanzaBuilder.createIQStanza(from, iq.getFrom(), IQStanzaType.RESULT, iq.getID()).startInnerElement("query", namespace);
    }

    /** A get answers the contact list with its version; a set replaces the groups of the contacts it names. */
    static StanzaBuilder contacts(IQStanza iq, String userJid) {
        String ns = L + "/3.1/contact";
        ObjectNode user = userByJid(userJid);
        ArrayNode list = (ArrayNode) user.withArray("contacts");
        XMLElement query = iq.getFirstInnerElement();
        if ("set".equals(iq.getType())) {
            for (XMLElement contact : query.getInnerElementsNamed("contact")) {
                String node = contact.getAttributeValue("jid").split("@")[0];
                ObjectNode entry = null;
                for (JsonNode c : list) {
                    if (c.path("jid").asText().equals(node)) {
                        entry = (ObjectNode) c;
                    }
                }
                if (entry == null) {
                    entry = list.addObject().put("jid", node);
                }
                ArrayNode groups = entry.putArray("groups");
                for (XMLElement g : contact.getInnerElementsNamed("group")) {
                    groups.add(text(g));
                }
            }
            user.put("contactsVersion", user.path("contactsVersion").asInt() + 1);
        }
        StanzaBuilder b = reply(iq, ns).addAttribute("ver", String.valueOf(user.path("contactsVersion").asInt()));
        for (JsonNode c : list) {
            ObjectNode other = userByJid(jid(c.path("jid").asText()));
            if (other == null) {
                continue;
            }
            b.startInnerElement("contact", ns).addAttribute("jid", jid(other.path("login").asText()))
                    .addAttribute("name", other.path("name").asText()).addAttribute("kana", other.path("kana").asText())
                    .addAttribute("isBot", other.path("isBot").asBoolean() ? "1" : "0");
            for (JsonNode g : c.path("groups")) {
                b.startInnerElement("group", ns).addText(g.asText()).endInnerElement();
            }
            for (JsonNode belong : other.path("belongTos")) {
                b.startInnerElement("belongTo", ns).addAttribute("id", belong.path("id").asText())
                        .addAttribute("title", organizationName(belong.path("id").asText()))
                        .addAttribute("isMain", belong.path("isMain").asBoolean() ? "1" : "0")
                        .addAttribute("isDisplay", belong.path("isDisplay").asBoolean() ? "1" : "0").endInnerElement();
            }
            b.endInnerElement();
        }
        return b;
    }

    // ------------------------------------------------------------------ model look-ups

    static ObjectNode userByJid(String userJid) {
        for (JsonNode u : data.path("users")) {
            if (jid(u.get("login").asText()).equals(userJid) || u.path("id").asText().equals(userJid)) {
                return (ObjectNode) u;
            }
        }
        return null;
    }

    static ObjectNode findRoom(String nodeOrJid) {
        String node = nodeOrJid.split("@")[0];
        for (JsonNode r : data.path("rooms")) {
            if (r.get("node").asText().equals(node)) {
                return (ObjectNode) r;
            }
        }
        return null;
    }

    static String organizationName(String id) {
        for (JsonNode o : data.path("organizations")) {
            if (o.path("id").asText().equals(id)) {
                return o.path("name").asText();
            }
        }
        return id;
    }

    static String displayName(String anyJid) {
        ObjectNode user = userByJid(anyJid);
        if (user != null) {
            return user.path("name").asText();
        }
        ObjectNode room = findRoom(anyJid);
        return room != null ? room.path("name").asText() : anyJid;
    }

    // ------------------------------------------------------------------ REST

    static final class RestError extends Exception {
        final int status;
        final String key;

        RestError(int status, String key, String message) {
            super(message);
            this.status = status;
            this.key = key;
        }
    }

    /** One request: method, path segments after /rest/{version}/, query, body, and the caller's jid. */
    static final class Call {
        String method;
        String version;
        String[] path;
        Map<String, String> query = new HashMap<>();
        JsonNode body;
        String user;

        String q(String name) {
            return query.get(name);
        }

        boolean is(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != path.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("*") && !parts[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    static void startHttp(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", Main::exchange);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
    }

    static void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            Call call = new Call();
            call.method = ex.getRequestMethod();
            String[] segments = ex.getRequestURI().getRawPath().replaceFirst("^/", "").split("/");
            if (segments.length < 3 || !(segments[0].equals("rest") || segments[0].equals("api"))) {
                throw new RestError(404, "NOT_FOUND", "No such path");
            }
            int skip = segments[0].equals("api") ? 3 : 2;
            call.version = segments[skip - 1];
            call.path = new String[segments.length - skip];
            for (int i = 0; i < call.path.length; i++) {
                call.path[i] = URLDecoder.decode(segments[i + skip], StandardCharsets.UTF_8);
            }
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    call.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            byte[] in = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            call.body = in.length > 0 && type.contains("json") ? JSON.readTree(in) : null;
            if (!call.is("GET", "servers/initialization")) {
                String token = ex.getRequestHeaders().getFirst("X-PelsaTix-Token");
                call.user = token == null ? null : tokens.get(token);
                if (call.user == null) {
                    throw new RestError(401, "UNAUTHORIZED", "A valid X-PelsaTix-Token is required");
                }
            }
            synchronized (Main.class) {
                answer = route(call);
            }
        } catch (RestError e) {
            status = e.status;
            ObjectNode error = JSON.createObjectNode();
            error.putArray("errors").addObject().put("key", e.key).putArray("args").add(e.getMessage());
            answer = error;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            ObjectNode error = JSON.createObjectNode();
            error.putArray("errors").addObject().put("key", "UNKNOWN").putArray("args").add(String.valueOf(e));
            answer = error;
        }
        byte[] out;
        if (answer instanceof byte[]) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            out = (byte[]) answer;
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            out = answer == null ? new byte[0] : JSON.writeValueAsBytes(answer);
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Object route(Call c) throws RestError {
        ObjectNode me = userByJid(c.user == null ? "" : c.user);
        if (c.is("GET", "servers/initialization")) {
            ObjectNode r = JSON.createObjectNode();
            r.set("authentication", data.path("authentication"));
            r.putObject("xmpp").put("domain", host).put("hostName", host)
                    .put("keepAliveInterval", data.path("keepAliveInterval").asInt()).put("port", xmppPort);
            return r;
        }
        if (c.is("GET", "organizations")) {
            ObjectNode r = JSON.createObjectNode().put("version", data.path("organizationsVersion").asInt());
            boolean current = String.valueOf(data.path("organizationsVersion").asInt()).equals(c.q("version"));
            r.set("organizations", current ? JSON.createArrayNode() : data.path("organizations"));
            return r;
        }
        if (c.is("GET", "policies/currently")) {
            return data.path("policies");
        }
        if (c.is("GET", "configs/android")) {
            return data.path("globalConfig");
        }
        if (c.is("GET", "users/*")) {
            ObjectNode user = userByJid(c.path[1]);
            if (user == null) {
                throw new RestError(404, "NOT_FOUND", "No user " + c.path[1]);
            }
            return userJson(user, user == me);
        }
        if (c.is("GET", "users")) {
            String keyword = or(c.q("keyword"), "").toLowerCase();
            ArrayNode users = JSON.createArrayNode();
            for (JsonNode u : data.path("users")) {
                if ((u.path("name").asText() + " " + u.path("kana").asText() + " " + u.path("login").asText())
                        .toLowerCase().contains(keyword)) {
                    String org = u.path("belongTos").path(0).path("id").asText();
                    ObjectNode su = users.addObject().put("jid", jid(u.path("login").asText())).put("name", u.path("name").asText())
                            .put("isBot", u.path("isBot").asBoolean());
                    su.putObject("belongTo").put("id", org).put("name", organizationName(org));
                }
            }
            ObjectNode r = JSON.createObjectNode().put("count", users.size()).put("limit", 100);
            r.set("users", users);
            return r;
        }
        if (c.is("PUT", "me/settings")) {
            ArrayNode settings = me.withArray("settings");
            String name = c.body.path("name").asText();
            for (int i = settings.size() - 1; i >= 0; i--) {
                if (settings.get(i).path("name").asText().equals(name)) {
                    settings.remove(i);
                }
            }
            settings.addObject().put("name", name).put("value", c.body.path("value").asText());
            me.put("version", me.path("version").asInt() + 1);
            return null;
        }
        if (c.is("GET", "notification-settings/*")) {
            ObjectNode user = userByJid(c.path[1]);
            if (user == null) {
                throw new RestError(404, "NOT_FOUND", "No user " + c.path[1]);
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("notificationSettings", user.withArray("notificationSettings"));
            return r;
        }
        if (c.is("POST", "notification-settings") || c.is("PUT", "notification-settings/*/*")) {
            ObjectNode user = c.path.length > 1 ? userByJid(c.path[1]) : me;
            String key = c.path.length > 2 ? c.path[2] : c.body.path("key").asText();
            ArrayNode settings = user.withArray("notificationSettings");
            for (int i = settings.size() - 1; i >= 0; i--) {
                if (settings.get(i).path("key").asText().equals(key)) {
                    settings.remove(i);
                }
            }
            settings.addObject().put("key", key).put("value", c.body.path("value").asText());
            return null;
        }
        if (c.is("GET", "stampset")) {
            long since = Long.parseLong(or(c.q("lastUpdateTimestamp"), "0"));
            ArrayNode sets = JSON.createArrayNode();
            for (JsonNode s : data.path("stampSets")) {
                long updated = Instant.parse(s.path("updateAt").asText()).toEpochMilli();
                if (updated > since) {
                    sets.addObject().put("setId", s.path("setId").asText()).put("name", s.path("name").asText())
                            .put("size", s.path("stamps").size()).put("sort", s.path("sort").asInt())
                            .put("icon", s.path("icon").asText()).put("updateAt", updated).put("deleted", s.path("deleted").asBoolean());
                }
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("stampSets", sets);
            return r;
        }
        if (c.is("GET", "stamps/*")) {
            ArrayNode stamps = JSON.createArrayNode();
            for (String id : c.path[1].split(",")) {
                for (JsonNode s : data.path("stampSets")) {
                    for (JsonNode stamp : s.path("stamps")) {
                        if (stamp.path("id").asText().equals(id) || s.path("setId").asText().equals(id)) {
                            stamps.addObject().put("stampId", stamp.path("id").asText()).put("name", stamp.path("name").asText())
                                    .put("data", data.path("stampImage").asText());
                        }
                    }
                }
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("stamps", stamps);
            return r;
        }
        if (c.is("GET", "stamp/*")) {
            for (JsonNode s : data.path("stampSets")) {
                for (JsonNode stamp : s.path("stamps")) {
                    if (stamp.path("id").asText().equals(c.path[1])) {
                        return Base64.getDecoder().decode(data.path("stampImage").asText());
                    }
                }
            }
            throw new RestError(404, "NOT_FOUND", "No stamp " + c.path[1]);
        }
        if (c.is("GET", "talks/recently")) {
            return talks(c.user, Long.parseLong(or(c.q("baseTimestamp"), "0")));
        }
        if (c.is("GET", "talks/*")) {
            for (JsonNode t : talks(c.user, 0).path("talks")) {
                if (t.path("jid").asText().equals(c.path[1])) {
                    return t;
                }
            }
            throw new RestError(404, "NOT_FOUND", "No talk " + c.path[1]);
        }
        if (c.is("PUT", "talks/*/isPinning") || c.is("PUT", "talks/*/hide") || c.is("PUT", "talks/*/show")) {
            ObjectNode flags = talkFlags(me, c.path[1]);
            if (c.path[2].equals("isPinning")) {
                flags.put("isPinning", Boolean.parseBoolean(c.q("value")));
            } else {
                flags.put("visible", c.path[2].equals("show"));
            }
            return null;
        }
        if (c.is("GET", "talk-settings/*")) {
            ObjectNode r = JSON.createObjectNode();
            r.set("talkSettings", talkFlags(me, c.path[1]).withArray("talkSettings"));
            return r;
        }
        if (c.is("POST", "talk-settings/*/*")) {
            ArrayNode settings = talkFlags(me, c.path[1]).withArray("talkSettings");
            for (int i = settings.size() - 1; i >= 0; i--) {
                if (settings.get(i).path("key").asText().equals(c.path[2])) {
                    settings.remove(i);
                }
            }
            settings.addObject().put("key", c.path[2]).put("value", c.body == null ? "" : c.body.path("value").asText());
            return null;
        }
        if (c.is("GET", "suc/*/messages/recently") || c.is("GET", "muc/*/messages/recently")) {
            return history(c.user, c.path[1], c.q("baseStanzaId"));
        }
        if (c.is("GET", "suc/*/message") || c.is("GET", "muc/*/message")) {
            for (ObjectNode m : talkMessages(c.user, c.path[1])) {
                if (m.path("stanzaId").asText().equals(c.q("stanzaId"))) {
                    return messageJson(m);
                }
            }
            throw new RestError(404, "NOT_FOUND", "No message " + c.q("stanzaId"));
        }
        if (c.is("DELETE", "suc/*/messages/*") || c.is("DELETE", "muc/*/messages/*")) {
            for (ObjectNode m : talkMessages(c.user, c.path[1])) {
                if (m.path("stanzaId").asText().equals(c.path[3])) {
                    if (!m.path("from").asText().equals(c.user)) {
                        throw new RestError(403, "FORBIDDEN", "Only the sender deletes a message");
                    }
                    m.put("deleted", true);
                    return null;
                }
            }
            throw new RestError(404, "NOT_FOUND", "No message " + c.path[3]);
        }
        if (c.is("GET", "rooms/*")) {
            ObjectNode room = findRoom(c.path[1]);
            if (room == null) {
                throw new RestError(404, "NOT_FOUND", "No room " + c.path[1]);
            }
            return roomJson(room);
        }
        if (c.is("GET", "rooms")) {
            String keyword = or(c.q("keyword"), "").toLowerCase();
            ArrayNode rooms = JSON.createArrayNode();
            for (JsonNode r : data.path("rooms")) {
                if (r.path("isSearchable").asBoolean() && r.path("name").asText().toLowerCase().contains(keyword)) {
                    rooms.addObject().put("jid", r.path("node").asText() + "@" + mucDomain).put("name", r.path("name").asText());
                }
            }
            ObjectNode r = JSON.createObjectNode().put("count", rooms.size()).put("limit", 100);
            r.set("rooms", rooms);
            return r;
        }
        if (c.is("POST", "rooms")) {
            String node = "room-" + UUID.randomUUID().toString().substring(0, 8);
            ObjectNode room = data.withArray("rooms").addObject().put("node", node)
                    .put("name", c.body.path("name").asText(node)).put("owner", c.user.split("@")[0]).put("version", 1)
                    .put("isPublic", c.body.path("isPublic").asBoolean()).put("isSearchable", c.body.path("isSearchable").asBoolean())
                    .put("createDate", Instant.now().toString());
            ArrayNode members = room.putArray("members").add(c.user.split("@")[0]);
            for (JsonNode u : c.body.path("users")) {
                members.add((u.isTextual() ? u.asText() : u.path("jid").asText()).split("@")[0]);
            }
            conference.createRoom(EntityImpl.parseUnchecked(node + "@" + mucDomain), room.path("name").asText(),
                    RoomType.Public, RoomType.Persistent, RoomType.Open);
            return roomJson(room);
        }
        if (c.is("PUT", "rooms/*")) {
            ObjectNode room = roomOrFail(c.path[1]);
            if (c.q("version") != null && room.path("version").asInt() != Integer.parseInt(c.q("version"))) {
                throw new RestError(409, "OLD_VERSION", "The room was changed meanwhile");
            }
            if (c.body != null && c.body.has("name")) {
                room.put("name", c.body.path("name").asText());
            }
            room.put("version", room.path("version").asInt() + 1);
            return roomJson(room);
        }
        if (c.is("PUT", "rooms/*/participate") || c.is("PUT", "rooms/*/withdraw") || c.is("PUT", "rooms/*/decline")) {
            ObjectNode room = roomOrFail(c.path[1]);
            ArrayNode members = room.withArray("members");
            String login = c.user.split("@")[0];
            for (int i = members.size() - 1; i >= 0; i--) {
                if (members.get(i).asText().equals(login)) {
                    members.remove(i);
                }
            }
            if (c.path[2].equals("participate")) {
                members.add(login);
            }
            room.put("version", room.path("version").asInt() + 1);
            return null;
        }
        if (c.is("DELETE", "rooms/*")) {
            ObjectNode room = roomOrFail(c.path[1]);
            ArrayNode rooms = data.withArray("rooms");
            for (int i = rooms.size() - 1; i >= 0; i--) {
                if (rooms.get(i) == room) {
                    rooms.remove(i);
                }
            }
            conference.deleteRoom(EntityImpl.parseUnchecked(room.path("node").asText() + "@" + mucDomain));
            return null;
        }
        throw new RestError(404, "NOT_FOUND", c.method + " " + String.join("/", c.path) + " is not served");
    }

    static ObjectNode roomOrFail(String jid) throws RestError {
        ObjectNode room = findRoom(jid);
        if (room == null) {
            throw new RestError(404, "NOT_FOUND", "No room " + jid);
        }
        return room;
    }

    static ObjectNode userJson(ObjectNode user, boolean self) {
        ObjectNode r = JSON.createObjectNode().put("id", user.path("id").asText()).put("jid", jid(user.path("login").asText()))
                .put("name", user.path("name").asText()).put("kana", user.path("kana").asText())
                .put("uniqueKey", user.path("login").asText()).put("version", user.path("version").asInt())
                .put("isBot", user.path("isBot").asBoolean()).put("isVersionUpNeeded", false);
        ArrayNode belongs = r.putArray("belongTos");
        for (JsonNode b : user.path("belongTos")) {
            belongs.addObject().put("id", b.path("id").asText()).put("title", organizationName(b.path("id").asText()))
                    .put("isMain", b.path("isMain").asBoolean()).put("isDisplay", b.path("isDisplay").asBoolean());
        }
        r.set("menu", JSON.createArrayNode());
        if (self) {
            r.set("settings", user.withArray("settings"));
            // Days left of the password, from the day it was changed and the policy's duration.
            int duration = data.path("policies").path("passwordPolicy").path("duration").asInt();
            long age = ChronoUnit.DAYS.between(LocalDate.parse(user.path("passwordChangedAt").asText()), LocalDate.now());
            long remaining = duration > 0 ? duration - age : Integer.MAX_VALUE;
            r.putObject("passwordInfo").put("isExpired", remaining < 0).put("isPreNotificationNeeded", remaining >= 0 && remaining <= 14)
                    .put("isChangeForced", user.path("passwordChangeForced").asBoolean()).put("remainingDays", Math.max(0, remaining));
        }
        return r;
    }

    static ObjectNode roomJson(ObjectNode room) {
        ObjectNode r = JSON.createObjectNode().put("jid", room.path("node").asText() + "@" + mucDomain)
                .put("version", room.path("version").asInt()).put("ownerJid", jid(room.path("owner").asText()))
                .put("name", room.path("name").asText()).put("isPublic", room.path("isPublic").asBoolean())
                .put("isSearchable", room.path("isSearchable").asBoolean()).put("canWithdraw", true)
                .put("createDate", Instant.parse(room.path("createDate").asText()).toEpochMilli()).put("automaticCreated", false);
        ArrayNode users = r.putArray("roomUsers");
        for (JsonNode login : room.path("members")) {
            ObjectNode u = userByJid(jid(login.asText()));
            if (u != null) {
                String org = u.path("belongTos").path(0).path("id").asText();
                users.addObject().put("userId", u.path("id").asText()).put("userJid", jid(u.path("login").asText()))
                        .put("name", u.path("name").asText()).put("kana", u.path("kana").asText())
                        .put("title", organizationName(org)).put("organizationId", org)
                        .put("affiliation", login.asText().equals(room.path("owner").asText()) ? 1 : 3).put("role", 2)
                        .put("status", 0).put("isBot", false);
            }
        }
        return r;
    }

    /** The messages of one talk of the user, oldest first. */
    static List<ObjectNode> talkMessages(String user, String talk) {
        List<ObjectNode> result = new ArrayList<>();
        boolean room = talk.endsWith("@" + mucDomain);
        for (ObjectNode m : messages) {
            String from = m.path("from").asText();
            String to = m.path("to").asText();
            if (room ? to.equals(talk) : (from.equals(user) && to.equals(talk)) || (from.equals(talk) && to.equals(user))) {
                result.add(m);
            }
        }
        return result;
    }

    static ObjectNode messageJson(ObjectNode m) {
        ObjectNode r = JSON.createObjectNode().put("stanzaId", m.path("stanzaId").asText()).put("speakerJid", m.path("from").asText())
                .put("body", m.path("body").asText()).put("timestamp", m.path("timestamp").asLong())
                .put("deleted", m.path("deleted").asBoolean()).put("systemMessage", false).put("broadcast", false);
        return r;
    }

    /** Up to 30 messages before baseStanzaId (or the latest); reading them marks the talk read. */
    static ObjectNode history(String user, String talk, String baseStanzaId) {
        List<ObjectNode> all = talkMessages(user, talk);
        int end = all.size();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).path("stanzaId").asText().equals(baseStanzaId)) {
                end = i;
            }
        }
        long before = readMarks.getOrDefault(user + " " + talk, 0L);
        String firstUnread = null;
        String lastRead = null;
        for (ObjectNode m : all) {
            if (m.path("timestamp").asLong() <= before) {
                lastRead = m.path("stanzaId").asText();
            } else if (firstUnread == null && !m.path("from").asText().equals(user)) {
                firstUnread = m.path("stanzaId").asText();
            }
        }
        if (!all.isEmpty()) {
            readMarks.put(user + " " + talk, all.get(all.size() - 1).path("timestamp").asLong());
        }
        ObjectNode r = JSON.createObjectNode().put("count", end).put("firstUnreadStanzaId", firstUnread)
                .put("lastReadStanzaId", lastRead);
        long otherMark = readMarks.getOrDefault(talk + " " + user, 0L);
        for (ObjectNode m : all) {
            if (m.path("from").asText().equals(user) && m.path("timestamp").asLong() <= otherMark) {
                r.put("otherLastReadStanzaId", m.path("stanzaId").asText());
            }
        }
        ArrayNode list = r.putArray("messages");
        for (ObjectNode m : all.subList(Math.max(0, end - 30), end)) {
            list.add(messageJson(m));
        }
        return r;
    }

    static ObjectNode talkFlags(ObjectNode user, String talk) {
        ObjectNode flags = (ObjectNode) user.with("talkFlags").get(talk);
        if (flags == null) {
            flags = user.with("talkFlags").putObject(talk).put("isPinning", false).put("visible", true);
            flags.putArray("talkSettings");
        }
        return flags;
    }

    /** The user's talks: one per person or room with messages, and every room the user is in. */
    static ObjectNode talks(String user, long since) {
        ObjectNode me = userByJid(user);
        Map<String, ObjectNode> last = new HashMap<>();
        for (ObjectNode m : messages) {
            String from = m.path("from").asText();
            String to = m.path("to").asText();
            String talk = to.endsWith("@" + mucDomain) ? to : from.equals(user) ? to : to.equals(user) ? from : null;
            if (talk != null) {
                last.put(talk, m);
            }
        }
        List<String> talkJids = new ArrayList<>(last.keySet());
        for (JsonNode r : data.path("rooms")) {
            String roomJid = r.path("node").asText() + "@" + mucDomain;
            boolean member = false;
            for (JsonNode login : r.path("members")) {
                member |= jid(login.asText()).equals(user);
            }
            if (!member) {
                last.remove(roomJid);
                talkJids.remove(roomJid);
            } else if (!talkJids.contains(roomJid)) {
                talkJids.add(roomJid);
            }
        }
        ArrayNode list = JSON.createArrayNode();
        int totalUnread = 0;
        for (String talk : talkJids) {
            ObjectNode m = last.get(talk);
            boolean room = talk.endsWith("@" + mucDomain);
            long time = m != null ? m.path("timestamp").asLong()
                    : Instant.parse(findRoom(talk).path("createDate").asText()).toEpochMilli();
            if (time <= since) {
                continue;
            }
            long mark = readMarks.getOrDefault(user + " " + talk, 0L);
            int unread = 0;
            for (ObjectNode t : talkMessages(user, talk)) {
                if (!t.path("from").asText().equals(user) && t.path("timestamp").asLong() > mark) {
                    unread++;
                }
            }
            totalUnread += unread;
            ObjectNode flags = talkFlags(me, talk);
            ObjectNode t = list.addObject().put("jid", talk).put("name", displayName(talk)).put("type", room ? 20 : 1)
                    .put("body", m != null ? m.path("body").asText() : "").put("timestamp", time).put("unreadCount", unread)
                    .put("mentionUnreadCount", 0).put("replyUnreadCount", 0).put("highlightUnreadCount", 0)
                    .put("isPinning", flags.path("isPinning").asBoolean()).put("visible", flags.path("visible").asBoolean());
            t.set("talkSettings", flags.path("talkSettings"));
        }
        ObjectNode r = JSON.createObjectNode().put("count", list.size()).put("totalUnreadCount", totalUnread)
                .put("totalMentionUnreadCount", 0).put("totalReplyUnreadCount", 0).put("totalHighlightUnreadCount", 0);
        r.set("talks", list);
        return r;
    }
}
