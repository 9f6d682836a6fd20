/*
 * STAND-IN SERVER, for local runs and tests only: it is not the app's real server. It serves, on
 * this machine, the XMPP service (Apache Vysper: STARTTLS, SASL, presence, messages, MUC, ping, and
 * the app's own IQs) and the REST API the app calls, both answering from an in-memory model seeded
 * from data.json and changed by what the app writes.
 *
 * Translation is a plain stand-in too: machine translation can't be had here, so translate/ answers
 * with the message's own text marked with the asked language, and a message's language (in its
 * history and on each message relayed) is told by its script alone (Japanese kana or kanji: "ja",
 * otherwise "en").
 *
 * Settings (argument name=value, or system property stub.name): host (default localhost; also the
 * XMPP domain), xmppPort (15222), httpPort (18080), data (stubs/server/data.json), truststore (where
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
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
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
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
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
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.components.ComponentStanzaProcessor;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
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
        mucDomain = "muc." + host;
        xmppPort = Integer.parseInt(or(opt.apply("xmppPort"), "15222"));
        int httpPort = Integer.parseInt(or(opt.apply("httpPort"), "18080"));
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
            // A bot's message keeps its template: mime type, actions and panels.
            messages.get(messages.size() - 1).setAll(((ObjectNode) m).deepCopy().retain("mimeType", "actions", "panels"));
        }
        startXmpp(createKeyStore(trustStore));
        startHttp(httpPort);
        System.out.println("Stand-in server: XMPP " + host + ":" + xmppPort + ", REST http://" + host + ":" + httpPort
                + ", trust store " + trustStore.getAbsolutePath());
    }

    static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    static String sha256Hex(String text) {
        try {
            return String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
        trustStore.getAbsoluteFile().getParentFile().mkdirs();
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
    static AccountManagement accounts;
    static ServerRuntimeContext runtime;

    static void startXmpp(File keyStore) throws Exception {
        XMPPServer server = new XMPPServer(host);
        MemoryStorageProviderRegistry providers = new MemoryStorageProviderRegistry();
        providers.add(new MemoryOfflineStorageProvider());
        accounts = (AccountManagement) providers.retrieve(AccountManagement.class);
        for (JsonNode user : data.path("users")) {
            accounts.addUser(EntityImpl.parse(jid(user.get("login").asText())), user.get("password").asText());
        }
        server.setStorageProviderRegistry(providers);
        server.setTLSCertificateInfo(keyStore, "stubpass");
        server.addEndpoint(new LocalEndpoint());
        server.start();
        runtime = server.getServerRuntimeContext();
        conference = new Conference("Rooms");
        MUCModule muc = new MUCModule("muc", conference);
        server.addModule(muc);
        server.addModule(new XmppPingModule());
        server.addModule(new AppModule());
        // The app's room IQs go to the MUC domain or to a room, which the MUC component serves.
        ComponentStanzaProcessor rooms = (ComponentStanzaProcessor) muc.getStanzaProcessor();
        rooms.addDictionary(handler(L + "/3.1/muc#create", Main::createRoom));
        rooms.addDictionary(handler(L + "/3.1/muc#invite", (iq, user) -> changeMembers(iq, user, L + "/3.1/muc#invite")));
        rooms.addDictionary(handler(L + "/3.1/muc#cancel", (iq, user) -> changeMembers(iq, user, L + "/3.1/muc#cancel")));
        rooms.addDictionary(handler(L + "/3.1/muc#decline", (iq, user) -> changeMembers(iq, user, L + "/3.1/muc#decline")));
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
            Stanza returned = returnOf(receiver, stanza);
            if (returned != null) {
                // To the sending resource: a room message to a bare jid would not be delivered.
                delivering.relay("chat".equals(stanza.getAttributeValue("type")) ? stanza.getFrom() : receiver, returned, failure);
            }
            if (returned == null || "chat".equals(stanza.getAttributeValue("type"))) {
                delivering.relay(receiver, withSpeaker(stanza), failure);
            }
        });
    }

    /**
     * The app joins its rooms over REST, not by presence: seat a signed-in user in each room they
     * belong to, under their login as nick, so the room takes their messages.
     */
    static synchronized void enterRooms(Entity user) {
        for (JsonNode room : data.path("rooms")) {
            Room r = conference.findRoom(EntityImpl.parseUnchecked(room.path("node").asText() + "@" + mucDomain));
            boolean member = false;
            for (JsonNode login : room.path("members")) {
                member |= login.asText().equals(user.getNode());
            }
            if (r != null && member && r.findOccupantByJID(user) == null) {
                if (r.findOccupantByNick(user.getNode()) != null) {
                    r.removeOccupant(r.findOccupantByNick(user.getNode()).getJid());
                }
                r.addOccupant(user, user.getNode());
            }
        }
    }

    /**
     * The server confirms a user's send by handing the message back marked as returned: a chat
     * message from the peer's bare jid, a room message (instead of the speaker's own copy) from the
     * room; both to the sender's bare jid, under the sent stanza's id.
     */
    static Stanza returnOf(Entity receiver, Stanza stanza) {
        if (!"message".equals(stanza.getName()) || first(stanza, "body") == null && first(stanza, "fileId") == null || stanza.getFrom() == null || stanza.getTo() == null) {
            return null;
        }
        Entity from = stanza.getFrom();
        Entity sender = from;
        Entity peer = stanza.getTo();
        if ("groupchat".equals(stanza.getAttributeValue("type"))) {
            Room room = conference.findRoom(from.getBareJID());
            if (room == null || room.findOccupantByNick(from.getResource()) == null
                    || !room.findOccupantByNick(from.getResource()).getJid().getBareJID().equals(receiver.getBareJID())) {
                return null;
            }
            sender = receiver;
            peer = from;
        } else if (!"chat".equals(stanza.getAttributeValue("type")) || from.getResource() == null) {
            return null;
        }
        return new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT).addAttribute("from", peer.getBareJID().getFullQualifiedName())
                .addAttribute("to", sender.getBareJID().getFullQualifiedName()).addAttribute("type", stanza.getAttributeValue("type"))
                .addAttribute("id", stanza.getAttributeValue("id")).startInnerElement("return", L + "/3.1/message").endInnerElement().build();
    }

    /**
     * As the app's server relays them, a message with a body carries its language in a lang element,
     * and a room message reaches the other members with the speaker's bare jid in a speaker element;
     * any other stanza goes on as it is.
     */
    static Stanza withSpeaker(Stanza stanza) {
        Room room = "groupchat".equals(stanza.getAttributeValue("type")) && stanza.getFrom() != null
                ? conference.findRoom(stanza.getFrom().getBareJID()) : null;
        String nick = stanza.getFrom() == null ? null : stanza.getFrom().getResource();
        String body = "message".equals(stanza.getName()) ? text(first(stanza, "body")) : null;
        boolean speaker = room != null && nick != null && room.findOccupantByNick(nick) != null
                && (first(stanza, "body") != null || first(stanza, "fileId") != null);
        if (!speaker && body == null) {
            return stanza;
        }
        StanzaBuilder relayed = StanzaBuilder.createClone(stanza, true, new ArrayList<>());
        if (body != null) {
            relayed.startInnerElement("lang", L + "/3.1/message").addText(languageOf(body)).endInnerElement();
        }
        if (speaker) {
            relayed.startInnerElement("speaker", L + "/3.1/message")
                    .addText(room.findOccupantByNick(nick).getJid().getBareJID().getFullQualifiedName()).endInnerElement();
        }
        return relayed.build();
    }

    /**
     * Vysper's TCPEndpoint, bound to the host only, with an executor after the codec: Vysper waits up
     * to 5 s for a closing session, and on an I/O thread that stalls the other sessions of that thread.
     * A session's stanzas are processed in order on that executor: Vysper's own QueuedStanzaProcessor
     * hands each to any thread of a pool, so the answer to the stanza a client sends on a new stream's
     * features (starttls, bind) could be written before the stream opener's writer had marked the
     * opener written, and went out as an opener itself ("<?xml ...?>" inside the stream, no end tag).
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
            chain.addLast("streamEnd", new StreamEndFilter());
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            chain.addLast("executor", new ExecutorFilter());
            acceptor.setFilterChainBuilder(chain);
            try {
                Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
                processor.setAccessible(true);
                processor.set(context, new ProtocolWorker());
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
            XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
                // IoHandler gained this after Vysper 0.7 was built.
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

    /** Vysper 0.7 leaves a client's closing stream tag unanswered; this answers it and closes the session. */
    static final class StreamEndFilter extends IoFilterAdapter {
        @Override
        public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
            boolean end = false;
            if (message instanceof IoBuffer) {
                IoBuffer buffer = (IoBuffer) message;
                byte[] bytes = new byte[buffer.remaining()];
                buffer.mark();
                buffer.get(bytes);
                buffer.reset();
                end = new String(bytes, StandardCharsets.UTF_8).contains("</stream:stream>");
            }
            next.messageReceived(session, message);
            if (end) {
                next.filterWrite(session, new DefaultWriteRequest(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8))));
                session.closeOnFlush();
            }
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
            // A room message reaches the relay on its way in and once per occupant: keep it once, from the speaker.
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
            record(speaker, room != null ? from : to, text(body), System.currentTimeMillis(), id);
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
                // A phone that registers is told, as at their broadcast, of the safety confirmations put to its user.
                for (JsonNode sc : data.path("safetyConfirmations")) {
                    if (targets(sc, user)) {
                        runtime.getStanzaRelay().relay(EntityImpl.parseUnchecked(user), new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT)
                                .addAttribute("from", host).addAttribute("to", user).addAttribute("type", "headline")
                                .startInnerElement("confirmation", L + "/safety").addAttribute("confirmed", sc.path("answers").has(user) ? "1" : "0")
                                .endInnerElement().build(), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
                    }
                }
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
            dictionary.add(handler(L + "/3.1/muc#rooms", (iq, user) -> {
                StanzaBuilder b = reply(iq, L + "/3.1/muc#rooms");
                for (XMLElement r : iq.getFirstInnerElement().getInnerElementsNamed("room")) {
                    ObjectNode room = findRoom(r.getAttributeValue("jid"));
                    if (room != null) {
                        boolean member = false;
                        for (JsonNode login : room.path("members")) {
                            member |= jid(login.asText()).equals(user);
                        }
                        b.startInnerElement("preference", L + "/3.1/muc#rooms").addAttribute("key", r.getAttributeValue("jid"))
                                .addAttribute("enabled", member ? "1" : "0").addText(room.path("name").asText()).endInnerElement();
                    }
                }
                return b;
            }));
            dictionary.add(handler(L + "/broadcast#create", (iq, user) -> {
                ObjectNode subject = data.withArray("subjects").addObject().put("id", "subject-" + UUID.randomUUID().toString().substring(0, 8))
                        .put("name", childText(iq.getFirstInnerElement(), "name")).put("owner", user.split("@")[0]);
                subject.putArray("members");
                return reply(iq, L + "/broadcast#create").addAttribute("id", subject.path("id").asText())
                        .startInnerElement("name", L + "/broadcast#create").addText(subject.path("name").asText()).endInnerElement();
            }));
            dictionary.add(handler(L + "/broadcast#add", (iq, user) -> subjectMembers(iq, L + "/broadcast#add")));
            dictionary.add(handler(L + "/broadcast#remove", (iq, user) -> subjectMembers(iq, L + "/broadcast#remove")));
            dictionary.add(handler(L + "/broadcast", Main::broadcast));
        }
    }

    interface IqLogic {
        StanzaBuilder answer(IQStanza iq, String userJid) throws Exception;
    }

    /** An answer the app reads as an error: the condition names what went wrong. */
    static final class IqError extends Exception {
        IqError(String condition) {
            super(condition);
        }
    }

    static NamespaceHandlerDictionary handler(String namespace, IqLogic logic) {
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
                Entity from = stanza.getFrom() != null ? stanza.getFrom() : session.getInitiatingEntity();
                String user = from.getBareJID().getFullQualifiedName();
                String resource = session.getServerRuntimeContext().getResourceRegistry().getUniqueResourceForSession(session);
                if (resource != null) {
                    enterRooms(new EntityImpl(from.getNode(), from.getDomain(), resource));
                }
                String condition;
                try {
                    synchronized (Main.class) {
                        return logic.answer(stanza, user).build();
                    }
                } catch (IqError e) {
                    condition = e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    condition = "internal-server-error";
                }
                // The app looks for the condition's name in the error; Smack knows only the standard ones.
                boolean standard = condition.matches("item-not-found|not-authorized|internal-server-error");
                StanzaBuilder error = StanzaBuilder.createIQStanza(stanza.getTo() != null ? stanza.getTo() : EntityImpl.parseUnchecked(host),
                        from, IQStanzaType.ERROR, stanza.getID()).startInnerElement("error").addAttribute("type", "cancel")
                        .startInnerElement(standard ? condition : "undefined-condition", "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement();
                if (!standard) {
                    error.startInnerElement(condition, L).endInnerElement();
                }
                return error.endInnerElement().build();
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

    /** Writes a room as the app's room element: owner, date, version, name and one contact per member. */
    static StanzaBuilder roomXml(StanzaBuilder b, String ns, ObjectNode room) {
        String roomJid = room.path("node").asText() + "@" + mucDomain;
        b.startInnerElement("room", ns).addAttribute("id", roomJid).addAttribute("owner", jid(room.path("owner").asText()))
                .addAttribute("date", String.valueOf(Instant.parse(room.path("createDate").asText()).toEpochMilli()))
                .addAttribute("version", String.valueOf(room.path("version").asInt()))
                .addAttribute("isPublic", room.path("isPublic").asBoolean() ? "1" : "0")
                .addAttribute("isSearchable", room.path("isSearchable").asBoolean() ? "1" : "0");
        b.startInnerElement("name", ns).addText(room.path("name").asText()).endInnerElement();
        for (JsonNode member : roomJson(room).path("roomUsers")) {
            b.startInnerElement("contact", ns).addAttribute("jid", member.path("userJid").asText())
                    .addAttribute("id", member.path("userId").asText()).addAttribute("status", "0")
                    .addAttribute("affiliation", member.path("affiliation").asText()).addAttribute("role", member.path("role").asText())
                    .addAttribute("name", member.path("name").asText()).addAttribute("kana", member.path("kana").asText())
                    .addAttribute("organizationId", member.path("organizationId").asText())
                    .addAttribute("title", member.path("title").asText()).addAttribute("unread", "0").addAttribute("isBot", "0")
                    .endInnerElement();
        }
        return b.endInnerElement();
    }

    static ObjectNode newRoom(String owner, String name, boolean isPublic, boolean searchable, List<String> members) {
        String node = "room-" + UUID.randomUUID().toString().substring(0, 8);
        ObjectNode room = data.withArray("rooms").addObject().put("node", node).put("name", name).put("owner", owner.split("@")[0])
                .put("version", 1).put("isPublic", isPublic).put("isSearchable", searchable).put("createDate", Instant.now().toString());
        ArrayNode list = room.putArray("members").add(owner.split("@")[0]);
        for (String m : members) {
            if (!m.split("@")[0].equals(owner.split("@")[0])) {
                list.add(m.split("@")[0]);
            }
        }
        conference.createRoom(EntityImpl.parseUnchecked(node + "@" + mucDomain), name, RoomType.Public, RoomType.Persistent, RoomType.Open);
        return room;
    }

    static StanzaBuilder createRoom(IQStanza iq, String user) {
        XMLElement room = first(iq.getFirstInnerElement(), "room");
        List<String> members = new ArrayList<>();
        for (XMLElement c : room.getInnerElementsNamed("contact")) {
            members.add(c.getAttributeValue("jid"));
        }
        ObjectNode created = newRoom(user, childText(room, "name"), "1".equals(room.getAttributeValue("isPublic")),
                "1".equals(room.getAttributeValue("isSearchable")), members);
        return roomXml(reply(iq, L + "/3.1/muc#create"), L + "/3.1/muc#create", created);
    }

    /** Invite adds the contacts, cancel removes them, decline takes the user out; the room's version goes up. */
    static StanzaBuilder changeMembers(IQStanza iq, String user, String ns) throws IqError {
        ObjectNode room = iq.getTo() == null ? null : findRoom(iq.getTo().getBareJID().getFullQualifiedName());
        if (room == null) {
            throw new IqError("item-not-found");
        }
        XMLElement element = first(iq.getFirstInnerElement(), "room");
        if (element != null && element.getAttributeValue("version") != null
                && Integer.parseInt(element.getAttributeValue("version")) != room.path("version").asInt()) {
            throw new IqError("old-version");
        }
        ArrayNode members = room.withArray("members");
        List<String> logins = new ArrayList<>();
        if (ns.endsWith("#decline")) {
            logins.add(user.split("@")[0]);
        } else {
            for (XMLElement c : element == null ? List.<XMLElement>of() : element.getInnerElementsNamed("contact")) {
                logins.add(c.getAttributeValue("jid").split("@")[0]);
            }
        }
        for (String login : logins) {
            boolean present = false;
            for (int i = members.size() - 1; i >= 0; i--) {
                if (members.get(i).asText().equals(login)) {
                    present = true;
                    if (!ns.endsWith("#invite")) {
                        members.remove(i);
                    }
                }
            }
            if (ns.endsWith("#invite") && present) {
                throw new IqError("already-participated");
            } else if (!ns.endsWith("#invite") && !present) {
                throw new IqError(ns.endsWith("#decline") ? "already-declined" : "already-canceled");
            } else if (ns.endsWith("#invite")) {
                members.add(login);
            }
        }
        room.put("version", room.path("version").asInt() + 1);
        return roomXml(reply(iq, ns), ns, room);
    }

    /** Takes login out of members. */
    static void removeMember(ArrayNode members, String login) {
        for (int i = members.size() - 1; i >= 0; i--) {
            if (members.get(i).asText().equals(login)) {
                members.remove(i);
            }
        }
    }

    static ObjectNode findSubject(String id) {
        for (JsonNode subject : data.path("subjects")) {
            if (subject.path("id").asText().equals(id)) {
                return (ObjectNode) subject;
            }
        }
        return null;
    }

    static StanzaBuilder subjectMembers(IQStanza iq, String ns) throws IqError {
        String id = iq.getFirstInnerElement().getAttributeValue("subjectId");
        ObjectNode subject = findSubject(id);
        if (subject == null) {
            throw new IqError("item-not-found");
        }
        ArrayNode members = subject.withArray("members");
        StanzaBuilder b = reply(iq, ns).addAttribute("subjectId", id);
        for (XMLElement c : iq.getFirstInnerElement().getInnerElementsNamed("contact")) {
            String login = c.getAttributeValue("jid").split("@")[0];
            removeMember(members, login);
            if (ns.endsWith("#add")) {
                members.add(login);
            }
            b.startInnerElement("contact", ns).addAttribute("jid", jid(login)).endInnerElement();
        }
        return b;
    }

    /** Keeps a broadcast in its subject (made on first use) for the receivers, and answers its id and time. */
    static StanzaBuilder broadcast(IQStanza iq, String user) {
        XMLElement query = iq.getFirstInnerElement();
        String subjectId = childText(query, "subjectId");
        ObjectNode subject = findSubject(subjectId);
        if (subject == null) {
            subject = data.withArray("subjects").addObject().put("id", subjectId).put("owner", user.split("@")[0]);
            subject.putArray("members");
        }
        subject.put("name", childText(query, "subject"));
        ArrayNode members = subject.withArray("members");
        for (XMLElement c : query.getInnerElementsNamed("contact")) {
            String login = c.getAttributeValue("jid").split("@")[0];
            boolean known = false;
            for (JsonNode m : members) {
                known |= m.asText().equals(login);
            }
            if (!known) {
                members.add(login);
            }
        }
        long now = System.currentTimeMillis();
        XMLElement mime = first(iq, "mimeType");
        ObjectNode b = subject.withArray("broadcasts").addObject().put("broadcastId", UUID.randomUUID().toString())
                .put("stanzaId", iq.getID()).put("from", user).put("body", childText(query, "body"))
                .put("mimeType", mime == null ? "text/plain" : or(text(mime), "text/plain")).put("timestamp", now);
        b.putArray("readBy");
        return reply(iq, L + "/broadcast").addAttribute("bid", b.path("broadcastId").asText())
                .startInnerElement("timestamp", L + "/broadcast").addText(String.valueOf(now)).endInnerElement();
    }

    // ------------------------------------------------------------------ model look-ups

    /** A shared section of the data with the user's own entries of that name laid over it. */
    static ObjectNode own(ObjectNode me, String key) {
        ObjectNode r = data.path(key).deepCopy();
        return me != null && me.path(key).isObject() ? r.setAll((ObjectNode) me.path(key)) : r;
    }

    static ObjectNode userByJid(String userJid) {
        for (JsonNode u : data.path("users")) {
            if (jid(u.get("login").asText()).equals(userJid) || u.path("id").asText().equals(userJid)) {
                return (ObjectNode) u;
            }
        }
        return null;
    }

    /** The room named by a room JID when the user is one of its members, else null. */
    static ObjectNode roomOfMember(String roomJid, String user) {
        ObjectNode room = roomJid.endsWith("@" + mucDomain) ? findRoom(roomJid) : null;
        for (JsonNode login : room == null ? JSON.createArrayNode() : room.path("members")) {
            if (user != null && jid(login.asText()).equals(user)) {
                return room;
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

        final ArrayNode errors = JSON.createArrayNode();

        RestError(int status, String key, String message) {
            super(message);
            this.status = status;
            this.key = key;
            errors.addObject().put("key", key).putArray("args").add(message);
        }
    }

    /** One request: method, path segments after /rest/{version}/, query, body, and the caller's jid. */
    static final class Call {
        String method;
        String version;
        String[] path;
        Map<String, String> query = new HashMap<>();
        JsonNode body;
        byte[] raw;
        String type;
        String user;

        /** The named part of a multipart/form-data body: its file name and bytes. */
        Object[] part(String name) {
            String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            for (String chunk : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = chunk.indexOf("\r\n\r\n");
                if (split > 0 && chunk.substring(0, split).contains("name=\"" + name + "\"")) {
                    String head = chunk.substring(0, split);
                    String file = head.contains("filename=\"") ? head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1") : name;
                    String content = chunk.substring(split + 4, chunk.length() - 2);
                    return new Object[] {file, content.getBytes(StandardCharsets.ISO_8859_1)};
                }
            }
            return null;
        }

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
        // Pages loaded from file:// (the questionnaire) call in across origins; their preflights carry no token.
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().set("Access-Control-Allow-Headers", "X-PelsaTix-Token, Content-Type");
        ex.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        if (ex.getRequestMethod().equals("OPTIONS")) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        try {
            Call call = new Call();
            call.method = ex.getRequestMethod();
            String[] segments = ex.getRequestURI().getRawPath().replaceFirst("^/", "").split("/");
            if (segments[0].equals("user")) {
                xmlUsers(ex, segments);
                return;
            }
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
            call.raw = in;
            call.type = type;
            if (!call.is("GET", "servers/initialization") && !call.is("POST", "authentications/*")) {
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
            error.set("errors", e.errors);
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

    /**
     * The XML user look-ups of the app's HTTP client (form posts, no token): user/findByName (kana matched
     * against name, kana and login; none gives everyone) and user/findByOrgId/{id}.
     */
    static void xmlUsers(HttpExchange ex, String[] segments) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String kana = or(form.get("kana"), "").toLowerCase();
        boolean byOrg = segments.length == 3 && segments[1].equals("findByOrgId");
        StringBuilder xml = new StringBuilder("<result>");
        synchronized (Main.class) {
            for (JsonNode u : data.path("users")) {
                boolean match = false;
                for (JsonNode belong : u.path("belongTos")) {
                    match |= belong.path("id").asText().equals(byOrg ? segments[2] : "");
                }
                if (!byOrg) {
                    match = (u.path("name").asText() + " " + u.path("kana").asText() + " " + u.path("login").asText()).toLowerCase().contains(kana);
                }
                if (!match) {
                    continue;
                }
                xml.append("<user id=\"").append(escape(jid(u.path("login").asText()))).append("\" name=\"").append(escape(u.path("name").asText()))
                        .append("\" kana=\"").append(escape(u.path("kana").asText())).append("\" isBot=\"").append(u.path("isBot").asBoolean()).append("\">");
                for (JsonNode belong : u.path("belongTos")) {
                    String org = belong.path("id").asText();
                    xml.append("<belongTo orgId=\"").append(escape(org)).append("\" title=\"\" name=\"").append(escape(organizationName(org)))
                            .append("\" lname=\"").append(escape(organizationName(org))).append("\" isMain=\"").append(belong.path("isMain").asBoolean()).append("\"/>");
                }
                xml.append("</user>");
            }
        }
        byte[] out = xml.append("</result>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
        ex.sendResponseHeaders(segments.length >= 2 && (byOrg || segments[1].equals("findByName")) ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static Object route(Call c) throws RestError, IOException {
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
            return own(me, "policies");
        }
        if (c.is("GET", "configs/android")) {
            return own(me, "globalConfig");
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
        if (c.is("GET", "talks/search")) {
            ArrayNode found = JSON.createArrayNode();
            for (JsonNode t : talks(c.user, 0).path("talks")) {
                if (t.path("name").asText().toLowerCase().contains(or(c.q("keyword"), "").toLowerCase())) {
                    found.addObject().put("jid", t.path("jid").asText()).put("name", t.path("name").asText())
                            .put("type", t.path("type").asInt() == 20 ? "room" : "user");
                }
            }
            ObjectNode r = JSON.createObjectNode().put("total", found.size());
            r.set("talks", found);
            return r;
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
        if (c.is("GET", "subjects/recently")) {
            long before = Long.parseLong(or(c.q("before"), String.valueOf(Long.MAX_VALUE)));
            ArrayNode list = JSON.createArrayNode();
            for (JsonNode subject : data.path("subjects")) {
                JsonNode last = subject.path("broadcasts").path(subject.path("broadcasts").size() - 1);
                long time = last.path("timestamp").asLong();
                if (inSubject(subject, c.user) && time < before) {
                    list.addObject().put("id", subject.path("id").asText()).put("name", subject.path("name").asText())
                            .put("body", last.path("body").asText("")).put("timestamp", time).put("deleted", false);
                }
            }
            ObjectNode r = JSON.createObjectNode().put("count", list.size());
            r.set("subjects", list);
            return r;
        }
        if (c.is("GET", "subjects/*/broadcasts/recently")) {
            JsonNode subject = subjectFor(c.path[1], c.user);
            // The app pages from the stanza id of the oldest broadcast it holds.
            long before = Long.MAX_VALUE;
            for (JsonNode b : subject.path("broadcasts")) {
                before = b.path("stanzaId").asText().equals(c.q("before")) ? b.path("timestamp").asLong() : before;
            }
            ArrayNode list = JSON.createArrayNode();
            for (JsonNode b : subject.path("broadcasts")) {
                if (b.path("timestamp").asLong() < before) {
                    ObjectNode item = list.addObject();
                    b.fields().forEachRemaining(f -> item.set(f.getKey(), f.getValue()));
                    item.remove("readBy");
                    item.put("from", jid(b.path("from").asText()));
                    item.put("readCount", b.path("readBy").size());
                }
            }
            ObjectNode r = JSON.createObjectNode().put("count", list.size()).put("deleted", false);
            r.set("broadcasts", list);
            return r;
        }
        if (c.is("GET", "subjects/*")) {
            JsonNode subject = subjectFor(c.path[1], c.user);
            JsonNode last = subject.path("broadcasts").path(subject.path("broadcasts").size() - 1);
            ObjectNode r = JSON.createObjectNode().put("id", subject.path("id").asText()).put("name", subject.path("name").asText())
                    .put("body", last.path("body").asText("")).put("timestamp", last.path("timestamp").asLong())
                    .put("deleted", false).put("userJid", jid(subject.path("owner").asText()))
                    .put("userCount", subject.path("members").size());
            ArrayNode users = r.putArray("subjectUsers");
            for (JsonNode login : subject.path("members")) {
                ObjectNode u = userByJid(jid(login.asText()));
                if (u != null) {
                    String org = u.path("belongTos").path(0).path("id").asText();
                    users.addObject().put("jid", jid(login.asText())).put("name", u.path("name").asText()).put("kana", u.path("kana").asText())
                            .put("organizationId", org).put("title", organizationName(org)).put("isBot", u.path("isBot").asBoolean());
                }
            }
            return r;
        }
        if (c.is("PUT", "subjects")) {
            // The user has read the broadcasts of these subjects.
            for (JsonNode id : c.body.path("subjectIds")) {
                for (JsonNode b : subjectFor(id.asText(), c.user).path("broadcasts")) {
                    ArrayNode readBy = ((ObjectNode) b).withArray("readBy");
                    boolean read = false;
                    for (JsonNode r : readBy) {
                        read |= jid(r.asText()).equals(c.user);
                    }
                    if (!read && !jid(b.path("from").asText()).equals(c.user)) {
                        readBy.add(c.user);
                    }
                }
            }
            return null;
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
            List<String> members = new ArrayList<>();
            for (JsonNode u : c.body.path("roomUsers")) {
                members.add(u.path("userJid").asText());
            }
            return roomJson(newRoom(c.user, c.body.path("name").asText("Room"), false, false, members));
        }
        if (c.is("PUT", "rooms/*")) {
            ObjectNode room = roomOrFail(c.path[1]);
            if (c.q("version") != null && room.path("version").asInt() != Integer.parseInt(c.q("version"))) {
                throw new RestError(409, "OLD_VERSION", "The room was changed meanwhile");
            }
            if (c.body != null && c.body.path("name").isTextual()) {
                room.put("name", c.body.path("name").asText());
            }
            for (JsonNode u : c.body == null ? JSON.createArrayNode() : c.body.path("roomUsers")) {
                String login = u.path("userJid").asText().split("@")[0];
                boolean member = false;
                for (JsonNode m : room.withArray("members")) {
                    member |= m.asText().equals(login);
                }
                if (u.path("status").asInt() == 3 || u.path("status").asInt() == 4) {
                    // Withdrawn (3) or cancelled (4): the user is no longer a member.
                    removeMember(room.withArray("members"), login);
                } else if (!member && userByJid(jid(login)) != null) {
                    room.withArray("members").add(login);
                }
            }
            room.put("version", room.path("version").asInt() + 1);
            return roomJson(room);
        }
        if (c.is("PUT", "rooms/*/participate") || c.is("PUT", "rooms/*/withdraw") || c.is("PUT", "rooms/*/decline")) {
            ObjectNode room = roomOrFail(c.path[1]);
            ArrayNode members = room.withArray("members");
            String login = c.user.split("@")[0];
            removeMember(members, login);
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
            messages.removeIf(m -> m.path("to").asText().equals(room.path("node").asText() + "@" + mucDomain));
            return null;
        }
        Object more = route2(c, me);
        if (more != NOT_SERVED) {
            return more;
        }
        throw new RestError(404, "NOT_FOUND", c.method + " " + String.join("/", c.path) + " is not served");
    }

    static boolean inSubject(JsonNode subject, String user) {
        boolean in = jid(subject.path("owner").asText()).equals(user);
        for (JsonNode login : subject.path("members")) {
            in |= jid(login.asText()).equals(user);
        }
        return in;
    }

    static JsonNode subjectFor(String id, String user) throws RestError {
        ObjectNode subject = findSubject(id);
        if (subject == null || !inSubject(subject, user)) {
            throw new RestError(404, "NOT_FOUND", "No subject " + id);
        }
        return subject;
    }

    static final Object NOT_SERVED = new Object();
    static final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

    static ArrayNode list(ObjectNode owner, String name) {
        return owner.withArray(name);
    }

    static ObjectNode byField(JsonNode array, String field, String value) {
        for (JsonNode item : array) {
            if (item.path(field).asText().equals(value)) {
                return (ObjectNode) item;
            }
        }
        return null;
    }

    static boolean targets(JsonNode item, String user) {
        for (JsonNode login : item.path("targets")) {
            if (jid(login.asText()).equals(user)) {
                return true;
            }
        }
        return false;
    }

    /** Profiles, files, password, tags, questionnaires, safety confirmation and the smaller services. */
    static Object route2(Call c, ObjectNode me) throws RestError, IOException {
        if (c.is("POST", "authentications/user")) {
            ObjectNode user = userByJid(jid(c.body.path("userId").asText()));
            // The app sends only the SHA-256 hex digest of the typed password.
            if (user == null || !sha256Hex(user.path("password").asText()).equals(c.body.path("password").asText())) {
                throw new RestError(401, "UNAUTHORIZED", "The password does not match");
            }
            return null;
        }
        if (c.is("POST", "authentications/smart-device")) {
            ObjectNode user = userByJid(jid(c.body.path("userId").asText()));
            if (user == null) {
                // The XMPP sign-in refuses unknown users.
                return null;
            }
            ObjectNode config = own(user, "globalConfig");
            if (user.path("deviceLocked").asBoolean()) {
                throw new RestError(401, "SMART_DEVICE_LOCKED", "This device is locked");
            }
            boolean known = false;
            for (JsonNode d : user.path("devices")) {
                known |= d.asText().equals(c.body.path("deviceId").asText());
            }
            if (config.path("smartDeviceAuthEnabled").asBoolean() && !known) {
                RestError e = new RestError(401, "SMART_DEVICE_UNAUTHORIZED", "");
                ArrayNode args = (ArrayNode) e.errors.get(0).withArray("args");
                args.removeAll();
                config.path("smartDeviceAuthMailAddresses").forEach(args::add);
                throw e;
            }
            return null;
        }
        if (c.is("POST", "users/*/password")) {
            ObjectNode user = userByJid(jid(c.path[1]));
            if (user != me) {
                throw new RestError(403, "FORBIDDEN", "Only the user changes the password");
            }
            JsonNode policy = data.path("policies");
            JsonNode rules = policy.path("passwordPolicy");
            RestError e = new RestError(400, "PASSWORD", "");
            e.errors.removeAll();
            String next = c.body.path("newPassword").asText();
            if (!policy.path("id").asText().equals(c.body.path("policy").path("id").asText())
                    || policy.path("version").asInt() != c.body.path("policy").path("version").asInt()) {
                e.errors.addObject().put("key", "POLICY_OLD").putArray("args");
            } else if (!rules.path("isEditable").asBoolean()) {
                e.errors.addObject().put("key", "PASSWORD_NOT_EDITABLE").putArray("args");
            } else {
                if (!user.path("password").asText().equals(c.body.path("currentPassword").asText())) {
                    e.errors.addObject().put("key", "PASSWORD_CURRENT_PASSWORD_MISMATCHED").putArray("args");
                }
                if (next.length() < rules.path("minLength").asInt()) {
                    e.errors.addObject().put("key", "PASSWORD_MIN_LENGTH").putArray("args").add(rules.path("minLength").asText());
                }
                if (rules.path("isNumberRequired").asBoolean() && !next.matches(".*[0-9].*")) {
                    e.errors.addObject().put("key", "PASSWORD_NUMBER_REQUIRED").putArray("args");
                }
                if (rules.path("isAlphabetRequired").asBoolean() && !next.matches(".*[A-Za-z].*")) {
                    e.errors.addObject().put("key", "PASSWORD_ALPHABET_REQUIRED").putArray("args");
                }
                if (rules.path("isSymbolRequired").asBoolean() && next.matches("[A-Za-z0-9]*")) {
                    e.errors.addObject().put("key", "PASSWORD_SYMBOL_REQUIRED").putArray("args");
                }
                if (rules.path("isCaseSensitivityRequired").asBoolean() && (!next.matches(".*[a-z].*") || !next.matches(".*[A-Z].*"))) {
                    e.errors.addObject().put("key", "PASSWORD_CASE_SENSITIVITY_REQUIRED").putArray("args");
                }
                if (next.equals(user.path("password").asText())) {
                    e.errors.addObject().put("key", "PASSWORD_PREVIOUS_PASSWORD_MATCHED").putArray("args");
                }
            }
            if (e.errors.size() > 0) {
                throw e;
            }
            user.put("password", next).put("passwordChangedAt", LocalDate.now().toString()).put("passwordChangeForced", false);
            try {
                accounts.changePassword(EntityImpl.parse(c.user), next);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            return null;
        }
        if (c.is("GET", "profiles/icon")) {
            // A one-colour square in the requested colour.
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.decode("#" + or(c.q("color"), "808080").replace("#", "")));
            g.fillRect(0, 0, 48, 48);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        if (c.is("GET", "profiles/images/avatar/*")) {
            byte[] image = blobs.get("avatar " + jid(c.path[3]));
            if (image == null) {
                throw new RestError(404, "NOT_FOUND", "No avatar for " + c.path[3]);
            }
            return image;
        }
        if ((c.is("POST", "profiles/images/avatar/*") || c.is("DELETE", "profiles/images/avatar/*")) && roomOfMember(c.path[3], c.user) != null) {
            // A room's icon, changed by its members.
            Object[] part = c.method.equals("POST") ? c.part("uploaded") : null;
            if (part == null) {
                blobs.remove("avatar " + c.path[3]);
            } else {
                blobs.put("avatar " + c.path[3], (byte[]) part[1]);
            }
            ObjectNode room = roomOfMember(c.path[3], c.user);
            room.put("profileVersion", room.path("profileVersion").asInt() + 1);
            return null;
        }
        if (c.is("POST", "profiles/images/avatar/*") || c.is("DELETE", "profiles/images/avatar/*")) {
            ObjectNode user = userByJid(jid(c.path[3]));
            if (user != me) {
                throw new RestError(403, "FORBIDDEN", "Only the user changes the avatar");
            }
            Object[] part = c.method.equals("POST") ? c.part("uploaded") : null;
            if (part == null) {
                blobs.remove("avatar " + c.user);
            } else {
                blobs.put("avatar " + c.user, (byte[]) part[1]);
            }
            user.put("version", user.path("version").asInt() + 1);
            return null;
        }
        if (c.is("POST", "profiles/versions")) {
            ArrayNode versions = JSON.createArrayNode();
            for (JsonNode j : c.body.path("jids")) {
                ObjectNode user = userByJid(jid(j.asText()));
                if (user != null) {
                    versions.addObject().put("jid", jid(j.asText())).put("version", user.path("version").asInt());
                }
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("profileVersions", versions);
            return r;
        }
        if (c.is("GET", "profiles/informations/*") && roomOfMember(c.path[2], c.user) != null) {
            ObjectNode room = roomOfMember(c.path[2], c.user);
            return JSON.createObjectNode().put("id", room.path("node").asText()).put("jid", room.path("node").asText() + "@" + mucDomain)
                    .put("name", room.path("name").asText()).put("comment", room.path("comment").asText()).put("isBot", false)
                    .put("type", 20).put("version", room.path("profileVersion").asInt()).put("canWithdraw", true)
                    .set("informations", room.withArray("informations"));
        }
        if (c.is("POST", "profiles/informations/*") && roomOfMember(c.path[2], c.user) != null) {
            // A room's description, changed by its members.
            ObjectNode room = roomOfMember(c.path[2], c.user);
            if (c.body.hasNonNull("comment")) {
                room.put("comment", c.body.path("comment").asText());
            }
            room.put("profileVersion", room.path("profileVersion").asInt() + 1);
            return null;
        }
        if (c.is("GET", "profiles/informations/*")) {
            ObjectNode user = userByJid(jid(c.path[2]));
            if (user == null) {
                throw new RestError(404, "NOT_FOUND", "No user " + c.path[2]);
            }
            ObjectNode r = JSON.createObjectNode().put("id", user.path("id").asText()).put("jid", jid(user.path("login").asText()))
                    .put("name", user.path("name").asText()).put("kana", user.path("kana").asText())
                    .put("comment", user.path("comment").asText()).put("isBot", user.path("isBot").asBoolean()).put("type", 0)
                    .put("version", user.path("version").asInt()).put("canWithdraw", false);
            ArrayNode belong = r.putArray("belongTo");
            for (JsonNode b : user.path("belongTos")) {
                belong.addObject().put("orgId", b.path("id").asText()).put("title", organizationName(b.path("id").asText()))
                        .put("isDisplay", b.path("isDisplay").asBoolean());
            }
            r.set("informations", user.withArray("informations"));
            return r;
        }
        if (c.is("POST", "profiles/informations/*")) {
            ObjectNode user = userByJid(jid(c.path[2]));
            if (user != me) {
                throw new RestError(403, "FORBIDDEN", "Only the user edits the profile");
            }
            if (c.q("version") != null && Integer.parseInt(c.q("version")) >= 0 && Integer.parseInt(c.q("version")) != user.path("version").asInt()) {
                throw new RestError(409, "OLD_VERSION", "The profile was changed meanwhile");
            }
            for (String field : new String[] {"name", "kana", "comment"}) {
                if (c.body.hasNonNull(field)) {
                    user.put(field, c.body.path(field).asText());
                }
            }
            // The user edits the values only: the labels, order and flags of the entries stay.
            for (JsonNode sent : c.body.path("informations")) {
                for (JsonNode kept : user.path("informations")) {
                    if (kept.path("key").asText().equals(sent.path("key").asText()) && kept.path("isEditable").asBoolean()) {
                        ((ObjectNode) kept).put("value", sent.path("value").asText());
                    }
                }
            }
            user.put("version", user.path("version").asInt() + 1);
            return null;
        }
        if (c.is("POST", "files") || c.is("POST", "movieUpload/*/*")) {
            Object[] file = c.part("file");
            // A movie names its talk in the path (movieUpload/{from}/{to}).
            Object[] talk = c.path.length == 3 ? new Object[] {"talkJid", c.path[2].getBytes(StandardCharsets.UTF_8)} : c.part("talkJid");
            if (file == null) {
                throw new RestError(400, "FILE_REQUIRED", "No file part");
            }
            int max = data.path("policies").path("filePolicy").path("limitSize").asInt();
            if (max > 0 && ((byte[]) file[1]).length > max * 1024) {
                throw new RestError(411, "FILE_TOO_LARGE", "Over " + max + " KB");
            }
            String name = (String) file[0];
            String mime = java.net.URLConnection.guessContentTypeFromName(name);
            ObjectNode entry = list(data, "files").addObject().put("id", "file-" + UUID.randomUUID()).put("name", name)
                    .put("mimeType", mime == null ? "application/octet-stream" : mime).put("owner", c.user)
                    .put("talkJid", talk == null ? "" : new String((byte[]) talk[1], StandardCharsets.UTF_8).replace("\"", ""));
            blobs.put("file " + entry.path("id").asText(), (byte[]) file[1]);
            return JSON.createObjectNode().put("id", entry.path("id").asText()).put("name", name).put("mimeType", entry.path("mimeType").asText());
        }
        if (c.is("GET", "files/*") || c.is("GET", "thumbnails/*")) {
            ObjectNode file = byField(data.path("files"), "id", c.path[1]);
            if (file == null || (c.path[0].equals("thumbnails") && !file.path("mimeType").asText().startsWith("image/"))) {
                throw new RestError(404, "NOT_FOUND", "No file " + c.path[1]);
            }
            return blobs.get("file " + c.path[1]);
        }
        if (c.is("POST", "files/*/forward")) {
            ObjectNode file = byField(data.path("files"), "id", c.path[1]);
            if (file == null) {
                throw new RestError(404, "NOT_FOUND", "No file " + c.path[1]);
            }
            ObjectNode copy = file.deepCopy().put("id", "file-" + UUID.randomUUID()).put("owner", c.user);
            list(data, "files").add(copy);
            blobs.put("file " + copy.path("id").asText(), blobs.get("file " + c.path[1]));
            return JSON.createObjectNode().put("id", copy.path("id").asText()).put("name", copy.path("name").asText())
                    .put("mimeType", copy.path("mimeType").asText());
        }
        if (c.is("GET", "translate/*/*")) {
            // The stand-in's translation (see the top): the message's text marked with the language asked for.
            for (ObjectNode m : messages) {
                if (m.path("stanzaId").asText().equals(c.path[1])) {
                    return JSON.createObjectNode().put("translatedMessage", "[" + c.path[2] + "] " + m.path("body").asText());
                }
            }
            throw new RestError(404, "NOT_FOUND", "No message " + c.path[1]);
        }
        if (c.is("GET", "tag/*")) {
            ArrayNode tags = JSON.createArrayNode();
            for (JsonNode t : me.withArray("tags")) {
                tags.addObject().put("_id", t.path("_id").asText()).put("tagName", t.path("tagName").asText());
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("tags", tags);
            return r;
        }
        if (c.is("POST", "tag/*")) {
            // An _id names the tag to rename; an empty one adds a tag.
            ObjectNode tag = byField(me.withArray("tags"), "_id", c.body.path("_id").asText());
            if (tag != null) {
                tag.put("tagName", c.body.path("tagName").asText());
                return JSON.createObjectNode().put("_id", tag.path("_id").asText()).put("tagName", tag.path("tagName").asText());
            }
            tag = me.withArray("tags").addObject().put("_id", "tag-" + UUID.randomUUID().toString().substring(0, 8))
                    .put("tagName", c.body.path("tagName").asText());
            tag.putArray("stanzaIds");
            return JSON.createObjectNode().put("_id", tag.path("_id").asText()).put("tagName", tag.path("tagName").asText());
        }
        if (c.is("DELETE", "tag/*")) {
            ArrayNode tags = me.withArray("tags");
            for (int i = tags.size() - 1; i >= 0; i--) {
                if (tags.get(i).path("_id").asText().equals(c.path[1])) {
                    tags.remove(i);
                    return null;
                }
            }
            throw new RestError(404, "NOT_FOUND", "No tag " + c.path[1]);
        }
        if (c.is("GET", "stockMessages/*")) {
            ObjectNode tag = byField(me.withArray("tags"), "_id", c.path[1]);
            if (tag == null) {
                throw new RestError(404, "NOT_FOUND", "No tag " + c.path[1]);
            }
            ArrayNode stocked = JSON.createArrayNode();
            for (JsonNode id : tag.path("stanzaIds")) {
                for (ObjectNode m : messages) {
                    if (m.path("stanzaId").asText().equals(id.asText())) {
                        String talk = m.path("type").asText().equals("groupchat") || !m.path("from").asText().equals(c.user)
                                ? (m.path("type").asText().equals("groupchat") ? m.path("to").asText() : m.path("from").asText())
                                : m.path("to").asText();
                        ObjectNode item = stocked.addObject().put("from", displayName(m.path("from").asText())).put("talkJid", talk);
                        item.set("message", messageJson(m));
                    }
                }
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("stockedMessages", stocked);
            return r;
        }
        if (c.is("POST", "stockMessages/*/*")) {
            List<String> chosen = new ArrayList<>();
            c.body.path("tagIds").forEach(t -> chosen.add(t.path("tagId").asText()));
            for (JsonNode tag : me.withArray("tags")) {
                ArrayNode ids = ((ObjectNode) tag).withArray("stanzaIds");
                for (int i = ids.size() - 1; i >= 0; i--) {
                    if (ids.get(i).asText().equals(c.path[1])) {
                        ids.remove(i);
                    }
                }
                if (chosen.contains(tag.path("_id").asText())) {
                    ids.add(c.path[1]);
                }
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("tagIds", c.body.path("tagIds"));
            return r;
        }
        if (c.is("PUT", "note")) {
            me.with("notes").put(c.body.path("jid").asText(), c.body.path("body").asText());
            return null;
        }
        if (c.is("GET", "questionnaire/questionnaireList/*")) {
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode q : data.path("questionnaires")) {
                if (targets(q, c.user)) {
                    long closing = Instant.parse(q.path("closingDate").asText()).toEpochMilli();
                    boolean answered = false;
                    for (JsonNode a : q.path("answeredBy")) {
                        answered |= jid(a.asText()).equals(c.user);
                    }
                    ObjectNode item = out.addObject().put("questionnaireId", q.path("id").asText()).put("title", q.path("title").asText())
                            .put("closingDate", closing).put("status", closing < System.currentTimeMillis() ? 2 : answered ? 1 : 0);
                    item.putObject("sender").put("senderJid", jid(q.path("sender").asText())).put("senderName", displayName(jid(q.path("sender").asText())));
                }
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("questionnaireList", out);
            return r;
        }
        if (c.is("GET", "questionnaire/*") || c.is("POST", "questionnaire/*/answer")) {
            ObjectNode q = byField(data.path("questionnaires"), "id", c.path[1]);
            if (q == null || !targets(q, c.user)) {
                throw new RestError(404, "NOT_FOUND", "No questionnaire " + c.path[1]);
            }
            if (c.method.equals("GET")) {
                ObjectNode r = JSON.createObjectNode().put("questionnaireId", q.path("id").asText()).put("title", q.path("title").asText())
                        .put("closingDate", Instant.parse(q.path("closingDate").asText()).toEpochMilli());
                r.set("questions", q.path("questions"));
                return r;
            }
            if (Instant.parse(q.path("closingDate").asText()).toEpochMilli() < System.currentTimeMillis()) {
                throw new RestError(400, "QUESTIONNAIRE_CLOSED", "The questionnaire is closed");
            }
            // Answers kept per user (questionId with choiceId or text); the list then shows it answered.
            q.with("answers").set(c.user, c.body.path("answers"));
            boolean answered = false;
            for (JsonNode a : q.path("answeredBy")) {
                answered |= jid(a.asText()).equals(c.user);
            }
            if (!answered) {
                list(q, "answeredBy").add(me.path("login").asText());
            }
            return null;
        }
        if (c.is("GET", "safetyconfirmation/mode") || c.is("GET", "safetyconfirmation/list")) {
            ArrayNode confirmations = JSON.createArrayNode();
            boolean open = false;
            boolean forced = false;
            for (JsonNode s : data.path("safetyConfirmations")) {
                if (targets(s, c.user)) {
                    boolean answered = s.path("answers").has(c.user);
                    open |= !answered;
                    forced |= !answered && s.path("isForced").asBoolean();
                    confirmations.addObject().put("id", s.path("id").asText()).put("subject", s.path("subject").asText())
                            .put("broadcastDate", Instant.parse(s.path("broadcastDate").asText()).toEpochMilli())
                            .put("isForced", s.path("isForced").asBoolean()).put("hasAlreadyAnswered", answered);
                }
            }
            if (c.path[1].equals("mode")) {
                return JSON.createObjectNode().put("isSafetyConfirmationMode", confirmations.size() > 0)
                        .put("hasAlreadyAnswered", !open).put("isForcedDisplayDialogNeeded", forced);
            }
            ObjectNode r = JSON.createObjectNode().put("jid", c.user);
            r.set("confirmations", confirmations);
            return r;
        }
        if (c.is("GET", "safetyconfirmation/question/*")) {
            ObjectNode s = byField(data.path("safetyConfirmations"), "id", c.path[2]);
            if (s == null || !targets(s, c.user)) {
                throw new RestError(404, "NOT_FOUND", "No safety confirmation " + c.path[2]);
            }
            JsonNode answer = s.path("answers").path(c.user);
            ObjectNode r = JSON.createObjectNode().put("confirmationId", s.path("id").asText()).put("jid", c.user)
                    .put("comment", answer.path("comment").asText("")).put("locationEnabled", s.path("locationEnabled").asBoolean());
            r.set("location", answer.path("location").isMissingNode() ? null : answer.path("location"));
            ArrayNode questions = r.putArray("questions");
            for (JsonNode q : s.path("questions")) {
                ObjectNode item = questions.addObject().put("questionId", q.path("questionId").asText()).put("question", q.path("question").asText());
                item.set("choices", q.path("choices"));
                for (JsonNode a : answer.path("answers")) {
                    if (a.path("questionId").asText().equals(q.path("questionId").asText())) {
                        item.put("answerId", a.path("answerId").asText());
                    }
                }
            }
            return r;
        }
        if (c.is("POST", "safetyconfirmation/answer")) {
            ObjectNode s = byField(data.path("safetyConfirmations"), "id", c.body.path("confirmationId").asText());
            if (s == null || !targets(s, c.user)) {
                throw new RestError(404, "NOT_FOUND", "No safety confirmation " + c.body.path("confirmationId").asText());
            }
            s.with("answers").set(c.user, c.body);
            return null;
        }
        if (c.is("GET", "WebView")) {
            JsonNode setting = data.path("webViews").has(c.q("id")) ? data.path("webViews").path(c.q("id")) : data.path("webView");
            // Nothing when the app's stored version is current: the app keeps what it has.
            return setting.path("version").asText().equals(c.q("version")) ? null : setting;
        }
        if (c.is("GET", "lomSetting/*")) {
            return data.path("lomSetting");
        }
        if (c.is("PUT", "presenceSubscriptions/me/subscribe/bulk")) {
            ArrayNode presences = JSON.createArrayNode();
            for (JsonNode j : c.body.path("subscriptionJids")) {
                boolean online = !runtime.getResourceRegistry().getSessions(EntityImpl.parseUnchecked(jid(j.asText()))).isEmpty();
                presences.addObject().put("userJid", jid(j.asText())).put("status", online ? 1 : 0).put("smartDeviceSignedIn", online);
            }
            ObjectNode r = JSON.createObjectNode();
            r.set("presences", presences);
            return r;
        }
        if (c.is("POST", "postback")) {
            return postback(c);
        }
        if (c.is("POST", "subjects/*/broadcast") || c.is("POST", "talks/*/messages")) {
            // Kept for whoever looks: the app reports these and reads nothing back.
            ObjectNode entry = list(data, "reports").addObject().put("user", c.user).put("path", String.join("/", c.path));
            entry.set("body", c.body);
            return null;
        }
        return NOT_SERVED;
    }

    /**
     * A bot action's postback: kept in "postbacks" with what was chosen, and answered by the bot (the
     * speaker of the message it came from, or the bot whose menu holds the action) in its talk with
     * the user, echoing the action's data and the chosen date, time or location.
     */
    static Object postback(Call c) throws RestError, IOException {
        ObjectNode entry = list(data, "postbacks").addObject().put("user", c.user);
        entry.set("body", c.body);
        String bot = null;
        for (ObjectNode m : messages) {
            if (m.path("stanzaId").asText().equals(c.body.path("messageId").asText())) {
                bot = m.path("from").asText();
            }
        }
        for (JsonNode u : data.path("users")) {
            for (JsonNode action : u.path("menu").findValues("actions")) {
                for (JsonNode a : action) {
                    if (bot == null && a.path("data").asText().equals(c.body.path("data").asText())) {
                        bot = jid(u.path("login").asText());
                    }
                }
            }
        }
        if (bot == null) {
            throw new RestError(404, "NOT_FOUND", "No bot sent " + c.body.path("data").asText());
        }
        JsonNode params = c.body.path("params");
        JsonNode location = c.body.path("location");
        String chosen = location.isObject() ? location.path("latitude").asText() + "," + location.path("longitude").asText()
                : (params.path("date").asText("") + " " + params.path("time").asText("")).trim();
        String text = "Received " + c.body.path("data").asText() + (chosen.isEmpty() ? "" : ": " + chosen);
        Stanza answer = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT).addAttribute("from", bot).addAttribute("to", c.user)
                .addAttribute("type", "chat").addAttribute("id", UUID.randomUUID().toString())
                .startInnerElement("body", NamespaceURIs.JABBER_CLIENT).addText(text).endInnerElement()
                .startInnerElement("mimetype", L + "/3.1/message").addText("text/plain").endInnerElement()
                .startInnerElement("bot", L + "/3.1/message").endInnerElement().build();
        try {
            runtime.getStanzaRelay().relay(EntityImpl.parseUnchecked(c.user), answer, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
        } catch (org.apache.vysper.xmpp.delivery.failure.DeliveryException e) {
            throw new IOException(e);
        }
        return null;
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
        if (user.has("menu")) {
            r.set("menu", user.get("menu"));
        }
        if (self) {
            // The app's server always sends the translation language: "default" unless the user set one.
            if (!user.withArray("settings").findValuesAsText("name").contains("translationLanguage")) {
                user.withArray("settings").addObject().put("name", "translationLanguage").put("value", "default");
            }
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

    /** A message's language, told by its script alone (see the top). */
    static String languageOf(String body) {
        return body.matches("(?s).*[\\u3040-\\u30ff\\u4e00-\\u9fff].*") ? "ja" : "en";
    }

    static ObjectNode messageJson(ObjectNode m) {
        ObjectNode r = JSON.createObjectNode().put("stanzaId", m.path("stanzaId").asText()).put("speakerJid", m.path("from").asText())
                .put("body", m.path("body").asText()).put("timestamp", m.path("timestamp").asLong())
                .put("deleted", m.path("deleted").asBoolean()).put("systemMessage", false).put("broadcast", false).put("mimeType", "text/plain")
                .put("language", languageOf(m.path("body").asText()));
        r.setAll(m.deepCopy().retain("mimeType", "actions", "panels"));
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
    static ObjectNode talks(String user, long baseTimestamp) {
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
            // A paging anchor asks for the talks older than it.
            if (baseTimestamp != 0 && time >= baseTimestamp) {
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
        List<JsonNode> sorted = new ArrayList<>();
        list.forEach(sorted::add);
        sorted.sort((a, b) -> Long.compare(b.path("timestamp").asLong(), a.path("timestamp").asLong()));
        list.removeAll();
        list.addAll(sorted);
        ObjectNode r = JSON.createObjectNode().put("count", list.size()).put("totalUnreadCount", totalUnread)
                .put("totalMentionUnreadCount", 0).put("totalReplyUnreadCount", 0).put("totalHighlightUnreadCount", 0);
        r.set("talks", list);
        return r;
    }
}
