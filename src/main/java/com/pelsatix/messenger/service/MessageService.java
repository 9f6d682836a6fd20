/*
 * Handles one-to-one XMPP chat messages for the current user: sending text, system, file and media
 * messages, resending, read receipts and history paging. It keeps a local message store and the
 * registered UI listeners in step with the network. Incoming CHAT stanzas arrive through
 * processStanza and NORMAL stanzas through the inner MessageSyncListener, and both are dropped
 * until setEnabled(true). Handlers resolve the talk partner's bare JID, write the store on tasks
 * handed to the service locator's post, and notify listeners through runOnUiThread. Most sends
 * store a SENDING record, send the stanza, then schedule a SendTimeoutTask that marks the record
 * FAILED if it is still SENDING after sendTimeout; a return stanza from the server updates it to
 * SUCCEEDED before then. The paging methods fetch from the REST service, save the results
 * asynchronously and return a RoomMessagePage whose base stanza id is passed back in to load the
 * next, older page.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.dao.CarouselAction;
import com.pelsatix.messenger.dao.CarouselPanelRecord;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.repository.CarouselActionRepository;
import com.pelsatix.messenger.repository.CarouselPanelRepository;
import com.pelsatix.messenger.repository.MentionStore;
import com.pelsatix.messenger.repository.MessageActionStore;
import com.pelsatix.messenger.repository.ReplyRepository;
import com.pelsatix.messenger.repository.TalkStore;
import com.pelsatix.messenger.rest.json.Request.FileData;
import com.pelsatix.messenger.rest.json.Response.CarouselPanel;
import com.pelsatix.messenger.rest.json.Response.Mention;
import com.pelsatix.messenger.rest.json.Response.MessageAction;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.rest.json.Response.SucMessage;
import com.pelsatix.messenger.rest.json.Response.SucMessages;
import com.pelsatix.messenger.rest.json.Response.TagId;
import com.pelsatix.messenger.rest.json.Response.Translation;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.rest.service.MessageRestService;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.smack.model.extension.BroadcastExtension;
import com.pelsatix.messenger.smack.model.extension.CarouselExtension;
import com.pelsatix.messenger.smack.model.extension.ChatStateExtension;
import com.pelsatix.messenger.smack.model.extension.DeletedExtension;
import com.pelsatix.messenger.smack.model.extension.FileIdExtension;
import com.pelsatix.messenger.smack.model.extension.FileNameExtension;
import com.pelsatix.messenger.smack.model.extension.LanguageExtension;
import com.pelsatix.messenger.smack.model.extension.MentionExtension;
import com.pelsatix.messenger.smack.model.extension.MessageActions;
import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.smack.model.extension.ReadReceipt;
import com.pelsatix.messenger.smack.model.extension.ReplyExtension;
import com.pelsatix.messenger.smack.model.extension.ReturnExtension;
import com.pelsatix.messenger.smack.model.extension.StampExtension;
import com.pelsatix.messenger.smack.model.extension.SyncMessage;
import com.pelsatix.messenger.smack.model.extension.TimestampExtension;
import com.pelsatix.messenger.smack.model.extension.TypingExtension;
import com.pelsatix.messenger.smack.support.DateParser;
import com.pelsatix.messenger.smack.support.JidUtils;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public final class MessageService extends ServiceBase implements StanzaListener {

    private static final TaggedLogger logger = TaggedLogger.forClass(MessageService.class);

    /**
     * Gate read by both stanza listeners; it starts false, so every incoming stanza is ignored
     * until setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * Delay in milliseconds before a SendTimeoutTask checks a sent message: 10 * 1000 = 10000 ms,
     * ten seconds.
     */
    private final int sendTimeout = 10 * 1000;

    /**
     * Shared by every send, so a single background thread runs all SendTimeoutTasks.
     */
    private final Timer sendTimeoutTimer = new Timer(true);

    /**
     * Registered UI listeners. Every access, including iteration inside the notify methods,
     * synchronizes on this list. Callbacks therefore run while the lock is held, so a listener
     * must not add or remove listeners from inside a callback, because changing a LinkedList
     * during a for-each throws ConcurrentModificationException.
     */
    private List<MessageServiceListener> listeners = new LinkedList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void processStanza(Stanza stanza) {

        // Disabled service: the stanza is dropped without being stored or reported.
        if (!enabled) {
            return;
        }

        Message message = (Message) stanza;
        String talkJid;
        // A stanza whose bare sender is the current user is one of our own messages echoed back,
        // so the partner is its recipient; otherwise the partner is the sender. For example, with
        // current JID a@host, a stanza from a@host/phone to b@host gives talkJid b@host.
        if (getServiceLocator().getCurrentJid().equals(JidUtils.toBareJid(message.getFrom().toString()))) {
            talkJid = JidUtils.toBareJid(message.getTo().toString());
        } else {
            talkJid = JidUtils.toBareJid(message.getFrom().toString());
        }

        // Order matters: a read receipt is checked first, chat-state and typing stanzas are
        // ignored, a return stanza confirms one of our sends, and anything else is treated as a
        // new incoming message.
        if (ReadReceipt.hasReadReceipt(message)) {
            handleReadReceived(talkJid, message);
        } else if (ChatStateExtension.hasChatState(message)) {
            return;
        } else if (TypingExtension.hasTyping(message)) {
            return;
        } else if (ReturnExtension.hasReturn(message)) {
            handleMessageReturn(talkJid, message);
        } else {
            handleMessageReceived(talkJid, message);
        }
    }

    public void resendMessage(String talkJid, Conversation messageObject) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(messageObject, "messageObject");

        // The stored record's title is used as the stanza id, both to look up its mentions and to
        // find its reply data, so the rebuilt stanza carries the same extras as the original.
        List<Person> mentions = getCarouselService().findMentions(messageObject.getTitle());
        Credential replyData = getMessageService().findByMessageId(messageObject.getTitle());
        Message message;
        try {
            message = getXmppMessageService().createMessageFromRecord(talkJid, messageObject, mentions, replyData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create message.", e);
        }
        // Stores a SENDING record and notifies listeners before the network call. This call sits
        // outside the try, so a failure here propagates without marking anything failed.
        handleSending(talkJid, message);
        try {
            getXmppMessageService().sendMessage(message);
            // Every send schedules its task on the shared timer, and it runs once after sendTimeout.
            sendTimeoutTimer.schedule(new SendTimeoutTask(talkJid, message), sendTimeout); // ms
        } catch (RuntimeException e) {
            // A send failure flips the record just saved to FAILED and tells listeners before the
            // exception is rethrown to the caller.
            handleSendingFailed(talkJid, message);
            throw e;
        }
    }

    /**
     * Forwards an already uploaded file on the server side, identified by its stanza id, and then
     * sends a new file stanza to talkJid that carries the returned file id, name and MIME type.
     */
    public void resendFileMessage(String talkJid, String stanzaId) {
        FileData fileData;
        try {
            fileData = getRestMessageService().forwardFile(stanzaId, talkJid);
        } catch (RuntimeException e) {
            // Nothing has been stored locally yet, so the only step before rethrowing is a general
            // refresh through onAllChanged.
            notifyAllChanged();
            throw e;
        }

        Message message;
        try {
            message = getXmppMessageService().createFileMessage(talkJid, fileData.getId(), fileData.getName(), fileData.getMimeType());
        } catch (Exception e) {
            throw new RuntimeException("Failed to create message.", e);
        }
        try {
            handleSending(talkJid, message);
            getXmppMessageService().sendMessage(message);
            sendTimeoutTimer.schedule(new SendTimeoutTask(talkJid, message), sendTimeout); // ms
        } catch (RuntimeException e) {
            handleSendingFailed(talkJid, message);
            throw e;
        }
    }

    public List<Person> getAttachments(String talkJid) {
        return getCarouselService().findMentions(talkJid);
    }

    /**
     * Uploads a file and sends it as a file message, always through uploadMovie whatever the MIME
     * type. A placeholder record with the file name is shown first, and the stanza is sent only
     * after the upload succeeds.
     */
    public void uploadFileMessage(String talkJid, String fileName, String mimeType,
                                  InputStream inputStream) throws RuntimeException, IOException {

        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(fileName, "filename");
        ArgumentValidator.checkNotNull(mimeType, "mimeType");
        ArgumentValidator.checkNotNull(inputStream, "stream");

        Message message;
        try {
            // The first stanza has an empty file id and MIME type; it exists only to fix the
            // stanza id that both the placeholder record and the final message share.
            message = getXmppMessageService().createFileMessage(talkJid, "", fileName, "");
        } catch (Exception e) {
            throw new RuntimeException("Failed to create message.", e);
        }
        // Stores the placeholder directly rather than through handleSending, because handleSending
        // requires a non-empty file id and would log an error here instead of saving.
        saveSendingMessage(talkJid, message);

        FileRestService.JsonFileData fileData;
        try {
            fileData = getFileRestService().uploadMovie(getServiceLocator().getCurrentJid(), talkJid, fileName, mimeType, inputStream);
        } catch (RuntimeException e) {
            // Upload failed: the placeholder record is deleted, listeners get onAllChanged, and
            // the exception reaches the caller.
            deleteMessageAndFlagFailed(message);
            throw e;
        }

        try {
            // Rebuilt with the placeholder's stanza id so that the SENDING record, the status
            // updates and the timeout check all refer to the same message; it now carries the real
            // file id and the MIME type the server reported.
            message = getXmppMessageService().createFileMessageWithId(message.getStanzaId(), talkJid, fileData.getId(), fileName, fileData.getMimeType());
        } catch (Exception e) {
            handleSendingFailed(talkJid, message);
            throw new RuntimeException("Failed to update message.", e);
        }
        try {
            // Saves the file record again, now with the real file id and MIME type, under the same
            // stanza id as the placeholder.
            handleSending(talkJid, message);
            getXmppMessageService().sendMessage(message);
            sendTimeoutTimer.schedule(new SendTimeoutTask(talkJid, message), sendTimeout); // ms
        } catch (RuntimeException e) {
            handleSendingFailed(talkJid, message);
            throw e;
        }
    }

    /**
     * Same flow as uploadFileMessage, except that the upload endpoint depends on the MIME type.
     */
    public void uploadMediaMessage(String talkJid, String fileName, String mimeType, InputStream inputStream) throws RuntimeException, IOException {

        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(fileName, "filename");
        ArgumentValidator.checkNotNull(mimeType, "mimeType");
        ArgumentValidator.checkNotNull(inputStream, "stream");

        Message message;
        try {
            message = getXmppMessageService().createFileMessage(talkJid, "", fileName, "");
        } catch (Exception e) {
            throw new RuntimeException("Failed to create message.", e);
        }
        saveSendingMessage(talkJid, message);

        FileRestService.JsonFileData fileData;
        try {
            // contains is used instead of equals, so a type with parameters such as "video/mp4;
            // codecs=avc1" still goes to uploadMovie. Every other type goes to uploadFile, which
            // does not receive the current JID or the MIME type.
            if (mimeType.contains("video/mp4") || mimeType.contains("video/quicktime")) {
                fileData = getFileRestService().uploadMovie(getServiceLocator().getCurrentJid(), talkJid, fileName, mimeType, inputStream);
            } else {
                fileData = getFileRestService().uploadFile(talkJid, fileName, inputStream);
            }
        } catch (Exception | OutOfMemoryError e) {
            // The catch also covers OutOfMemoryError, so the placeholder is removed even when a
            // large upload runs out of memory. The error is rethrown unchanged afterwards.
            deleteMessageAndFlagFailed(message);
            throw e;
        }

        try {
            message = getXmppMessageService().createFileMessageWithId(message.getStanzaId(), talkJid, fileData.getId(), fileName, fileData.getMimeType());
        } catch (Exception e) {
            handleSendingFailed(talkJid, message);
            throw new RuntimeException("Failed to update message.", e);
        }
        try {
            handleSending(talkJid, message);
            getXmppMessageService().sendMessage(message);
            sendTimeoutTimer.schedule(new SendTimeoutTask(talkJid, message), sendTimeout); // ms
        } catch (RuntimeException e) {
            handleSendingFailed(talkJid, message);
            throw e;
        }
    }

    /**
     * Sends a text or stamp message. body may be empty when a stampId is given, because
     * handleSending accepts either of the two.
     */
    public void sendMessage(String talkJid, String body, boolean hasMentions, Reply reply, String stampId) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        List<Mention> mentions;
        // hasMentions builds exactly one mention, taken from the local user record found for
        // talkJid: its sender name becomes the mention JID and its subject becomes the display
        // name. Without mentions the list is null, not empty.
        if (hasMentions) {
            mentions = new ArrayList<>(1);
            Mention mention = new Mention();
            Message2 user = getUserService().findLocalUser(talkJid);
            mention.setJid(user.getSenderName());
            mention.setName(user.getSubject());

            mentions.add(mention);
        } else {
            mentions = null;
        }

        Message message;
        try {
            message = getXmppMessageService().createTextMessage(talkJid, body, mentions, reply, stampId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create message.", e);
        }
        // The record is saved and listeners are told before sending, so the message appears at
        // once with status SENDING.
        handleSending(talkJid, message);
        try {
            getXmppMessageService().sendMessage(message);
            sendTimeoutTimer.schedule(new SendTimeoutTask(talkJid, message), sendTimeout); // ms
        } catch (RuntimeException e) {
            handleSendingFailed(talkJid, message);
            throw e;
        }
    }

    /**
     * Sends a system message. event is appended directly after body, so event must not be null:
     * calling replace on null throws NullPointerException.
     */
    public void sendSystemMessage(String talkJid, String body, String event) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(body, "systemMessage");

        // Spaces in the event become underscores and no separator is added; for example body
        // "sys:" and event "member joined" give "sys:member_joined".
        body = body + event.replace(" ", "_");
        Message message;
        try {
            message = getXmppMessageService().createCommentMessage(talkJid, body);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create message.", e);
        }
        // System messages skip handleSending and are always saved as plain body records, without
        // file, mention or reply data.
        handleSystemMessageSending(talkJid, message);
        try {
            getXmppMessageService().sendMessage(message);
            sendTimeoutTimer.schedule(new SendTimeoutTask(talkJid, message), sendTimeout); // ms
        } catch (RuntimeException e) {
            handleSendingFailed(talkJid, message);
            throw e;
        }
    }

    /**
     * Turns an outgoing stanza into a local SENDING record, reading every field from the stanza's
     * extensions, and announces it to listeners.
     */
    private void handleSending(String talkJid, Message message) {
        logger.verbose("onMessageSending");

        String stanzaId = message.getStanzaId();
        String senderJid = getServiceLocator().getCurrentJid();
        String body = message.getBody();
        String fileId = FileIdExtension.getFileId(message);
        String fileName = FileNameExtension.getFileName(message);
        String mimeType = MimeTypeExtension.getMimeType(message);
        List<Mention> mentions = MentionExtension.getMentions(message);
        Reply reply = ReplyExtension.getReply(message);
        String stampId = StampExtension.getStampId(message);
        boolean deleted = DeletedExtension.isDeleted(message);
        Date timestamp = new Date(); // Use local datetime.
        SendStatus status = SendStatus.SENDING;

        // A file needs both a file id and a file name. Otherwise a body or a stamp id is enough
        // for a text record. If none of these is present, nothing is saved and no listener is
        // notified.
        if (StringUtils.hasText(fileId) && StringUtils.hasText(fileName)) {
            saveChatFileAsync(stanzaId, senderJid, talkJid, fileId, fileName, timestamp, status, mimeType, deleted);
            notifyMessageAdded(talkJid, stanzaId);
            // Joins the talk after the message is recorded, so a conversation the user writes into
            // becomes part of their talks.
            getConversationService().joinTalk(talkJid);
        } else if (StringUtils.hasText(body) || StringUtils.hasText(stampId)) {
            saveChatMessageWithMentionsAsync(stanzaId, senderJid, talkJid, body, timestamp, status, mimeType, deleted, mentions, reply, stampId);
            notifyMessageAdded(talkJid, stanzaId);
            getConversationService().joinTalk(talkJid);
        } else {
            logger.error("Body, stamp id, file id and filename are null.");
        }
    }

    /**
     * Called when the server returns one of our stanzas; it moves the record to SUCCEEDED, which
     * also makes any pending SendTimeoutTask for it do nothing.
     */
    private void handleSendingSucceeded(String talkJid, Message message) {
        logger.verbose("onMessageSendingSucceeded");

        String stanzaId = message.getStanzaId();
        SendStatus status = SendStatus.SUCCEEDED;
        // The returned stanza's recipient, with any resource after '/' cut off, goes in the first
        // JID slot and its full sender in the second. This is the reverse of the order
        // handleSendingFailed uses with an outgoing stanza.
        updateChatMessageStatusAsync(stanzaId, message.getTo().toString().split("/")[0], message.getFrom().toString(), status);
        notifyMessageSucceeded(talkJid, stanzaId);
    }

    /**
     * Marks a record FAILED. It is reached from a failed send, from a failed rebuild after an
     * upload, and from SendTimeoutTask when a record is still SENDING.
     */
    private void handleSendingFailed(String talkJid, Message message) {
        logger.verbose("onMessageSendingFailed");

        String stanzaId = message.getStanzaId();
        SendStatus status = SendStatus.FAILED;
        // For an outgoing stanza the sender is passed in full and the recipient is cut at the
        // first '/'; for example "b@host/phone" becomes "b@host".
        updateChatMessageStatusAsync(stanzaId, message.getFrom().toString(), message.getTo().toString().split("/")[0], status);
        notifyMessageFailed(talkJid, stanzaId);
    }

    /**
     * Stores a system message as SENDING with the local time. No status update follows when it is
     * sent.
     */
    private void handleSystemMessageSending(String talkJid, Message message) {
        logger.verbose("onSystemMessageSending");

        String stanzaId = message.getStanzaId();
        String senderJid = getServiceLocator().getCurrentJid();
        String body = message.getBody();
        String mimeType = MimeTypeExtension.getMimeType(message);

        saveSucceededChatMessageAsync(stanzaId, senderJid, talkJid, body, new Date(), SendStatus.SENDING, mimeType);
        notifyMessageAdded(talkJid, stanzaId);
    }

    /**
     * Stores an incoming message from talkJid. A stanza flagged deleted removes content from the
     * talk instead of adding a message.
     */
    private void handleMessageReceived(String talkJid, Message message) {
        logger.verbose("onMessageReceived");

        Message2 user = getUserService().loadUser(talkJid);
        String stanzaId = message.getStanzaId();
        // Despite its name, senderJid holds the stanza's full recipient, which is the current
        // user's JID with any resource.
        String senderJid = message.getTo().toString();
        boolean deleted = DeletedExtension.isDeleted(message);

        // Deleted branch: the stanza id is flagged using the loaded user's sender name and the
        // recipient JID. The talk is then refreshed and listeners are told it was cleared, and
        // nothing new is stored.
        if (deleted) {
            getSyncService().flagMessage(stanzaId, TalkType.SUC, user.getSenderName(), senderJid);

            getConversationService().refreshTalk(talkJid);
            notifyConversationCleared(talkJid);
            return;
        }

        // Incoming records store talkJid as sender and our own bare JID as receiver.
        String receiverJid = JidUtils.toBareJid(senderJid);
        String body = message.getBody();
        String fileId = FileIdExtension.getFileId(message);
        String file_name = FileNameExtension.getFileName(message);
        String mime_type = MimeTypeExtension.getMimeType(message);
        String language = LanguageExtension.getLanguage(message);
        boolean broadcast = BroadcastExtension.isBroadcast(message);
        boolean hasSchedule = com.pelsatix.messenger.smack.model.extension.Schedule.isEnabled(message);
        List<MessageAction> actions = com.pelsatix.messenger.smack.model.extension.MessageActions.getActions(message);
        List<CarouselPanel> cards = com.pelsatix.messenger.smack.model.extension.CarouselExtension.getPanels(message);
        List<Mention> mentions = MentionExtension.getMentions(message);
        Reply reply = ReplyExtension.getReply(message);
        String stampId = StampExtension.getStampId(message);
        SendStatus status = SendStatus.SUCCEEDED;
        // Uses the sender's timestamp extension when present, otherwise the local time of arrival.
        Date timestamp = parseTimestamp(TimestampExtension.getTimestamp(message));
        // Same rule as handleSending: file id plus file name makes a file record, body or stamp id
        // makes a text record, and anything else is only logged.
        if (StringUtils.hasText(fileId) && StringUtils.hasText(file_name)) {
            saveChatFileAndApply(stanzaId, talkJid, receiverJid, fileId, file_name, timestamp, status, user, mime_type, deleted);
            notifyMessageSent(talkJid, stanzaId);
            getConversationService().joinTalk(talkJid);
        } else if (StringUtils.hasText(body) || StringUtils.hasText(stampId)) {
            saveChatMessageAndApply(stanzaId, talkJid, receiverJid, body, timestamp, status, user, hasSchedule, broadcast, mime_type, language, deleted, actions, cards, mentions, reply, stampId);
            notifyMessageSent(talkJid, stanzaId);
            getConversationService().joinTalk(talkJid);
        } else {
            logger.error("Body, file id and filename are null.");
        }
    }

    /**
     * Handles a read receipt from the partner by marking our messages to them as read up to the
     * receipted stanza.
     */
    private void handleReadReceived(String talkJid, Message message) {
        logger.verbose("onReadReceived");

        String stanzaId = message.getStanzaId();
        // The store update is posted, while listeners are notified through runOnUiThread.
        updateLastReadAsync(talkJid, stanzaId);
        notifyReadReceived(talkJid, stanzaId);
    }

    /**
     * Uses the conversation's title as the stanza id and passes its summary and preview on as the
     * two values given to flagMessage.
     */
    public void syncConversation(String talkJid, Conversation conversation) {
        syncMessageFromConversation(talkJid, conversation.getTitle(), conversation.getSummary(), conversation.getPreview());
    }

    private void syncMessageFromConversation(String talkJid, String stanzaId, String summary, String preview) {
        // Sends the return over REST first; the local flagMessage runs only if that call does not
        // throw.
        getRestMessageService().sendReturn(talkJid, stanzaId);
        getSyncService().flagMessage(stanzaId, TalkType.SUC, summary, preview);
    }

    /**
     * Loads the newest page of a talk. Saving happens in a posted task, so the store may not yet
     * hold these messages when the page is returned.
     */
    public RoomMessagePage loadLatestMessages(String talkJid) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        SucMessages messages = getRestMessageService().fetchRecentMessages(talkJid, null);
        saveSyncMessages(talkJid, messages);

        // The base for the next, older page is the oldest message that is not deleted; it is null
        // when the page is empty or every message on it is deleted.
        SucMessage earliestMessage = findEarliestMessage(messages.getMessages());
        String baseStanzaId = earliestMessage != null ? earliestMessage.getStanzaId() : null;
        int totalCount = messages.getCount();
        int fetchedCount = messages.getMessages().size();
        int storedNotDeletedCount = messages.getCountNotDeleted();
        // The first unread stanza id from the server is placed in the page as its last-read
        // marker.
        String lastReadStanzaId = messages.getFirstUnreadStanzaId();

        RoomMessagePage page = new RoomMessagePage(totalCount, fetchedCount, storedNotDeletedCount,
                baseStanzaId, lastReadStanzaId);
        // Despite its name, this refreshes the talk flag and calls onMessageRemoved on every
        // listener after a fresh load.
        notifyMessageRemoved(talkJid);
        return page;
    }

    /**
     * The talk flag is updated on the calling thread, before the listener callbacks are queued for
     * the UI thread.
     */
    private void notifyMessageRemoved(String talkJid) {
        getConversationService().updateTalkFlag(talkJid);
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onMessageRemoved(talkJid);
                    }
                }
            }
        });
    }

    /**
     * Loads the page older than baseStanzaId. Unlike loadLatestMessages, it does not touch our own
     * read status and returns no last-read marker.
     */
    public RoomMessagePage loadPreviousMessages(String talkJid, String baseStanzaId) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(baseStanzaId, "baseStanzaId");

        SucMessages messages = getRestMessageService().fetchRecentMessages(talkJid, baseStanzaId);
        saveFetchedMessages(talkJid, messages);

        SucMessage earliestMessage = findEarliestMessage(messages.getMessages());
        // Reuses the parameter for the new base. A null result means there is no non-deleted
        // message left on this page to page back from.
        baseStanzaId = earliestMessage != null ? earliestMessage.getStanzaId() : null;
        int totalCount = messages.getCount();
        int fetchedCount = messages.getMessages().size();
        int storedNotDeletedCount = messages.getCountNotDeleted();

        return new RoomMessagePage(totalCount, fetchedCount, storedNotDeletedCount,
                baseStanzaId, null);
    }

    /**
     * Returns null for a null or empty list and when every message is deleted.
     */
    private static SucMessage findEarliestMessage(List<SucMessage> messages) {
        if (CollectionChecks.isEmpty(messages)) {
            return null;
        }
        SucMessage earliestMessage = null;
        for (SucMessage message : messages) {
            // Deleted messages never qualify, and the strict < keeps the first of equal
            // timestamps. For example, 10:02 live, 10:00 deleted and 10:01 live yield the 10:01
            // message.
            if ((!message.isDeleted() && earliestMessage == null) || (!message.isDeleted() && message.getTimestamp().compareTo(earliestMessage.getTimestamp()) < 0)) {
                earliestMessage = message;
            }
        }
        return earliestMessage;
    }

    /**
     * Both list queries run inside runInTransaction, so each read happens as one transaction.
     */
    public List<Conversation> getMessages(String talkJid, String stanzaId) {
        return getServiceLocator().runInTransaction(new Callable<List<Conversation>>() {
            @Override
            public List<Conversation> call() throws Exception {
                return getSyncService().listChatMessages(talkJid, stanzaId);
            }
        });
    }

    /**
     * Here stanzaId is an int and is passed straight to listRecentChatMessages.
     */
    public List<Conversation> getMessagesBefore(String talkJid, int stanzaId) {
        return getServiceLocator().runInTransaction(new Callable<List<Conversation>>() {
            @Override
            public List<Conversation> call() throws Exception {
                return getSyncService().listRecentChatMessages(talkJid, stanzaId);
            }
        });
    }

    public Conversation getMessage(String talkJid, String stanzaId) {
        return findMessage(talkJid, stanzaId);
    }

    /**
     * Passes the record's title, summary and preview as the myJid, id and body arguments of
     * translateMessage, in that order.
     */
    public Translation translateStoredMessage(Conversation message, String language) {
        return translateMessage(message.getTitle(), message.getSummary(), message.getPreview(), language);
    }

    public Credential getReplyRepositoryEntry(String id) {
        return getMessageService().findByMessageId(id);
    }

    public List<CarouselAction> getCarouselActions(String stanzaId, String panelId) {
        return getReadServiceFor().findActions(stanzaId, panelId);
    }

    public ContactCard getMessageAction(String stanzaId) {
        return getReadService().findAction(stanzaId);
    }

    public List<CarouselPanelRecord> getCarouselPanels(String stanzaId) {
        return getUnreadService().findPanels(stanzaId);
    }

    /**
     * The current JID is passed so the store can find the latest message between it and talkJid.
     */
    public Conversation getLatestMessage(String talkJid) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");

        String myJid = getServiceLocator().getCurrentJid();
        return getSyncService().findLatestChatMessage(talkJid, myJid);
    }

    /**
     * Marks our view of a talk as read up to stanzaId. Any failure is logged and swallowed, so the
     * caller never sees an exception.
     */
    public void markAsRead(String talkJid, String stanzaId) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");

        try {
            // The displayed receipt is sent first; if it throws, the local read state is not
            // updated and listeners are not told.
            getXmppMessageService().sendDisplayedReceipt(talkJid, stanzaId);
            // Despite its name, this posts saveSystemMessageTo, which records our own reads and
            // marks the talk read.
            saveSendingMessageAsync(talkJid, stanzaId);
            notifyMessageRead(talkJid, stanzaId);
        } catch (Exception e) {
            logger.error("Failed to mark as read.", e);
        }
    }

    public void addListener(MessageServiceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(MessageServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A failed send is reported to listeners through onMessageReturned; no onMessageFailed
     * callback exists.
     */
    private void notifyMessageFailed(String talkJid, String stanzaId) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onMessageReturned(talkJid, stanzaId);
                    }
                }
            }
        });
    }

    /**
     * Records that we have read the partner's messages. It passes talkJid before our JID, which is
     * the reverse of updateLastRead, and it also clears the talk's read state through
     * markTalkRead.
     */
    private void saveSystemMessageTo(String talkJid, String stanzaId) {
        String senderJid = getServiceLocator().getCurrentJid();

        // The argument order is stanza, talk partner, current user.
        getSyncService().markChatMessagesRead(stanzaId, talkJid, senderJid);
        getAttachmentService().markTalkRead(talkJid);
    }

    /**
     * Asks every listener for a full refresh; used when a local record was dropped or a forward
     * failed.
     */
    private void notifyAllChanged() {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onAllChanged();
                    }
                }
            }
        });
    }

    /**
     * Updates the talk flag synchronously, then queues onMessageRead for the UI thread.
     */
    private void notifyMessageRead(String talkJid, String stanzaId) {
        getConversationService().updateTalkFlag(talkJid);
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onMessageRead(talkJid, stanzaId);
                    }
                }
            }
        });
    }

    /**
     * Used for incoming and synced messages. It updates the talk flag before queuing
     * onMessageSent.
     */
    private void notifyMessageSent(String talkJid, String stanzaId) {
        getConversationService().updateTalkFlag(talkJid);
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onMessageSent(talkJid, stanzaId);
                    }
                }
            }
        });
    }

    /**
     * Updates the talk flag and then reports the confirmed send.
     */
    private void notifyMessageSucceeded(String talkJid, String stanzaId) {
        getConversationService().updateTalkFlag(talkJid);
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onMessageSucceeded(talkJid, stanzaId);
                    }
                }
            }
        });
    }

    /**
     * Announces a newly stored local record; unlike the other notify methods, it does not update
     * the talk flag.
     */
    private void notifyMessageAdded(String talkJid, String stanzaId) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onMessageAdded(talkJid, stanzaId);
                    }
                }
            }
        });
    }

    private void notifyReadReceived(String talkJid, String stanzaId) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onReadReceived(talkJid, stanzaId);
                    }
                }
            }
        });
    }

    /**
     * onConversationCleared carries no talk id, so listeners must work out what changed
     * themselves.
     */
    private void notifyConversationCleared(String talkJid) {
        getServiceLocator().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (MessageServiceListener listener : listeners) {
                        listener.onConversationCleared();
                    }
                    // Runs on the UI thread while the listener lock is still held, after every
                    // listener has been called.
                    getConversationService().onTalkChanged(talkJid);
                }
            }
        });
    }

    /**
     * Stores the placeholder for an upload in progress, with an empty file id and MIME type, so
     * the row appears before the file reaches the server.
     */
    private void saveSendingMessage(String talkJid, Message message) {
        String stanzaId = message.getStanzaId();
        String senderJid = getServiceLocator().getCurrentJid();
        String fileName = FileNameExtension.getFileName(message);
        boolean deleted = DeletedExtension.isDeleted(message);

        saveChatFileAsync(stanzaId, senderJid, talkJid, "", fileName, new Date(),
                SendStatus.SENDING, "", deleted);
        notifyMessageAdded(talkJid, stanzaId);
    }

    /**
     * Posts saveSystemMessageTo; the name is kept as it stands.
     */
    private void saveSendingMessageAsync(final String talkJid, final String stanzaId) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                saveSystemMessageTo(talkJid, stanzaId);
            }
        });
    }

    /**
     * Marks our messages as read by the partner up to stanzaId. The current user comes before
     * talkJid, which is the opposite of saveSystemMessageTo.
     */
    private void updateLastRead(String talkJid, String stanzaId) {
        String myJid = getServiceLocator().getCurrentJid();
        getSyncService().markChatMessagesRead(stanzaId, myJid, talkJid);
    }

    private void updateLastReadAsync(final String talkJid, final String stanzaId) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                updateLastRead(talkJid, stanzaId);
            }
        });
    }

    /**
     * Saves an older page in a single posted task. Only the partner's read position is updated,
     * since paging back does not change our own.
     */
    private void saveFetchedMessages(final String talkJid, final SucMessages messages) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // Each message goes through saveRemoteMessage, which chooses the file, system or
                // text store call.
                for (SucMessage message : messages.getMessages()) {
                    saveRemoteMessage(talkJid, message);
                }

                // An empty or missing id leaves the partner's read state unchanged.
                String otherLastReadStanzaId = messages.getOtherLastReadStanzaId();
                if (StringUtils.hasText(otherLastReadStanzaId)) {
                    updateLastRead(talkJid, otherLastReadStanzaId);
                }
            }
        });
    }

    /**
     * Saves the newest page and then updates both read positions inside the same posted task, so
     * the lookups below see the messages just saved.
     */
    private void saveSyncMessages(final String talkJid, final SucMessages messages) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                for (SucMessage message : messages.getMessages()) {
                    saveRemoteMessage(talkJid, message);
                }

                // Update read status of mine, if has a unread message.
                String firstUnreadStanzaId = messages.getFirstUnreadStanzaId();
                if (StringUtils.hasText(firstUnreadStanzaId)) {
                    saveSystemMessageTo(talkJid, firstUnreadStanzaId);
                } else {
                    // With no unread marker, our read position moves to the latest stored message,
                    // whose title is its stanza id.
                    Conversation latestMessage = getLatestMessage(talkJid);
                    if (latestMessage != null) {
                        saveSystemMessageTo(talkJid, latestMessage.getTitle());
                    }
                }

                // Update read status of others.
                String otherLastReadStanzaId = messages.getOtherLastReadStanzaId();
                if (StringUtils.hasText(otherLastReadStanzaId)) {
                    updateLastRead(talkJid, otherLastReadStanzaId);
                }
            }
        });
    }

    /**
     * Maps one server message to a store call. It runs synchronously on the caller's thread.
     */
    private void saveRemoteMessage(String talkJid, SucMessage message) {
        String myJid = getServiceLocator().getCurrentJid();
        String senderJid = message.getSpeakerJid();
        // If we spoke, the receiver is the partner; otherwise it is us. For example, with me
        // a@host, talk b@host and speaker b@host, the receiver is a@host.
        String receiverJid = myJid.equals(senderJid) ? talkJid : myJid;
        String stanzaId = message.getStanzaId();
        String body = message.getBody();
        String mime_type = message.getMimeType();
        String language = message.getLanguage();
        boolean deleted = message.isDeleted();
        Date timestamp = message.getTimestamp();
        SendStatus status = SendStatus.SUCCEEDED;
        boolean broadcast = message.isBroadcast();
        boolean systemMessage = message.isSystemMessage();
        List<MessageAction> actions = message.getActions();
        List<CarouselPanel> cards = message.getPanels();
        List<Mention> mentions = message.getMentions();
        Reply reply = message.getReply();
        List<TagId> tags = message.getTagIds();
        String stampId = message.getStampId();
        // The checks are ordered: a file wins over the system flag, and only a message with
        // neither is saved as full text.
        if (message.hasFile()) {
            String fileId = message.getFile().getId();
            String file_name = message.getFile().getName();
            getSyncService().saveChatFile(stanzaId, senderJid, receiverJid, fileId, file_name,
                    timestamp, status, mime_type, deleted, tags);
        } else if (systemMessage) {
            getSyncService().saveSucceededChatMessage(stanzaId, senderJid, receiverJid, body, timestamp, mime_type);
        } else {
            getSyncService().saveChatMessage(stanzaId, senderJid, receiverJid, body,
                    timestamp, status, broadcast, mime_type, language, deleted, actions, cards, mentions, reply, tags, stampId);
        }
    }

    /**
     * Turns processing on or off for both the CHAT and the NORMAL stanza listeners.
     */
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * Collaborators are looked up by class on every call. The method names below do not follow
     * their return types, so read each by its type; for example, getMessageService returns the
     * ReplyRepository, not this class.
     */
    private com.pelsatix.messenger.smack.service.MessageBuilder getXmppMessageService() {
        return getSmackService(com.pelsatix.messenger.smack.service.MessageBuilder.class);
    }

    private com.pelsatix.messenger.repository.MessageRepository getSyncService() {
        return getManager(com.pelsatix.messenger.repository.MessageRepository.class);
    }

    private TalkService getConversationService() {
        return getService(TalkService.class);
    }

    private UserService getUserService() {
        return getService(UserService.class);
    }

    private MessageRestService getRestMessageService() {
        return getRestService(MessageRestService.class);
    }

    private FileRestService getFileRestService() {
        return getRestService(FileRestService.class);
    }

    private MentionStore getCarouselService() {
        return getManager(MentionStore.class);
    }

    private CarouselPanelRepository getUnreadService() {
        return getManager(CarouselPanelRepository.class);
    }

    private MessageActionStore getReadService() {
        return getManager(MessageActionStore.class);
    }

    private ReplyRepository getMessageService() {
        return getManager(ReplyRepository.class);
    }

    private CarouselActionRepository getReadServiceFor() {
        return getManager(CarouselActionRepository.class);
    }

    private TalkStore getAttachmentService() {
        return getManager(TalkStore.class);
    }

    /**
     * Fetches one message over REST and saves it on the caller's thread, unlike the paging
     * methods, so the lookup that follows finds the record just written.
     */
    public Conversation syncMessage(String talkJid, String stanzaId) {
        ArgumentValidator.checkNotNull(talkJid, "talkJid");
        ArgumentValidator.checkNotNull(stanzaId, "stanzaId");

        SucMessage syncMessage = getRestMessageService().fetchMessage(talkJid, stanzaId);
        // The REST result is used directly, with no null check before saveRemoteMessage reads it.
        saveRemoteMessage(talkJid, syncMessage);
        return getMessage(talkJid, stanzaId);
    }

    /**
     * Posts a file record save. The caller does not wait, so the record may not exist yet when the
     * method returns.
     */
    private void saveChatFileAsync(final String stanzaId, final String senderJid,
                                   final String receiverJid, final String fileId, final String fileName,
                                   final Date timestamp, final SendStatus status, final String mimeType,
                                   final boolean deleted) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getSyncService().saveChatFile(stanzaId, senderJid, receiverJid, fileId, fileName,
                        timestamp, status, mimeType, deleted);
            }
        });
    }

    /**
     * Saves an incoming file and then hands the resulting record and the sender's user data to
     * applyMessage, so the talk summary reflects it.
     */
    private void saveChatFileAndApply(final String stanzaId, final String senderJid, final String receiverJid,
                                      final String fileId, final String fileName, final Date timestamp,
                                      final SendStatus status, final Message2 user, final String mimeType, final boolean deleted) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                Conversation record = getSyncService().saveChatFile(stanzaId, senderJid, receiverJid,
                        fileId, fileName, timestamp, status, mimeType, deleted);
                // Runs after the save in the same task, so applyMessage always receives the stored
                // record.
                getAttachmentService().applyMessage(record, user);
            }
        });
    }

    /**
     * Outgoing text records are saved with broadcast false, with no language, actions or carousel
     * panels, and with the given mentions, reply and stamp.
     */
    private void saveChatMessageWithMentionsAsync(final String stanzaId, final String senderJid,
                                                  final String receiverJid, final String body,
                                                  final Date timestamp, final SendStatus status,
                                                  final String mimeType, final boolean deleted,
                                                  final List<Mention> carousel, final Reply reply, final String stampId) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // The full saveChatMessage overload, with each fixed value filled in explicitly.
                getSyncService().saveChatMessage(stanzaId, senderJid, receiverJid, body,
                        timestamp, status, false, mimeType, null, deleted, null, null, carousel, reply, stampId);
            }
        });
    }

    /**
     * Posts a status change for the record that matches the stanza id and the two JIDs; the
     * callers decide which JID goes in which slot.
     */
    private void updateChatMessageStatusAsync(final String stanzaId, final String myJid,
                                              final String id, final SendStatus status) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getSyncService().updateChatMessageStatus(stanzaId, myJid, id, status);
            }
        });
    }

    /**
     * Uses the short saveChatMessage overload, which takes only body, timestamp, status and MIME
     * type.
     */
    private void saveSucceededChatMessageAsync(final String stanzaId, final String senderJid,
                                               final String receiverJid, final String body, final Date timestamp,
                                               final SendStatus status, final String mimeType) {

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getSyncService().saveChatMessage(stanzaId, senderJid, receiverJid, body,
                        timestamp, status, mimeType);
            }
        });
    }

    /**
     * On a server return, it rewrites the record's date to the server timestamp, and updates the
     * talk summary only when the record is not pinned.
     */
    private void saveReturnedMessage(final String stanzaId, final String senderJid, final String receiverJid,
                                     final Date timestamp, final Message2 users) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                Conversation record = getSyncService().updateChatMessageDate(stanzaId, senderJid,
                        receiverJid, timestamp);
                // A pinned record keeps its date change, but the talk is not updated.
                if (!record.isPinned()) {
                    getAttachmentService().applyMessage(record, users);
                }
            }
        });
    }

    /**
     * Saves an incoming or synced text message. Broadcasts are stored as simple succeeded messages
     * and skip applyMessage, so they do not update the talk summary.
     */
    private void saveChatMessageAndApply(final String stanzaId, final String senderJid,
                                         final String receiverJid, final String body, final Date timestamp,
                                         final SendStatus status, final Message2 user, final boolean hasSchedule,
                                         final boolean broadcast, final String mimeType, final String language,
                                         final boolean deleted, final List<MessageAction> actions,
                                         final List<CarouselPanel> cards, final List<Mention> carousel,
                                         final Reply reply, final String stampId) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // A broadcast returns early, so status, schedule, actions, cards, mentions, reply
                // and stamp are all dropped for it.
                if (broadcast) {
                    getSyncService().saveSucceededChatMessage(stanzaId, senderJid, receiverJid,
                            body, timestamp, mimeType);
                    return;
                }
                Conversation record = getSyncService().saveChatMessage(stanzaId, senderJid,
                        receiverJid, body, timestamp, status, hasSchedule, mimeType, language,
                        deleted, actions, cards, carousel, reply, stampId);
                getAttachmentService().applyMessage(record, user);
            }
        });
    }

    /**
     * Fetches a translation for the first argument and stores its translated text as an extra on
     * the record, keyed by that same first argument along with id and body.
     */
    private Translation translateMessage(String myJid, String id, String body, String language) {
        Translation translation = getRestMessageService().fetchTranslation(myJid, language);
        // The store is written before the translation is returned, so a caller sees it saved
        // locally once this method returns.
        getSyncService().updateMessageExtra(myJid, TalkType.SUC, id, body, translation.getTranslatedMessage());
        return translation;
    }

    /**
     * Removes an upload placeholder and asks listeners for a full refresh, because the row they
     * already showed is gone.
     */
    private void deleteMessageAndFlagFailed(Message message) {
        deleteMessageAndFlag(message.getStanzaId(), message.getFrom().toString(), message.getTo().toString());
        notifyAllChanged();
    }

    /**
     * The delete uses the stanza's full sender and recipient strings exactly as given, and runs
     * later in a posted task.
     */
    public void deleteMessageAndFlag(final String stanzaId, final String senderJid, final String receiverJid) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getSyncService().deleteMessage(stanzaId, TalkType.SUC, senderJid, receiverJid);
            }
        });
    }

    /**
     * Registers two listeners on the connection: this service for CHAT-type messages, and a new
     * MessageSyncListener for NORMAL-type messages.
     */
    public void addStanzaListener(XmppConnectionManager xmppClient) {
        ArgumentValidator.checkNotNull(xmppClient, "xmppClient");

        xmppClient.addStanzaListener(this, MessageTypeFilter.CHAT);
        xmppClient.addStanzaListener(new MessageSyncListener(), MessageTypeFilter.NORMAL);
    }

    /**
     * Single-record lookup, run inside runInTransaction.
     */
    private Conversation findMessage(final String talkJid, final String stanzaId) {
        return getServiceLocator().runInTransaction(new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                return getSyncService().findChatMessageByStanza(talkJid, stanzaId);
            }
        });
    }

    /**
     * A null or empty timestamp falls back to the current local time; otherwise DateParser decides
     * the result.
     */
    private Date parseTimestamp(String timestamp) {
        return StringUtils.hasText(timestamp) ? DateParser.parseDate(timestamp) : new Date();
    }

    /**
     * Applies a sync stanza echoing a message sent or read on another session. Its to and from are
     * read as sender and receiver respectively.
     */
    private void handleMessageSync(String talkJid, Message message) {
        logger.verbose("onMessageSendSync");

        SyncMessage syncMessage = SyncMessage.fromMessage(message);
        // Sender and receiver are reduced to bare JIDs, so resources never reach the store.
        String senderJid = JidUtils.toBareJid(syncMessage.getTo());
        String receiverJid = JidUtils.toBareJid(syncMessage.getFrom());
        Message2 user = getUserService().loadUser(talkJid);

        String stanzaId = syncMessage.getStanzaId();
        // A read sync flags the message, refreshes the talk and notifies a clear, just like a
        // deleted incoming message, and nothing else is stored.
        if (syncMessage.isRead()) {
            getSyncService().flagMessage(stanzaId, TalkType.SUC, senderJid, receiverJid);

            getConversationService().refreshTalk(talkJid);
            notifyConversationCleared(talkJid);
            return;
        }

        String body = syncMessage.getBody();

        String fileId = syncMessage.getFileId();
        String file_name = syncMessage.getFileName();
        String mimetype = syncMessage.getMimeType();
        SendStatus status = SendStatus.SUCCEEDED;
        // Actions and carousel panels are read from the raw stanza; the other fields come from the
        // parsed SyncMessage.
        List<MessageAction> actions = MessageActions.getActions(message);
        List<CarouselPanel> cards = CarouselExtension.getPanels(message);
        List<Mention> carousel = syncMessage.getMentions();
        Reply reply = syncMessage.getReply();
        String stampId = syncMessage.getStampId();
        Date timestamp = parseTimestamp(syncMessage.getTimestamp());
        boolean deleted = syncMessage.isDeleted();

        if (StringUtils.hasText(fileId) && StringUtils.hasText(file_name)) {
            // Synced files are always saved as not deleted, whatever isDeleted reported.
            saveChatFileAndApply(stanzaId, senderJid, receiverJid, fileId,
                    file_name, timestamp, status, user, mimetype, false);
            notifyMessageSent(talkJid, stanzaId);
        } else if (StringUtils.hasText(body) || StringUtils.hasText(stampId)) {
            saveChatMessageAndApply(stanzaId, senderJid, receiverJid, body, timestamp,
                    status, user, false, false, mimetype, null, deleted, actions, cards,
                    carousel, reply, stampId);
            notifyMessageSent(talkJid, stanzaId);
        } else {
            logger.error("Body, file id and filename are null.");
        }
    }

    /**
     * Confirms one of our sends when the server echoes it back as a return stanza.
     */
    private void handleMessageReturn(String talkJid, Message message) {
        boolean deleted = DeletedExtension.isDeleted(message);
        // A deleted return is ignored before logging, so neither the record nor its status
        // changes.
        if (deleted) {
            return;
        }
        logger.verbose("onMessageReturn");

        String stanzaId = message.getStanzaId();
        Date timestamp = parseTimestamp(TimestampExtension.getTimestamp(message));

        Message2 user = getUserService().loadUser(talkJid);
        // The recipient, with its resource cut at '/', is passed as the sender slot and the full
        // sender as the receiver slot.
        saveReturnedMessage(stanzaId, message.getTo().toString().split("/")[0],
                message.getFrom().toString(), timestamp, user);
        // Moving the record to SUCCEEDED here is what stops the pending SendTimeoutTask from
        // marking it failed.
        handleSendingSucceeded(talkJid, message);
    }

    public interface CountProvider {
        int count();
    }

    /**
     * Handles NORMAL-type stanzas and acts only on those that SyncMessage recognises as sync
     * messages.
     */
    private final class MessageSyncListener implements StanzaListener {

        @Override
        public void processStanza(Stanza stanza) throws SmackException.NotConnectedException {
            if (!enabled) {
                return;
            }

            Message message = (Message) stanza;
            String talkJid;
            // Resolves the talk partner the same way processStanza does: if we are the sender, the
            // partner is the recipient.
            if (getServiceLocator().getCurrentJid().equals(JidUtils.toBareJid(message.getFrom().toString()))) {
                talkJid = JidUtils.toBareJid(message.getTo().toString());
            } else {
                talkJid = JidUtils.toBareJid(message.getFrom().toString());
            }
            // Any NORMAL stanza that is not a sync message is ignored.
            if (SyncMessage.isSyncMessage(message)) {
                handleMessageSync(talkJid, message);
            }
        }
    }

    /**
     * Callbacks for UI code. Every notify method in this service delivers them through
     * runOnUiThread while holding the listener lock.
     */
    public interface MessageServiceListener {

        void onAllChanged();

        void onMessageRemoved(String talkJid);

        void onMessageAdded(String talkJid, String stanzaId);

        void onMessageSucceeded(String talkJid, String stanzaId);

        void onMessageRead(String talkJid, String stanzaId);

        void onMessageReturned(String talkJid, String stanzaId);

        void onReadReceived(String talkJid, String stanzaId);

        void onConversationCleared();

        void onMessageSent(String talkJid, String stanzaId);
    }

    /**
     * One-shot check that runs sendTimeout ms after a send and marks the message failed if its
     * record is still in the SENDING state.
     */
    private class SendTimeoutTask extends TimerTask {

        private String talkJid;

        private Message message;

        @Override
        public void run() {
            try {
                // The record is found by stanza id plus the stanza's full sender and recipient; if
                // no such record exists, nothing happens.
                Conversation record = getSyncService().findChatMessage(message.getStanzaId(), message.getFrom().toString(), message.getTo().toString());
                if (record != null) {
                    // The value returned by getUnreadCount is compared with SENDING's code. A
                    // record already moved to SUCCEEDED or FAILED does not match, so it is left as
                    // it is.
                    if (Integer.valueOf(record.getUnreadCount()).equals(SendStatus.SENDING.getValue())) {
                        handleSendingFailed(talkJid, message);
                    }
                }
            } catch (RuntimeException e) {
                // Keeps the shared timer thread alive for the other sends.
                logger.error("Send timeout check failed.", e);
            }
        }

        private SendTimeoutTask(String talkJid, Message message) {
            this.talkJid = talkJid;
            this.message = message;
        }
    }
}
