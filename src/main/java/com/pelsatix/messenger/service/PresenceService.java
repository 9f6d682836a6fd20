/*
 * Tracks contacts' online status from two sources: XMPP presence stanzas delivered through the
 * StanzaListener registration, and REST presence lists fetched by publishPresences and stored by
 * applyPublishedPresences. For each incoming presence it derives a Status and a smart-device flag,
 * saves both through a posted Runnable, and notifies registered PresenceListeners on the UI
 * thread. The listener list is shared across threads and is touched only while holding its own
 * lock. registerListener must be called with a connection before stanzas reach this service.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.dao.NotificationState;
import com.pelsatix.messenger.rest.json.Response.PublishPresences;
import com.pelsatix.messenger.rest.service.PresenceRestService;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.smack.model.extension.ClientInfo;
import com.pelsatix.messenger.smack.model.extension.MentionStanzaParser;
import com.pelsatix.messenger.smack.stanza.extension.PresenceExtension;
import com.pelsatix.messenger.smack.model.extension.PresenceStanzaParser;
import com.pelsatix.messenger.smack.support.JidUtils;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class PresenceService extends ServiceBase implements StanzaListener {

    private static final TaggedLogger LOG = TaggedLogger.forClass(PresenceService.class);

    /**
     * Guarded by synchronizing on the list itself in addListener, removeListener and
     * notifyListeners.
     */
    private final List<PresenceListener> listeners = new LinkedList<PresenceListener>();

    private PresenceRestService getPresenceRestService() {
        return getRestService(PresenceRestService.class);
    }

    @Override
    public void processStanza(Stanza stanza) {
        // Stanzas recognized by the presence or mention parsers are skipped here; only the rest go
        // on to status handling.
        if (PresenceStanzaParser.matches(stanza)) {
            return;
        }

        if (MentionStanzaParser.matches(stanza)) {
            return;
        }
        // The cast relies on registerListener's StanzaTypeFilter, which passes only Presence
        // stanzas to this listener.
        handlePresence((Presence) stanza);
    }

    public PublishPresences publishPresences(List<String> userJidSet) {
        PresenceRestService presenceRestService = getPresenceRestService();
        return presenceRestService.subscribePresences(userJidSet);
    }

    /**
     * Wraps one JID in a single-element list and makes the same subscribePresences call as
     * publishPresences.
     */
    public PublishPresences publishPresence(String userJid) {
        List<String> userJidSet = new ArrayList<String>(1);
        userJidSet.add(userJid);
        PresenceRestService presenceRestService = getPresenceRestService();
        return presenceRestService.subscribePresences(userJidSet);
    }

    public NotificationState findPresence(String jid) {
        return getPresenceDao().findPresence(jid);
    }

    public void applyPublishedPresences(final PublishPresences publishPresences) {
        // Every presence in the response is saved inside one posted Runnable, and the status value
        // from the response is passed through as received.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                for (com.pelsatix.messenger.rest.json.Response.Presence presence : publishPresences.getPresences()) {
                    getPresenceDao().savePresence(
                            presence.getUserJid(), presence.getStatus(),
                            presence.isSmartDeviceSignedIn());
                }
            }
        });
    }

    /**
     * Parses the XMPP presence XML element and handles it.
     */
    private void handlePresence(Presence presence) {
        // A null type is treated like available and reaches toStatus, which maps it to CHAT.
        Presence.Type type = presence.getType();
        if (type != null && type != Presence.Type.available && type != Presence.Type.unavailable) {
            // Subscription and error presences carry no online status.
            return;
        }
        final String jid = JidUtils.toBareJid(presence.getFrom().toString());
        final Status onlineStatus = toStatus(presence);

        LOG.debug("Presence was received: jid=" + jid + ", status=" + onlineStatus );

        ClientInfo clientInfo = ClientInfo.fromStanza(presence);
        if (clientInfo != null) {
            LOG.debug("clientName=" + clientInfo.getName() + ", clientVersion=" + clientInfo.getVersion());
        }

        // The smart-device flag comes from the extension in the stanza first, then from the stored
        // presence, and is false when neither exists.
        boolean smartDeviceConnected = false;
        PresenceExtension presenceExtension = PresenceExtension.fromStanza(presence);
        if (presenceExtension != null) {
            smartDeviceConnected = presenceExtension.isEnabled();
        } else {
            // Use database value if value is not sent from server.
            NotificationState presenceDto = getPresenceDao().findPresence(jid);
            if (presenceDto != null) {
                smartDeviceConnected = presenceDto.isEnabled();
            }
        }

        // The saved record and the listener callback receive the same jid, status and flag.
        updatePresence(jid, onlineStatus, smartDeviceConnected);
        notifyListeners(jid, onlineStatus, smartDeviceConnected);
    }

    private com.pelsatix.messenger.repository.PresenceService getPresenceDao() {
        return getManager(com.pelsatix.messenger.repository.PresenceService.class);
    }

    public void removeListener(PresenceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void updatePresence(final String jid, final Status status, final boolean isSmartDeviceEnabled) {
        // Store status in repository for later access.
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getPresenceDao().savePresence(jid, status.getValue(), isSmartDeviceEnabled);
            }
        });
    }

    /**
     * Unavailable wins over any mode, and a missing mode counts as chat. For example, available
     * with mode dnd gives DND, available with no mode gives CHAT, and any unlisted mode gives
     * UNKNOWN.
     */
    private static Status toStatus(Presence presence) {
        Presence.Type type = presence.getType();
        if (type == null) {
            return Status.CHAT;
        }
        if (type == Presence.Type.unavailable) {
            return Status.UNAVAILABLE;
        }
        Presence.Mode mode = presence.getMode();
        if (mode == null) {
            mode = Presence.Mode.chat;
        }
        switch (mode) {
            case away:
                return Status.AWAY;
            case dnd:
                return Status.DND;
            case chat:
            case available:
                return Status.CHAT;
            case xa:
                return Status.XA;
            default:
                return Status.UNKNOWN;
        }
    }

    private void notifyListeners(final String jid, final Status status, final boolean isSmartDeviceEnabled) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The lock is held on the UI thread for the whole loop, so an addListener or
                // removeListener call from another thread waits until every listener has been
                // called.
                synchronized (listeners) {
                    for (PresenceListener listener : listeners) {
                        listener.onPresenceChanged(jid, status, isSmartDeviceEnabled);
                    }
                }
            }
        });
    }

    public void addListener(PresenceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void registerListener(XmppConnectionManager xmppClient) {
        ArgumentValidator.checkNotNull(xmppClient, "xmppClient");

        // Registers this service itself as the listener; a null connection fails before any
        // registration takes place.
        xmppClient.addStanzaListener(this, new StanzaTypeFilter(Presence.class));
    }

    /**
     * Callbacks arrive on the UI thread via notifyListeners.
     */
    public interface PresenceListener {

        void onPresenceChanged(String jid, Status status, boolean isSmartDeviceEnabled);
    }
}
