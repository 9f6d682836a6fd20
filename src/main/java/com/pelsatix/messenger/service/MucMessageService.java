/*
 * Manages group-chat rooms and their messages on top of an XMPP connection, a REST room service
 * and local stores. Outgoing text, file, video and system messages are first recorded locally with
 * SENDING status and then sent over XMPP. Each send schedules a SendTimeoutTask on one shared
 * daemon timer, which marks the message FAILED if it is still pending. Incoming groupchat, error
 * and presence stanzas reach the handlers only after registerListeners has run; the handlers save
 * through MessageRepository, RoomCache and TalkStore, mostly as work handed to the service
 * locator's post. Registered listeners in five synchronized lists are then told about the change
 * on the UI thread.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.RoomUser;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.CarouselAction;
import com.pelsatix.messenger.dao.RoomNotFoundInCacheException;
import com.pelsatix.messenger.dao.SyncRecord;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.dao.CarouselPanelRecord;
import com.pelsatix.messenger.dao.UserNotFoundException;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.repository.CarouselPanelRepository;
import com.pelsatix.messenger.repository.MentionStore;
import com.pelsatix.messenger.repository.MessageActionStore;
import com.pelsatix.messenger.repository.MessageRepository;
import com.pelsatix.messenger.repository.PolicyService;
import com.pelsatix.messenger.repository.ReplyRepository;
import com.pelsatix.messenger.repository.RoomCache;
import com.pelsatix.messenger.repository.TalkStore;
import com.pelsatix.messenger.repository.CarouselActionRepository;
import com.pelsatix.messenger.repository.UserStore;
import com.pelsatix.messenger.rest.json.Request.FileData;
import com.pelsatix.messenger.rest.json.Request.MucUsers;
import com.pelsatix.messenger.rest.json.Response.CarouselPanel;
import com.pelsatix.messenger.rest.json.Response.Mention;
import com.pelsatix.messenger.rest.json.Response.MessageAction;
import com.pelsatix.messenger.rest.json.Response.MucMessage;
import com.pelsatix.messenger.rest.json.Response.MucMessages;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.rest.json.Response.Room;
import com.pelsatix.messenger.rest.json.Response.TagId;
import com.pelsatix.messenger.rest.json.Response.Translation;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.rest.service.RoomRestService;
import com.pelsatix.messenger.smack.XmppConnectionManager;
import com.pelsatix.messenger.smack.model.Member;
import com.pelsatix.messenger.smack.model.Room2;
import com.pelsatix.messenger.smack.model.extension.MessageActions;
import com.pelsatix.messenger.smack.model.extension.BotExtension;
import com.pelsatix.messenger.smack.model.extension.CarouselExtension;
import com.pelsatix.messenger.smack.model.extension.FileIdExtension;
import com.pelsatix.messenger.smack.model.extension.FileNameExtension;
import com.pelsatix.messenger.smack.model.extension.LanguageExtension;
import com.pelsatix.messenger.smack.model.extension.MentionStanzaParser;
import com.pelsatix.messenger.smack.model.extension.MentionExtension;
import com.pelsatix.messenger.smack.model.extension.ReturnExtension;
import com.pelsatix.messenger.smack.model.extension.MessageStanzaParser;
import com.pelsatix.messenger.smack.model.extension.MimeTypeExtension;
import com.pelsatix.messenger.smack.model.extension.PresenceStanzaParser;
import com.pelsatix.messenger.smack.model.extension.PresenceStanzaParser.PresenceMemberEntry;
import com.pelsatix.messenger.smack.model.extension.ReplyExtension;
import com.pelsatix.messenger.smack.model.extension.RoomDeletedExtension;
import com.pelsatix.messenger.smack.model.extension.RoomFailureExtension;
import com.pelsatix.messenger.smack.model.extension.RoomInfoExtension;
import com.pelsatix.messenger.smack.model.extension.RoomResetExtension;
import com.pelsatix.messenger.smack.model.extension.RoomUpdateExtension;
import com.pelsatix.messenger.smack.model.extension.SpeakerExtension;
import com.pelsatix.messenger.smack.model.extension.StampExtension;
import com.pelsatix.messenger.smack.model.extension.SystemMessageExtension;
import com.pelsatix.messenger.smack.model.extension.TimestampExtension;
import com.pelsatix.messenger.smack.ParsingConnection.StanzaInfo;
import com.pelsatix.messenger.smack.service.SmackMessageService;
import com.pelsatix.messenger.smack.support.DateParser;
import com.pelsatix.messenger.smack.support.JidUtils;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.invite.UserItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.UnparseableStanza;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.springframework.util.CollectionUtils;

/**
 * Extends ServiceBase, whose getManager, getService, getRestService and getSmackService lookups
 * supply every collaborator used below. The only state this class holds is the listener lists, the
 * send timeout and the timer.
 */
public final class MucMessageService extends ServiceBase { private static final TaggedLogger logger = TaggedLogger.forClass(MucMessageService.class);
  /**
   * Each listener list is a LinkedList guarded by synchronizing on the list itself. Both the
   * add/remove methods and the notify runnables that iterate on the UI thread take that lock, so
   * registering from another thread cannot disturb an iteration in progress.
   */
  private final List<ReadStateListener> readStateListeners = new LinkedList<>();
  private final List<MessageListener> messageListeners = new LinkedList<>();
  private final List<MembershipListener> membershipListeners = new LinkedList<>();
  private final List<SummaryListener> summaryListeners = new LinkedList<>();
  private final List<RoomListener> roomListeners = new LinkedList<>();

  /**
   * Delay in milliseconds before a SendTimeoutTask checks a message: 10000 ms, so a message still
   * pending 10 seconds after the send call is marked failed.
   */
  private final int timeoutMillis = 10000;

  /**
   * Shared by every send, so a single background thread runs all SendTimeoutTasks.
   */
  private final Timer sendTimeoutTimer = new Timer(true);
  /**
   * Used with String.matches, which must match the whole body, so the leading and trailing .* let
   * the marker sit anywhere on a single line. For example, "a SYSMSG_SHAKE_SEND b" matches. By
   * default . does not match line breaks, so a body with a newline around the marker does not
   * match.
   */
  private final String shakePattern = ".*SYSMSG_SHAKE_SEND.*";


  /**
   * Tells room listeners onRoomRemoved for the room. handleSendingFailed calls it as the UI half
   * of marking a send failed. Like every notify method here, the loop runs inside runOnUiThread
   * and holds the list lock while it runs.
   */
  private void notifyRoomClosed(final String roomJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (roomListeners) {
          for (RoomListener listener : roomListeners) {
            listener.onRoomRemoved(roomJid);
          }
        }
      }
    });
  }

  /**
   * Called after an outgoing message has been queued for local storage (handleMucMessageSending,
   * handleMucMessage, handleSystemMessageSending), so room listeners can redraw the pending entry.
   */
  private void notifyRoomChanged(final String roomJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (roomListeners) {
          for (RoomListener listener : roomListeners) {
            listener.onRoomChanged(roomJid);
          }
        }
      }
    });
  }

  /**
   * Sends onMessagesCleared to message listeners. handleNotAuthorized is its caller, after the
   * rejected message's local record has been queued for deletion.
   */
  private void notifyMessagesCleared(final String roomJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onMessagesCleared(roomJid);
          }
        }
      }
    });
  }

  /**
   * Sends onMessageRetracted to message listeners. Its caller is handleSendSucceededReceipt, on an
   * item-not-found error.
   */
  private void notifyMessageRetracted(final String roomJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onMessageRetracted(roomJid);
          }
        }
      }
    });
  }

  /**
   * The TalkService flag update runs synchronously on the caller's thread, before the listener
   * loop is handed to the UI thread. leaveRoom and handleRoomUpdate call it.
   */
  private void notifyMessagesRead(String roomJid) {
    getSmartDeviceService().updateTalkFlag(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onReadStateChanged(roomJid);
          }
        }
      }
    });
  }

  /**
   * Called by createRoom once the new room is saved. TalkService.onTalkAdded runs first, then
   * read-state listeners receive onRoomRead.
   */
  private void notifyReadStateChanged(final String roomJid) {
    getSmartDeviceService().onTalkAdded(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (readStateListeners) {
          for (ReadStateListener listener : readStateListeners) {
            listener.onRoomRead(roomJid);
          }
        }
      }
    });
  }

  /**
   * Called for room-info stanzas. It updates the TalkService flag and then tells read-state
   * listeners onRoomUnread.
   */
  private void notifyUnreadChanged(final String roomJid) {
    getSmartDeviceService().updateTalkFlag(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (readStateListeners) {
          for (ReadStateListener listener : readStateListeners) {
            listener.onRoomUnread(roomJid);
          }
        }
      }
    });
  }

  /**
   * Called after inviteMembers has updated the room on the server. Membership listeners receive
   * the room JID through onMemberAdded.
   */
  private void notifyMembersChanged(final String roomJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (membershipListeners) {
          for (MembershipListener listener : membershipListeners) {
            listener.onMemberAdded(roomJid);
          }
        }
      }
    });
  }

  /**
   * Part of resetRoomState. It removes the talk from TalkService and sends onMessagesMarkedRead to
   * message listeners.
   */
  private void notifyMessagesRemoved(String roomJid) {
    getSmartDeviceService().onTalkDeleted(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onMessagesMarkedRead(roomJid);
          }
        }
      }
    });
  }

  /**
   * Queues TalkStore.deleteTalk for the room. refreshRoom, handleRoomFailure and handleRoomDeleted
   * use it.
   */
  private void updateRoomSummary(final String room) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        getRoomSummaryService().deleteTalk(room);
      }
    });
  }
  /**
   * Queues TalkStore.deleteRoomTalk. Most room exits and rejected sends go through it, so the talk
   * summary is dropped after the server-side change.
   */
  private void resetRoomSummary(final String room) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        getRoomSummaryService().deleteRoomTalk(room);
      }
    });
  }
  /**
   * Queues one runnable that deletes the room's talk entry and then the cached room, in that
   * order, so both happen in the same posted task.
   */
  private void resetAllRoomSummaries(final String room) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        getRoomSummaryService().deleteRoomTalk(room);
        getRoomService().deleteRoomByJid(room);
      }
    });
  }
  /**
   * Queues TalkStore.resetRoom with true. resolveRoomUsers passes true as well, while
   * handleGroupMessage passes false to clear an invitation.
   */
  private void activateRoom(final String room) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        getRoomSummaryService().resetRoom(room, true);
      }
    });
  }
  /**
   * Runs for RoomResetExtension stanzas. The summary reset is only queued, while the listener
   * notification goes to the UI thread.
   */
  private void resetRoomState(String roomJid) {
    resetRoomSummary(roomJid);
    notifyMessagesRemoved(roomJid);
  }

  /**
   * An empty or null timestamp string falls back to the current time. For example, "" gives now,
   * while a non-empty string is parsed by DateParser.
   */
  private Date parseTimestamp(String timestamp) {
    return StringUtils.isNotEmpty(timestamp) ? DateParser.parseDate(timestamp) : new Date();
  }
  public Conversation getLastMessage(String roomJid) { return getMessageRestService().findLatestRoomMessage(roomJid); }
  public Transfer getRoom(String roomJid) { return getRoomService().findRoomByJid(roomJid); }
  /**
   * Used by notifyRoomAndMessage after a denied send. It removes the talk from TalkService and
   * sends onMessageReceived to message listeners.
   */
  private void notifyMessageEdited(String roomJid) {
    getSmartDeviceService().onTalkDeleted(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onMessageReceived(roomJid);
          }
        }
      }
    });
  }

  /**
   * Used for RoomDeletedExtension stanzas. It removes the talk from TalkService and sends
   * onMessageUpdatedById to message listeners.
   */
  private void notifyMessageHidden(String roomJid) {
    getSmartDeviceService().onTalkDeleted(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onMessageUpdatedById(roomJid);
          }
        }
      }
    });
  }

  /**
   * Called from declineRoom and handleRoomFailure. It removes the talk from TalkService and sends
   * onMessageMarked to message listeners.
   */
  private void notifyMessageReceived(String roomJid) {
    getSmartDeviceService().onTalkDeleted(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onMessageMarked(roomJid);
          }
        }
      }
    });
  }

  /**
   * Runs after handleMucInfo has queued a reader's read time. TalkService.onTalkAdded runs first,
   * then onMessageRead goes to message listeners.
   */
  private void notifyMessageAcknowledged(final String roomJid) {
    getSmartDeviceService().onTalkAdded(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (messageListeners) {
          for (MessageListener listener : messageListeners) {
            listener.onMessageRead(roomJid);
          }
        }
      }
    });
  }
  /**
   * Called by updateRoomMembers after the server update. Membership listeners receive
   * onMemberRemoved with the room JID.
   */
  private void notifyMembersRemoved(final String roomJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (membershipListeners) {
          for (MembershipListener listener : membershipListeners) {
            listener.onMemberRemoved(roomJid);
          }
        }
      }
    });
  }
  /**
   * Unlike its siblings, this one calls TalkService.onTalkChanged on the UI thread, after the
   * listener loop and still inside the roomListeners lock. handleGroupMessage uses it for bot
   * messages.
   */
  private void notifyRoomAlerted(final String roomJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (roomListeners) {
          for (RoomListener listener : roomListeners) {
            listener.onRoomAlert();
          }
          getSmartDeviceService().onTalkChanged(roomJid);
        }
      }
    });
  }

  /**
   * The REST call runs first, so if participateRoom throws, the room is neither marked active nor
   * are listeners told anything.
   */
  public void leaveRoom(String roomJid) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    getRestRoomService().participateRoom(roomJid);

    markRoomActive(roomJid);
    notifyMessagesRead(roomJid);
  }


  public void refreshRoom(final String roomJid) { updateRoomSummary(roomJid); }
  public void clearRoomUnread(final String roomJid) { resetRoomSummary(roomJid); }
  public void clearAllRoomState(final String roomJid) { resetAllRoomSummaries(roomJid); }

  /**
   * The local summary reset is queued only after withdrawRoom returns, so a failing REST call
   * leaves the local talk entry in place.
   */
  public void deleteRoom(String roomJid) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    getRestRoomService().withdrawRoom(roomJid);
    resetRoomSummary(roomJid);
  }

  /**
   * Handles an item-not-found error stanza for an earlier send. The bare to-JID is passed as
   * fromJid and the bare from-JID as toJid when queuing deletion of the local record for that
   * stanza id. The talk summary is also reset.
   */
  private void handleSendSucceededReceipt(String room, Message message) {
    String stanzaId = message.getStanzaId();
    String user = JidUtils.toBareJid(message.getFrom().toString());
    String peer = JidUtils.toBareJid(message.getTo().toString());
    resetRoomSummary(room);
    sendMessageToRoom(stanzaId, peer, user);
    notifyMessageRetracted(room);
  }

  /**
   * Handles a not-authorized error stanza. The local variable room holds the stanza id. The local
   * record is queued for deletion with the same JID order as handleSendSucceededReceipt, but the
   * talk summary is left alone.
   */
  private void handleNotAuthorized(String roomJid, Message message) {
    String room = message.getStanzaId();
    String user = JidUtils.toBareJid(message.getFrom().toString());
    String peer = JidUtils.toBareJid(message.getTo().toString());
    sendMessageToRoom(room, peer, user);

    notifyMessagesCleared(roomJid);
  }

  /**
   * Reads the reporting user and timestamp from the stanza. A missing timestamp becomes now, and
   * TalkStore.addInvitation is queued with that user and date.
   */
  private void handleMucInfo(String roomJid, Message message) {
    MessageStanzaParser mcp = MessageStanzaParser.parse(message);
    String user = mcp.getUserJid();
    String timestamp = mcp.getTimestamp();
    Date date = parseTimestamp(timestamp);
    updateReadTime(roomJid, user, date);
  }

  /**
   * Saves a system message as already succeeded. Without a speaker extension the room JID is
   * recorded as the speaker. The mime type goes into sendMessageRecord's last argument.
   * getRoomOrFetch may make a REST call when the room is not cached.
   */
  private void handleMessageWithBody(String roomJid, Message message) {
    Transfer room = getRoomOrFetch(roomJid);
    String speakerJid = SpeakerExtension.hasSpeaker(message)
      ? SpeakerExtension.getSpeakerJid(message)
      : roomJid;
    String messageId = message.getStanzaId();
    String title = message.getBody();
    String mimeType = MimeTypeExtension.getMimeType(message);
    String timestamp = TimestampExtension.getTimestamp(message);
    Date date = parseTimestamp(timestamp);
    sendMessageRecord(messageId, speakerJid, title, date, room, mimeType);
  }

  /**
   * Records a placeholder for a file upload before any bytes are sent. The empty string fills
   * saveChatFile's file-id slot, the file name fills its file-name slot, and the status is
   * SENDING. handleMucMessage records the uploaded file later under the same stanza id.
   */
  private void handleMucMessageSending(String roomJid, Message message) {
    logger.verbose("onMucMessageSending");
    Transfer room = getRoomOrFetch(roomJid);
    String messageId = message.getStanzaId();
    String speakerJid = getServiceLocator().getCurrentJid();
    String extra = FileNameExtension.getFileName(message);
    String mimeType = "";
    boolean bot = BotExtension.isBot(message);
    Date date = new Date();
    SendStatus sendStatus = SendStatus.SENDING;

    sendMucMessage(messageId, speakerJid, "", extra, date, sendStatus, room, mimeType, bot);
    notifyRoomChanged(roomJid);
  }

  /**
   * Runs the lookup inside runInTransaction and returns its result. The first parameter receives
   * the room JID from findMessage.
   */
  private Conversation loadMessage(final String userJid, final String stanzaId) {
    ServiceLocator serviceLocator = getServiceLocator();
    return serviceLocator.runInTransaction(new Callable<Conversation>() {
      @Override public Conversation call() throws Exception {
        MessageRepository messageService = getMessageRestService();
        return messageService.findRoomMessageByStanza(userJid, stanzaId);
      }
    });
  }

  /**
   * The room id from the update extension is replaced with the stanza's room JID before the member
   * resolution and save are queued, so the saved room is keyed by that JID.
   */
  private void handleRoomUpdate(String roomJid, Message message) {
    Room2 object = RoomUpdateExtension.parse(message).getRoom();
    object.setId(roomJid);

    notifyRoomChangeAsync(object);
    notifyMessagesRead(roomJid);
  }

  /**
   * Room-info stanzas update the cached room and, when a talk summary exists, rename it; that work
   * is queued before the unread notification goes out.
   */
  private void handleRoomInfoMessage(String roomJid, Message message) {
    RoomInfoExtension group = RoomInfoExtension.parse(message);
    handleRoomEvent(roomJid, group);
    notifyUnreadChanged(roomJid);
  }

  /**
   * Calls the REST deleteRoom and then queues the local talk reset; a REST exception stops the
   * method before the reset.
   */
  public void joinRoom(String roomJid) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    getRestRoomService().deleteRoom(roomJid);
    resetRoomSummary(roomJid);
  }

  /**
   * Returns the cached room or fetches it. The result can still be null when the server returns
   * null and nothing is cached, and callers pass it into posted runnables that call getPath on it.
   */
  public Transfer getRoomOrFetch(String roomJid) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    Transfer object = getRoom(roomJid);
    return object == null
      ? fetchRoomFromServer(roomJid)
      : object;
  }

  /**
   * A null base id asks the server for the newest page. Saving and the unread update are queued,
   * while the page info is built at once. The cursor is the stanza id of the earliest-timestamped
   * message; for timestamps 10:00, 09:58 and 09:59 it is the 09:58 message's id.
   */
  public RoomMessagePage loadLatestMessages(String roomJid) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    MucMessages object = getRestRoomService().getRecentMucMessages(roomJid, null);
    handleRoomMessages(roomJid, object);
    MucMessage earliest = findEarliestMessage(object.getMessages());
    String nextTimestamp = earliest != null
      ? earliest.getStanzaId()
      : null;
    int count = object.getCount();
    int items = object.getMessages().size();
    int messageCount = object.getCountNotDeleted();
    String unreadId = object.getFirstUnreadStanzaId();
    RoomMessagePage ref = new RoomMessagePage(count, items, messageCount, nextTimestamp, unreadId);
    return ref;
  }

  /**
   * The cached room's progress is sent as the version, or 0 when nothing is cached. For example,
   * cached progress 7 requests getRoom(roomJid, 7). A non-null response is merged with the current
   * user's details and saved in a transaction; a null response returns the cached copy.
   */
  public Transfer fetchRoomFromServer(String roomJid) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    Transfer object = getRoom(roomJid);
    int version = object != null
      ? object.getProgress()
      : 0;
    Room room = getRestRoomService().getRoom(roomJid, version);
    return room != null
      ? updateRoomUserDetails(room)
      : getRoom(roomJid);
  }

  /**
   * The chat marker goes out over XMPP first. Only if that succeeds are the local read update
   * queued and listeners notified. Any exception is logged and swallowed, so callers never learn
   * that marking failed.
   */
  public void markAsRead(String roomJid, String stanzaId) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
    try {
      getSmackRoomService().sendChatMarker(roomJid, stanzaId);
      updateUnreadCount(roomJid, stanzaId);
      notifyMessageUpdated(roomJid, stanzaId);
    } catch (Exception e) {
      logger.error("Failed to mark as read.:", e);
    }
  }

  /**
   * Handles ordinary incoming group messages. Bot messages are flagged and alerted, then return
   * early, skipping the final notifyMessageDeleted. System messages are saved through
   * handleMessageWithBody, with the shake check made on the body first. Messages with a speaker
   * are saved and joined to the talk. Anything else only triggers the final notification.
   */
  private void handleGroupMessage(String roomJid, Message message) {
    String stanzaId = message.getStanzaId();
    String speakerJid = SpeakerExtension.getSpeakerJid(message);

    if (BotExtension.isBot(message)) {
      getMessageRestService().flagMessage(stanzaId, TalkType.MUC, speakerJid, roomJid);
      getSmartDeviceService().refreshTalk(roomJid);
      notifyRoomAlerted(roomJid);
      return;
    } else if (SystemMessageExtension.isSystemMessage(message)) {
      boolean shaken = message.getBody().matches(shakePattern);
      handleMessageWithBody(roomJid, message);
      if (shaken) { getSmartDeviceService().joinTalk(roomJid); }

    } else if (SpeakerExtension.hasSpeaker(message)) {
      handleSendingMucMessage(roomJid, speakerJid, message);
      getSmartDeviceService().joinTalk(roomJid);

      // Only when a talk summary exists is the room refreshed from the server: when the room is
      // not cached, or when the speaker is not a cached user of it. A new member's first message
      // therefore loads the current member list.
      SyncRecord room = getRoomSummaryService().findByJid(roomJid);
      if (room != null) {
        Transfer groupRoom = getRoomService().findRoomByJid(roomJid);
        if (groupRoom == null) {
          fetchRoomFromServer(roomJid);
        } else if (getRoomService().findRoomUserByUserJid(speakerJid, groupRoom.getOid()) == null) {
          fetchRoomFromServer(roomJid);
        }
        // A summary whose position equals the MUC_INVITATION value is reset with false, turning
        // the invitation into a normal talk once messages arrive.
        if (room.getPosition() == TalkType.MUC_INVITATION.getValue()) {
          getRoomSummaryService().resetRoom(roomJid, false);
        }
      }
    }
    notifyMessageDeleted(roomJid, stanzaId);
  }


  /**
   * Converts one REST message into a local record synchronously; callers decide whether to queue
   * it. A file goes to saveChatFile, a system notice to saveSucceededChatMessage, and anything
   * else to the full saveRoomMessage. Status is always SUCCEEDED, and a null timestamp becomes
   * now.
   */
  private void handleMessage(String roomJid, MucMessage message) {
    String stanzaId = message.getStanzaId();
    String speakerJid = message.getSpeakerJid();
    String title = message.getBody();
    String mimeType = message.getMimeType();
    String language = message.getLanguage();
    boolean hidden = message.isDeleted();
    Date timestamp = message.getTimestamp();
    Date date = timestamp != null ? timestamp : new Date();
    SendStatus sendStatus = SendStatus.SUCCEEDED;
    boolean notice = message.isSystemMessage();
    List<MessageAction> actions = message.getActions();
    List<CarouselPanel> carousel = message.getPanels();
    List<Mention> mentions = message.getMentions();
    Reply reply = message.getReply();
    List<TagId> tags = message.getTagIds();
    String pin = message.getStampId();

    if (message.hasFile()) {
      String extra = message.getFile().getId();
      String fileName = message.getFile().getName();
      getMessageRestService().saveChatFile(roomJid, stanzaId, speakerJid, extra, fileName, date, sendStatus, mimeType, hidden, tags);
    } else if (notice) {
      getMessageRestService().saveSucceededChatMessage(roomJid, stanzaId, speakerJid, title, date, mimeType);
    } else {
      getMessageRestService().saveRoomMessage(roomJid, stanzaId, speakerJid, title, date, sendStatus, mimeType, language, hidden, actions, carousel, mentions, reply, tags, pin);
    }
  }

  /**
   * Queues a status change for the local record matching the stanza id and the two JIDs, in the
   * order given. handleSendingFailed and handleSendingSucceeded pass them in opposite orders.
   */
  private void notifyMessageStatus(final String stanzaId, final String fromJid, final String toJid, final SendStatus status) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        messageService.updateRoomMessageStatus(stanzaId, fromJid, toJid, status);
      }
    });
  }

  /**
   * Queued work that stores the server's timestamp on the local record. The returned record
   * updates the room summary unless isPinned is true on it.
   */
  private void updateMessageStatus(final String stanzaId, final String fromJid, final String toJid, final Date date, final Transfer room) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        Conversation messageObject = messageService.updateRoomMessageDate(stanzaId, fromJid, toJid, date);
        boolean alert = messageObject.isPinned();
        if (!alert) {
          getRoomSummaryService().applyRoomMessage(messageObject, room);
        }
      }
    });
  }

  /**
   * The queued work first updates the cached room from the extension and then, when a talk summary
   * exists, renames it to the extension's name.
   */
  private void handleRoomEvent(final String roomJid, final RoomInfoExtension group) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        getRoomService().updateRoom(roomJid, group);
        SyncRecord room = getRoomSummaryService().findByJid(roomJid);
        if (room != null) {
          getRoomSummaryService().renameRoom(roomJid, group.getName());
        }
      }
    });
  }

  /**
   * Saves a room built from an XMPP packet and applies it to the talk summary. resolveRoomUsers
   * calls it inside a transaction.
   */
  private Transfer saveMessage(Room2 room) {
    Transfer object = getRoomService().saveRoomFromPacket(room);
    getRoomSummaryService().applyRoom(object);
    return object;
  }

  /**
   * Counterpart of saveMessage for REST room responses. updateRoomUserDetails calls it inside a
   * transaction.
   */
  private Transfer saveRoom(Room room) {
    Transfer object = getRoomService().saveRoomFromResponse(room);
    getRoomSummaryService().applyRoom(object);
    return object;
  }

  private void updateReadTime(final String roomJid, final String userJid, final Date date) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        getRoomSummaryService().addInvitation(roomJid, userJid, date);
      }
    });
  }

  /**
   * Records a message another member sent, as SUCCEEDED with the stanza's own timestamp. A file
   * needs both a file id and a file name. Otherwise a non-empty body or stamp id is enough; for
   * example, body "" with stamp "s1" is still saved. With none of these, nothing is stored.
   */
  private void handleSendingMucMessage(String roomJid, String speakerJid, Message message) {
    Transfer room = getRoomOrFetch(roomJid);
    String messageId = message.getStanzaId();
    String content = message.getBody();
    String extra = FileIdExtension.getFileId(message);
    String resourceId = FileNameExtension.getFileName(message);
    String mimeType = MimeTypeExtension.getMimeType(message);
    String language = LanguageExtension.getLanguage(message);
    boolean bot = BotExtension.isBot(message);
    SendStatus status = SendStatus.SUCCEEDED;
    Date date = parseTimestamp(TimestampExtension.getTimestamp(message));
    List<MessageAction> actions = MessageActions.getActions(message);
    List<CarouselPanel> carousel = CarouselExtension.getPanels(message);
    List<Mention> mentions = MentionExtension.getMentions(message);
    Reply reply = ReplyExtension.getReply(message);
    String pin = StampExtension.getStampId(message);


    if (StringUtils.isNotEmpty(extra) && StringUtils.isNotEmpty(resourceId)) {
      saveSentMessage(messageId, speakerJid, extra, resourceId, date, status, room, mimeType, bot);
    } else if (StringUtils.isNotEmpty(content) || StringUtils.isNotEmpty(pin)) {
      sendMessageFull(messageId, speakerJid, content, date, status, room, mimeType, language, bot, actions, carousel, mentions, reply, pin);
    }
  }

  /**
   * Thin pass-throughs to RoomCache for active users (this one) and joined users (the next).
   */
  public List<RoomUser> findMessagesByRoomId(long rid) { return getRoomService().findActiveRoomUsers(rid); }
  public List<RoomUser> findRecentMessagesByRoomId(long oid) { return getRoomService().findJoinedRoomUsers(oid); }

  /**
   * The queued work stores the version the server returned for the member update and then marks
   * the given users as left.
   */
  private void updateRoomMembersAsync(final long oid, final int version, final List<RoomUser> users) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        getRoomService().updateRoomVersion(oid, version);
        getRoomService().markRoomUsersLeft(oid, users);
      }
    });
  }


  /**
   * Stores an outgoing message as SENDING. The roomJid parameter carries the sender's JID, while
   * the room comes from room.getPath(). Language, actions and carousel are stored as null. Unlike
   * sendMessageFull, it does not touch the room summary.
   */
  private void sendMessageWithDetails(final String messageId, final String roomJid, final String content, final Date date, final SendStatus sendStatus, final Transfer room, final String mimeType, final boolean bot, final List<Mention> mentions, final Reply reply, final String pin) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        messageService.saveRoomMessage(room.getPath(), messageId, roomJid, content, date, sendStatus, mimeType, null, bot, null, null, mentions, reply, pin);
      }
    });
  }

  /**
   * Stores a plain chat message. handleSystemMessageSending supplies the mime type in the last
   * position, which is forwarded as saveChatMessage's final argument.
   */
  private void sendMessageSimple(final String messageId, final String roomJid, final String content, final Date date, final SendStatus sendStatus, final Transfer room, final String pin) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        messageService.saveChatMessage(room.getPath(), messageId, roomJid, content, date, sendStatus, pin);
      }
    });
  }
  /**
   * Stores an incoming message with every extension and then applies the returned record to the
   * room summary, all in one queued runnable.
   */
  private void sendMessageFull(final String messageId, final String roomJid, final String content, final Date date, final SendStatus sendStatus, final Transfer room, final String mimeType, final String language, final boolean bot, final List<MessageAction> actions, final List<CarouselPanel> carousel, final List<Mention> mentions, final Reply reply, final String pin) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        Conversation messageObject = messageService.saveRoomMessage(room.getPath(), messageId, roomJid, content, date, sendStatus, mimeType, language, bot, actions, carousel, mentions, reply, pin);
        getRoomSummaryService().applyRoomMessage(messageObject, room);
      }
    });

  }
  /**
   * The extra argument is passed through as saveSucceededChatMessage's last parameter;
   * handleMessageWithBody supplies the mime type there.
   */
  private void sendMessageRecord(final String messageId, final String roomJid, final String title, final Date date, final Transfer room, final String extra) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        messageService.saveSucceededChatMessage(room.getPath(), messageId, roomJid, title, date, extra);
      }
    });
  }

  /**
   * Despite the name, this sends nothing over the network. It queues deletion of the local MUC
   * message record that matches the stanza id and the two JIDs.
   */
  public void sendMessageToRoom(final String stanzaId, final String fromJid, final String toJid) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        messageService.deleteMessage(stanzaId, TalkType.MUC, fromJid, toJid);
      }
    });
  }

  /**
   * Stores an incoming file message and applies the saved record to the room summary in the same
   * queued runnable.
   */
  private void saveSentMessage(final String messageId, final String roomJid, final String extra, final String fileName, final Date date, final SendStatus sendStatus, final Transfer room, final String mimeType, final boolean bot) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        Conversation messageObject = messageService.saveChatFile(room.getPath(), messageId, roomJid, extra, fileName, date, sendStatus, mimeType, bot);
        getRoomSummaryService().applyRoomMessage(messageObject, room);
      }
    });
  }


  /**
   * Hands the JIDs resolved from a presence stanza to summary listeners on the UI thread.
   */
  private void notifySummaryWithSet(final String roomJid, final Set<String> readers) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        synchronized (summaryListeners) {
          for (SummaryListener listener : summaryListeners) {
            listener.onRoomReadersUpdated(roomJid, readers);
          }
        }
      }
    });
  }

  /**
   * Hands the names resolved from a member stanza to summary listeners on the UI thread.
   */
  private void notifySummaryWithList(final String roomJid, final List<String> members) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        synchronized (summaryListeners) {
          for (SummaryListener listener : summaryListeners) {
            listener.onRoomMembersUpdated(roomJid, members);
          }
        }
      }
    });
  }


  public CarouselAction findRoomByJid(String panelId) { return getMucService().findByPanelId(panelId); }
  public List<CarouselPanelRecord> findMessagesByRoomJid(String stanzaId) {
    return getUrlRecordRepository().findPanels(stanzaId);
  }


  /**
   * The message title is used both to look up mention candidates and as the id for the reply
   * lookup. The message is recorded locally as SENDING before the XMPP send, so it appears at
   * once. If the send or the timer scheduling throws a RuntimeException, the record is marked
   * FAILED and the exception is rethrown.
   */
  public void sendMessage(String room, Conversation messageObject) {
    ArgumentValidator.checkNotNull(room, "talkJid");
    ArgumentValidator.checkNotNull(messageObject, "messageObject");

    List<Person> mentions = getMentionStore().findMentions(messageObject.getTitle());
    Credential pattern = getMessageSyncService().findByMessageId(messageObject.getTitle());
    Message message = null;
    try {
      message = getSmackRoomService().createMessage(room, messageObject, mentions, pattern);
    } catch (Exception e) {
      throw new RuntimeException("Failed to create message.", e.getCause());
    }

    handleMucMessage(room, message);

    try {
      getSmackRoomService().sendMessage(message);
      // Every send schedules its task on the shared timer, and it runs once after timeoutMillis.
      sendTimeoutTimer.schedule(new SendTimeoutTask(room, message), timeoutMillis);
    } catch (RuntimeException e) {
      handleSendingFailed(room, message);
      throw e;
    }
  }

  /**
   * Both list queries run inside runInTransaction and return the repository's list unchanged.
   */
  public List<Conversation> findMessagesFrom(final String roomJid, final String stanzaId) {
    ServiceLocator serviceLocator = getServiceLocator();
    return serviceLocator.runInTransaction(new Callable<List<Conversation>>() {
      @Override public List<Conversation> call() throws Exception {
        return getMessageRestService().listRoomMessagesSince(roomJid, stanzaId);
      }
    });
  }

  public List<Conversation> findRecentMessages(final String roomJid, final int count) {
    ServiceLocator serviceLocator = getServiceLocator();
    return serviceLocator.runInTransaction(new Callable<List<Conversation>>() {
      @Override public List<Conversation> call() throws Exception {
        return getMessageRestService().listRecentRoomMessages(roomJid, count);
      }
    });
  }

  public List<ContactCard> findMemberRecords(String roomJid, String userJid) { return getMemberService().findActions(roomJid, userJid); }

  /**
   * Forwards an existing file resource to a room through REST. No local record exists before the
   * forward, so a failure there only tells room listeners onRoomsSynced. After that, the local
   * record, the send and the timeout share one try block, so a failure in any of them marks the
   * message FAILED.
   */
  public void sendFile(String talkJid, String resourceId) {
    FileData object = null;
    try {
      object = getRestRoomService().forwardFile(resourceId, talkJid);
    } catch (RuntimeException e) {
      notifyRoomsSynced();
      throw e;
    }
    Message message = null;
    try {
      message = getSmackRoomService().createFileMessage(talkJid, object.getId(), object.getName(), object.getMimeType());
    } catch (Exception e) {
      throw new RuntimeException("Failed to create message.", e.getCause());
    }
    try {
      handleMucMessage(talkJid, message);
      getSmackRoomService().sendMessage(message);
      sendTimeoutTimer.schedule(new SendTimeoutTask(talkJid, message), timeoutMillis);
    } catch (RuntimeException e) {
      handleSendingFailed(talkJid, message);
      throw e;
    }
  }

  public Credential findRoomMetadata(String roomJid) { return getMessageSyncService().findByMessageId(roomJid); }

  /**
   * Nothing in this class receives stanzas until this runs. Groupchat messages, error messages and
   * all presence stanzas each get their own listener, and the parse-error callback handles denied
   * sends.
   */
  public void registerListeners(XmppConnectionManager xmppClient) {
    ArgumentValidator.checkNotNull(xmppClient, "xmppClient");
    xmppClient.addStanzaListener(new GroupChatStanzaListener(), MessageTypeFilter.GROUPCHAT);
    xmppClient.addStanzaListener(new ErrorStanzaListener(), MessageTypeFilter.ERROR);
    xmppClient.addStanzaListener(new PresenceStanzaListener(), new StanzaTypeFilter(Presence.class));
    xmppClient.setParsingExceptionCallback(new ParseErrorHandler());
  }

  /**
   * The REST decline runs first; the summary reset and the listener notification follow only if it
   * returns.
   */
  public void declineRoom(String roomJid) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    getRestRoomService().declineRoom(roomJid);
    resetRoomSummary(roomJid);
    notifyMessageReceived(roomJid);
  }

  public void markRoomActive(String roomJid) { activateRoom(roomJid); }

  /**
   * handleMessage runs synchronously here, not queued, so the following read in a transaction can
   * see the record just saved.
   */
  public Conversation fetchMessage(String roomJid, String stanzaId) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    ArgumentValidator.checkNotNull(stanzaId, "stanzaId");
    handleMessage(roomJid, getRestRoomService().getMucMessage(roomJid, stanzaId));
    return findMessage(roomJid, stanzaId);
  }

  /**
   * Upload failure path for file and video sends. It queues deletion of the SENDING placeholder
   * using the stanza's full from and to strings and tells room listeners onRoomsSynced.
   */
  private void handleSendFailure(Message message) {
    sendMessageToRoom(message.getStanzaId(), message.getFrom().toString(), message.getTo().toString());
    notifyRoomsSynced();
  }

  /**
   * Handles the server's return of our own message. The local record gets the server timestamp
   * (to-JID first, then from-JID) and is then marked SUCCEEDED. A later SendTimeoutTask then finds
   * it no longer pending.
   */
  private void handleReturnedMessage(String roomJid, Message message) {
    logger.verbose("onMessageReturn");
    String messageId = message.getStanzaId();
    Date timestamp = parseTimestamp(TimestampExtension.getTimestamp(message));
    Transfer room = getRoomOrFetch(roomJid);
    String receiver = message.getTo().toString();
    String sender = message.getFrom().toString();

    updateMessageStatus(messageId, receiver, sender, timestamp, room);
    handleSendingSucceeded(roomJid, message);
  }

  /**
   * Used when a forward or an upload fails. Room listeners receive onRoomsSynced with no room
   * argument.
   */
  private void notifyRoomsSynced() {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (roomListeners) {
          for (RoomListener listener : roomListeners) {
            listener.onRoomsSynced();
          }
        }
      }
    });
  }
  /**
   * Despite the name, this notifies no listeners. It queues resolveRoomUsers, which saves the
   * room.
   */
  private void notifyRoomChangeAsync(final Room2 object) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() { resolveRoomUsers(object); }
    });
  }

  /**
   * For the member whose JID equals the current user's, the name, kana, organization, title and
   * bot flag are copied from UserStore. If the user is not stored, UserNotFoundException is thrown
   * before anything is saved. The save and the room reset then run in one transaction.
   */
  private Transfer resolveRoomUsers(final Room2 room) {
    String jid = getServiceLocator().getCurrentJid();
    for (Member member : room.getMembers()) {
      if (jid.equals(member.getJid())) {
        Message2 target = getUserService().findByJid(jid);
        if (target == null) {
          throw new UserNotFoundException(jid);
        }
        member.setName(target.getName());
        member.setKana(target.getKana());
        member.setOrganizationId(target.getOrganizationId());
        member.setTitle(target.getTitle());
        member.setBot(target.isBot());
      }
    }
    ServiceLocator serviceLocator = getServiceLocator();
    return serviceLocator.runInTransaction(new Callable<Transfer>() {
      @Override public Transfer call() throws Exception {
        Transfer object = saveMessage(room);
        String roomJid = object.getPath();
        getRoomSummaryService().resetRoom(roomJid, true);
        return object;
      }
    });
  }

  /**
   * Stores a file message as SENDING. The parameter named pin holds the file name, which
   * saveChatFile receives as its file-name argument.
   */
  private void sendMucMessage(final String messageId, final String roomJid, final String extra, final String pin, final Date date, final SendStatus sendStatus, final Transfer room, final String mimeType, final boolean bot) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        messageService.saveChatFile(room.getPath(), messageId, roomJid, extra, pin, date, sendStatus, mimeType, bot);
      }
    });

  }


  private MessageRepository getMessageRestService() { return getManager(MessageRepository.class); }

  /**
   * A placeholder stanza with an empty file id is recorded as SENDING before the upload. A mime
   * type containing video/mp4 or video/quicktime uses the movie upload; for example, "video/mp4;
   * codecs=avc1" matches. Any upload failure, OutOfMemoryError included, deletes the placeholder
   * and rethrows. A new stanza reusing the placeholder's stanza id then carries the uploaded id.
   */
  public void sendFileMessage(String room, String fileName, String mimeType, InputStream stream) throws RuntimeException, IOException {
    ArgumentValidator.checkNotNull(room, "roomJid");
    ArgumentValidator.checkNotNull(fileName, "filename");
    ArgumentValidator.checkNotNull(mimeType, "mimeType");
    ArgumentValidator.checkNotNull(stream, "stream");

    Message message = null;
    try {
      message = getSmackRoomService().createFileMessage(room, "", fileName, "");
    } catch (Exception e) {
      throw new RuntimeException("Failed to create message.", e.getCause());
    }
    handleMucMessageSending(room, message);

    FileRestService.JsonFileData dataObject;
    try {
      if (mimeType.contains("video/mp4") || mimeType.contains("video/quicktime")) {
        dataObject = getFileRestService().uploadMovie(getServiceLocator().getCurrentJid(), room, fileName, mimeType, stream);
      } else {
        dataObject = getFileRestService().uploadFile(room, fileName, stream);
      }
    } catch (Exception | OutOfMemoryError e) {
      handleSendFailure(message);
      throw e;
    }
    try {
      message = getSmackRoomService().createFileMessageWithStanzaId(message.getStanzaId(), room, dataObject.getId(), fileName, dataObject.getMimeType());
      handleMucMessage(room, message);
      getSmackRoomService().sendMessage(message);
      sendTimeoutTimer.schedule(new SendTimeoutTask(room, message), timeoutMillis);
    } catch (RuntimeException e) {
      handleSendingFailed(room, message);
      throw e;
    } catch (Exception e) {
      handleSendingFailed(room, message);
      throw new RuntimeException("Failed to update message.", e);
    }

  }

  /**
   * Same flow as sendFileMessage, but it always uses the movie upload. Its upload catch covers
   * only Exception, so an OutOfMemoryError there leaves the SENDING placeholder in place.
   */
  public void sendVideoMessage(String room, String fileName, String mimeType, InputStream stream) throws RuntimeException, IOException {
    ArgumentValidator.checkNotNull(room, "roomJid");
    ArgumentValidator.checkNotNull(fileName, "filename");
    ArgumentValidator.checkNotNull(mimeType, "mimeType");
    ArgumentValidator.checkNotNull(stream, "stream");

    Message message = null;
    try {
      message = getSmackRoomService().createFileMessage(room, "", fileName, "");
    } catch (Exception e) {
      throw new RuntimeException("Failed to create message.", e.getCause());
    }
    handleMucMessageSending(room, message);

    FileRestService.JsonFileData dataObject;
    try {
      dataObject = getFileRestService().uploadMovie(getServiceLocator().getCurrentJid(), room, fileName, mimeType, stream);
    } catch (Exception e) {
      handleSendFailure(message);
      throw e;
    }
    try {
      message = getSmackRoomService().createFileMessageWithStanzaId(message.getStanzaId(), room, dataObject.getId(), fileName, dataObject.getMimeType());
      handleMucMessage(room, message);
      getSmackRoomService().sendMessage(message);
      sendTimeoutTimer.schedule(new SendTimeoutTask(room, message), timeoutMillis);
    } catch (RuntimeException e) {
      handleSendingFailed(room, message);
      throw e;
    } catch (Exception e) {
      handleSendingFailed(room, message);
      throw new RuntimeException("Failed to update message.", e);
    }
  }

  /**
   * Converts the selected items into Mention objects. An item with a non-empty room name becomes a
   * room mention (jid = room name, name = room type); otherwise it uses the user id and name. A
   * null or empty set passes null mentions to createGroupMessage.
   */
  public void sendMessageWithMentions(String roomJid, String messageBody, final HashSet<UserItem> mentions, final Reply reply, String pin) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    ArgumentValidator.checkNotNull(messageBody, "body");
    List<Mention> room = null;
    if(!CollectionUtils.isEmpty(mentions)) {
      room = new ArrayList<Mention>(mentions.size());
      for (UserItem item : mentions) {
        Mention user = new Mention();
        if (StringUtils.isNotEmpty(item.getRoomName())) {
          user.setJid(item.getRoomName());
          user.setName(item.getRoomType());
        } else {
          user.setJid(item.getUserId());
          user.setName(item.getName());
        }
        room.add(user);
      }
    }
    Message message = null;
    try {
      message = getSmackRoomService().createGroupMessage(roomJid, messageBody, room, reply, pin);
    } catch (Exception e) {
      throw new RuntimeException("Failed to create message.", e.getCause());
    }
    handleMucMessage(roomJid, message);

    try {
      getSmackRoomService().sendMessage(message);
      sendTimeoutTimer.schedule(new SendTimeoutTask(roomJid, message), timeoutMillis);
    } catch (RuntimeException e) {
      handleSendingFailed(roomJid, message);
      throw e;
    }
  }

  /**
   * Passes the record's title, summary and preview to updateRoomStatus as the stanza id, the user
   * JID and the final flag argument.
   */
  public void sendMessageToRoomObj(String roomJid, Conversation object) { updateRoomStatus(roomJid, object.getTitle(), object.getSummary(), object.getPreview()); }

  /**
   * Loads the page before baseMessageId. Saving is queued, but unlike loadLatestMessages no unread
   * update runs and the unread stanza id is always null. The next cursor again comes from the
   * earliest-timestamped message.
   */
  public RoomMessagePage loadMessageHistory(String roomJid, String baseMessageId) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    ArgumentValidator.checkNotNull(baseMessageId, "baseStanzaId");

    MucMessages pageResult = getRestRoomService().getRecentMucMessages(roomJid, baseMessageId);

    handleMessageHistory(roomJid, pageResult);
    MucMessage earliest = findEarliestMessage(pageResult.getMessages());
    String nextTimestamp = earliest != null ? earliest.getStanzaId() : null;
    int count = pageResult.getCount();
    int items = pageResult.getMessages().size();
    int visibleCount = pageResult.getCountNotDeleted();
    String unreadStanza = null;
    RoomMessagePage page = new RoomMessagePage(count, items, visibleCount, nextTimestamp, unreadStanza);
    return page;
  }

  public List<RoomUser> findRoomMessages(long rid) { return getRoomService().findRoomUsers(rid); }


  /**
   * Saves every message of a history page in one queued runnable, in the order the server returned
   * them.
   */
  private void handleMessageHistory(final String roomJid, final MucMessages page) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        for (MucMessage message : page.getMessages()) {
          handleMessage(roomJid, message);
        }
      }
    });

  }

  // Returns the message with the oldest timestamp, or null for an empty list.
  private static MucMessage findEarliestMessage(List<MucMessage> messages) {
    if (CollectionChecks.isEmpty(messages)) {
      return null;
    }
    MucMessage earliest = null;
    for (MucMessage message : messages) {
      // The strict less-than keeps the first of several equal timestamps. For 09:58, 09:58 and
      // 10:00 the first 09:58 message wins.
      if (earliest == null || message.getTimestamp().compareTo(earliest.getTimestamp()) < 0) {
        earliest = message;
      }
    }
    return earliest;
  }

  /**
   * The record's title is used as the stanza id, its summary as the speaker and its preview as the
   * talk JID when the translation is stored.
   */
  public Translation translateMessageObject(Conversation object, String language) {
    return translateMessage(object.getTitle(), object.getSummary(), object.getPreview(), language);

  }



  /**
   * Records our own outgoing message as SENDING with the current user as sender. A file needs both
   * a file id and a file name; otherwise a non-empty body or stamp id is enough. For example, file
   * id "f1" with an empty name falls through to the text check. In either case room listeners are
   * told and the talk is joined; when neither applies, nothing happens.
   */
  private void handleMucMessage(String room, Message packet) {
    logger.verbose("onMucMessageSending");
    Transfer object = getRoomOrFetch(room);
    String id = packet.getStanzaId();
    String senderId = getServiceLocator().getCurrentJid();
    String text = packet.getBody();
    String extra = FileIdExtension.getFileId(packet);
    String fileId = FileNameExtension.getFileName(packet);
    String mimeType = MimeTypeExtension.getMimeType(packet);
    List<Mention> mentions = MentionExtension.getMentions(packet);
    Reply reply = ReplyExtension.getReply(packet);
    String thread = StampExtension.getStampId(packet);
    boolean bot = BotExtension.isBot(packet);
    Date date = new Date();
    SendStatus sendStatus = SendStatus.SENDING;

    if (StringUtils.isNotEmpty(extra) && StringUtils.isNotEmpty(fileId)) {
      sendMucMessage(id, senderId, extra, fileId, date, sendStatus, object, mimeType, bot);
      notifyRoomChanged(room);
      getSmartDeviceService().joinTalk(room);
    } else if (StringUtils.isNotEmpty(text) || StringUtils.isNotEmpty(thread)) {
      sendMessageWithDetails(id, senderId, text, date, sendStatus, object, mimeType, bot, mentions, reply, thread);
      notifyRoomChanged(room);
      getSmartDeviceService().joinTalk(room);
    }
  }

  /**
   * After saving the page, the unread state is updated from the server's first unread stanza id.
   * If there is none, the latest stored message's title is used, which this class passes wherever
   * a stanza id is expected. With no stored message, the unread state is left alone.
   */
  private void handleRoomMessages(final String roomJid, final MucMessages page) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        for (MucMessage message : page.getMessages()) {
          handleMessage(roomJid, message);
        }
        String stanza = page.getFirstUnreadStanzaId();
        if (StringUtils.isNotEmpty(stanza)) {
          updateUnreadCount(roomJid, stanza);
        } else {
          Conversation messageObject = getLastMessage(roomJid);
          if (messageObject != null) {
            updateUnreadCount(roomJid, messageObject.getTitle());
          }
        }
      }
    });

  }

  /**
   * Sent at the end of handleGroupMessage for every non-bot incoming message. The TalkService flag
   * updates first, then room listeners receive onMessageDeleted with the stanza id.
   */
  private void notifyMessageDeleted(final String roomJid, final String messageId) {
    getSmartDeviceService().updateTalkFlag(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (roomListeners) {
          for (RoomListener listener : roomListeners) {
            listener.onMessageDeleted(roomJid, messageId);
          }
        }
      }
    });
  }

  /**
   * Read receipts: the reader's read time is queued first, then message listeners are told.
   */
  private void handleNotificationMessage(String roomJid, Message packet) {
    handleMucInfo(roomJid, packet);
    notifyMessageAcknowledged(roomJid);
  }

  /**
   * One queued runnable marks the room's messages read in MessageRepository with the given stanza
   * id and then resets the talk's unread count.
   */
  private void updateUnreadCount(final String roomJid, final String stanzaId) {
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.post(new Runnable() {
      @Override public void run() {
        MessageRepository messageService = getMessageRestService();
        messageService.markRoomMessagesRead(stanzaId, roomJid);
        getRoomSummaryService().resetUnread(roomJid);
      }
    });
  }

  /**
   * Marks the record FAILED with from-JID then to-JID. It is called from every send path's catch
   * block and from SendTimeoutTask.
   */
  private void handleSendingFailed(String roomJid, Message packet) {
    logger.verbose("onMessageSendingFailed");
    String messageId = packet.getStanzaId();
    String sender = packet.getFrom().toString();
    String receiver = packet.getTo().toString();

    SendStatus sendStatus = SendStatus.FAILED;
    notifyMessageStatus(messageId, sender, receiver, sendStatus);
    notifyRoomClosed(roomJid);
  }

  /**
   * Marks the record SUCCEEDED with to-JID then from-JID, the same order handleReturnedMessage
   * uses for the timestamp update. Room listeners then receive onMessageDelivered.
   */
  private void handleSendingSucceeded(String roomJid, Message packet) {
    logger.verbose("onMessageSendingSucceeded");
    String stanzaId = packet.getStanzaId();
    String sender = packet.getFrom().toString();
    String receiver = packet.getTo().toString();

    SendStatus sendStatus = SendStatus.SUCCEEDED;
    notifyMessageStatus(stanzaId, receiver, sender, sendStatus);
    notifyMessageSent(roomJid, stanzaId);
  }
  private void notifyMessageSent(final String roomJid, final String messageId) {
    getSmartDeviceService().updateTalkFlag(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (roomListeners) {
          for (RoomListener listener : roomListeners) {
            listener.onMessageDelivered(roomJid, messageId);
          }
        }
      }
    });
  }

  /**
   * Requests the translation synchronously from REST and stores the translated text as the
   * message's extra under TalkType.MUC before returning the response.
   */
  private Translation translateMessage(String stanzaId, String speakerJid, String talkJid, String language) {
    Translation response = getRestRoomService().getTranslation(stanzaId, language);
    getMessageRestService().updateMessageExtra(stanzaId, TalkType.MUC, speakerJid, talkJid, response.getTranslatedMessage());
    return response;
  }

  public com.pelsatix.messenger.dao.Conversation findMessage(String roomJid, String stanzaId) {
    return loadMessage(roomJid, stanzaId);
  }

  /**
   * Removes members from a cached room; an empty list does nothing, and an uncached room throws. A
   * member whose score equals INVITED is sent as CANCELED, any other as WITHDREW. The REST update
   * carries the cached progress, and the version it returns is stored with the members marked
   * left.
   */
  public void updateRoomMembers(final long rid, List<RoomUser> members) {
    ArgumentValidator.checkNotNull(members, "targets");
    if (CollectionChecks.isEmpty(members)) return;

    Transfer group = getRoomService().findRoomById(rid);
    if (group == null) {
      throw new RoomNotFoundInCacheException(rid);
    }
    com.pelsatix.messenger.rest.json.Request.Room object = new com.pelsatix.messenger.rest.json.Request.Room();
    List<MucUsers> users = new ArrayList<>();

    for (RoomUser member : members) {
      MucUsers user = new MucUsers();
      // RoomUser.getName is what this class sends as a user JID; resolveMentionedJids also
      // collects these names as JIDs.
      user.setUserJid(member.getName());

      int status = member.getScore() == MucStatus.INVITED.getValue()
        ? MucStatus.CANCELED.getValue()
        : MucStatus.WITHDREW.getValue();
      user.setStatus(status);
      users.add(user);
    }
    object.setRoomUsers(users);
    String roomJid = group.getPath();
    updateRoomMembersAsync(rid, getRestRoomService().updateRoom(roomJid, object, group.getProgress()).getVersion(), members);
    notifyMembersRemoved(roomJid);
  }

  /**
   * Sends every given JID with INVITED status, along with the cached room's progress. An empty
   * list returns before the room lookup, and an uncached room throws RoomNotFoundInCacheException.
   */
  public void inviteMembers(long oid, List<String> userJids) throws RoomVersionMismatchException {
    ArgumentValidator.checkNotNull(userJids, "inviteeJids");
    if (CollectionChecks.isEmpty(userJids)) return;
    Transfer group = getRoomService().findRoomById(oid);

    if (group == null) {
      throw new RoomNotFoundInCacheException(oid);
    }
    List<MucUsers> users = new ArrayList<>();
    if (CollectionChecks.isNotEmpty(userJids)) {
      users = new ArrayList<>(userJids.size());
      MucUsers user;
      for (String user2 : userJids) {
        user = new MucUsers();
        user.setUserJid(user2);
        user.setStatus(MucStatus.INVITED.getValue());
        users.add(user);
      }
    }
    String roomJid = group.getPath();
    com.pelsatix.messenger.rest.json.Request.Room room = new com.pelsatix.messenger.rest.json.Request.Room();
    room.setRoomUsers(users);
    getRestRoomService().updateRoom(roomJid, room, group.getProgress());
    notifyMembersChanged(roomJid);
  }

  /**
   * The body is the given prefix followed by the content with each space replaced by an
   * underscore; for example, prefix "P" and content "a b c" give "Pa_b_c". Like the other sends,
   * it is recorded as SENDING first and marked FAILED if the send throws.
   */
  public void sendSystemMessage(String roomJid, String pin, String content) {
    ArgumentValidator.checkNotNull(roomJid, "roomJid");
    ArgumentValidator.checkNotNull(pin, "systemMessage");

    String newContent = pin + content.replace(" ", "_");
    Message message = null;
    try {
      message = getSmackRoomService().createTextMessage(roomJid, newContent);
    } catch (Exception e) {
      throw new RuntimeException("Failed to create message.", e.getCause());
    }
    handleSystemMessageSending(roomJid, message);

    try {
      getSmackRoomService().sendMessage(message);
      sendTimeoutTimer.schedule(new SendTimeoutTask(roomJid, message), timeoutMillis);
    } catch (RuntimeException e) {
      handleSendingFailed(roomJid, message);
      throw e;
    }
  }


  /**
   * Stores our system message as SENDING through the plain chat path, with no extensions, and
   * tells room listeners.
   */
  private void handleSystemMessageSending(String roomJid, Message packet) {
    logger.verbose("onSystemMessageSending");
    Transfer object = getRoomOrFetch(roomJid);
    String messageId = packet.getStanzaId();
    String speakerJid = getServiceLocator().getCurrentJid();
    String content = packet.getBody();
    String mimeType = MimeTypeExtension.getMimeType(packet);
    Date date = new Date();
    SendStatus sendStatus = SendStatus.SENDING;

    sendMessageSimple(messageId, speakerJid, content, date, sendStatus, object, mimeType);
    notifyRoomChanged(roomJid);
  }

  /**
   * The add methods append without checking for duplicates, so a listener added twice is called
   * twice. Each remove call takes out one occurrence.
   */
  public void addReadStateListener(ReadStateListener listener) {
    synchronized (readStateListeners) {
      readStateListeners.add(listener);
    }
  }

  public void removeReadStateListener(ReadStateListener listener) {
    synchronized (readStateListeners) {
      readStateListeners.remove(listener);
    }
  }

  public void removeRoomListener(RoomListener roomListener) {
    synchronized (roomListeners) {
      roomListeners.remove(roomListener);
    }
  }

  public void removeMessageListener(MessageListener listener) {
    synchronized (messageListeners) {
      messageListeners.remove(listener);
    }
  }


  public void addRoomListener(RoomListener roomListener) {
    synchronized (roomListeners) {
      roomListeners.add(roomListener);
    }
  }

  public void addMessageListener(MessageListener listener) {
    synchronized (messageListeners) {
       messageListeners.add(listener);
    }
  }

  public void addSummaryListener(SummaryListener listener) {
    synchronized (summaryListeners) {
      summaryListeners.add(listener);
    }
  }

  public void removeSummaryListener(SummaryListener listener) {
    synchronized (summaryListeners) {
      summaryListeners.remove(listener);
    }
  }

  public Transfer findRoomById(long rid) { return getRoomService().findRoomById(rid); }

  /**
   * Merges the current user's stored profile, user id included, into the matching REST room user.
   * It throws UserNotFoundException if the profile is missing, then saves the room in a
   * transaction. Unlike resolveRoomUsers, it does not reset the talk.
   */
  private Transfer updateRoomUserDetails(final Room room) {
    String jid = getServiceLocator().getCurrentJid();
    for (com.pelsatix.messenger.rest.json.Response.MucUsers user : room.getRoomUsers()) {
      if (jid.equals(user.getJid())) {
        Message2 target = getUserService().findByJid(jid);
        if (target == null) {
          throw new UserNotFoundException(jid);
        }
        user.setUserId(target.getUserId());
        user.setName(target.getName());
        user.setKana(target.getKana());
        user.setOrganizationId(target.getOrganizationId());
        user.setTitle(target.getTitle());
        user.setBot(target.isBot());
      }
    }
    ServiceLocator serviceLocator = getServiceLocator();
    return serviceLocator.runInTransaction(new Callable<Transfer>() {
      @Override public Transfer call() throws Exception { return saveRoom(room); }
    });

  }

  /**
   * The name is trimmed, and one that trims to empty throws RoomNameIncorrectException; for
   * example, "  Team " becomes "Team". Null or empty invitees give an empty user list, and each
   * invitee is sent as INVITED. The created room is saved with the current user's details before
   * listeners learn its JID.
   */
  public com.pelsatix.messenger.dao.Transfer createRoom(String roomName, boolean canWithdraw, List<String> inviteeUserJids) {
    ArgumentValidator.checkNotNull(roomName, "roomName");
    String name = StringUtils.trim(roomName);
    if (StringUtils.isEmpty(name)) { throw new RoomNameIncorrectException(); }
    List<MucUsers> roomUsers = new ArrayList<MucUsers>();
    if (CollectionChecks.isNotEmpty(inviteeUserJids)) {
      roomUsers = new ArrayList<MucUsers>(inviteeUserJids.size());
      for (String inviteeJid : inviteeUserJids) {
        MucUsers item = new MucUsers();
        item.setUserJid(inviteeJid);
        item.setStatus(MucStatus.INVITED.getValue());
        roomUsers.add(item);
      }
    }
    com.pelsatix.messenger.rest.json.Request.Room room = new com.pelsatix.messenger.rest.json.Request.Room();
    room.setName(name);
    room.setRoomUsers(roomUsers);
    room.setCanWithdraw(canWithdraw);
    Transfer object = updateRoomUserDetails(getRestRoomService().createRoom(room));
    notifyReadStateChanged(object.getPath());
    return object;
  }

  /**
   * Receives the room JID from notifyReadStateChanged and notifyUnreadChanged.
   */
  public interface ReadStateListener {
    void onRoomRead(String room);
    void onRoomUnread(String room);
  }

  /**
   * Callbacks always run on the UI thread while roomListeners is locked, so an implementation that
   * adds or removes room listeners from inside a callback would change the list mid-iteration.
   */
  public interface RoomListener {
    void onRoomRemoved(String room);
    void onRoomChanged(String room);
    void onRoomsSynced();
    void onMessageDelivered(String roomJid, String stanzaId);
    void onMessageUpdated(String roomJid, String stanzaId);
    void onMessageDeleted(String roomJid, String stanzaId);
    void onRoomAlert();
  }

  public interface MembershipListener {
    void onMemberAdded(String memberJid);
    void onMemberRemoved(String memberJid);
  }

  /**
   * Each callback gets the room JID and runs on the UI thread while messageListeners is locked.
   */
  public interface MessageListener {
    void onMessagesCleared(String roomJid);
    void onMessageRetracted(String roomJid);
    void onMessageReceived(String roomJid);
    void onMessageMarked(String roomJid);
    void onMessageRead(String roomJid);

    void onMessagesMarkedRead(String roomJid);
    void onReadStateChanged(String roomJid);
    void onMessageUpdatedById(String roomJid);
  }



  public interface CounterSource {

    int getCount2();

  }



  /**
   * The set comes from presence handling and the list from member-packet handling.
   */
  public interface SummaryListener {
    void onRoomReadersUpdated(String roomJid, Set<String> currentUserJids);
    void onRoomMembersUpdated(String roomJid, List<String> updatedMembers);
  }

  /**
   * One-shot check scheduled on the shared timer by each send. It reads the local record by stanza
   * id and the message's full from and to strings, and marks the send failed if the record's
   * getUnreadCount value still equals SENDING's value. A missing record is ignored.
   */
  private class SendTimeoutTask extends TimerTask {

    private String roomJid;
    private Message message;

    public SendTimeoutTask(String roomJid, Message message) {
      this.roomJid = roomJid;
      this.message = message;
    }

    @Override
    public void run() {

      try {
        // チェック送信状態
        MessageRepository server = getMessageRestService();
        Conversation messageObj = server.findMucMessage(message.getStanzaId(),
          message.getFrom().toString(), message.getTo().toString());

        if (messageObj != null) {
          if (messageObj.getUnreadCount() == SendStatus.SENDING.getValue()) {
            handleSendingFailed(roomJid, message);
          }
        }
      } catch (RuntimeException e) {
        // Keeps the shared timer thread alive for the other sends.
        logger.error("Send timeout check failed.", e);
      }
    }
  }

  /**
   * Only raw XML containing "sending-denied" is acted on. The stanza's ids are used to delete the
   * local record and reset the talk, and any other unparsable XML is just logged.
   */
  public final class ParseErrorHandler implements ParsingExceptionCallback {
    public void handleParseError(String xml, StanzaInfo stanza) {
      String sender = stanza.getFrom();
      String receiver = stanza.getTo();
      String stanzaId = stanza.getStanzaId();
      String roomJid = stanza.getRoomJid();

      if (xml.contains("sending-denied")) {
        notifyRoomAndMessage(stanzaId, roomJid, sender, receiver);
      } else {
        logger.error("UnparseableStanza:" + xml);
      }
    }
    @Override public void handleUnparsableStanza(UnparseableStanza stanza) throws Exception {
      // Do nothing.
    }
  }


  /**
   * For a denied send, the talk summary is reset, and the local record is queued for deletion with
   * the receiver as fromJid. Message listeners are then told through onMessageReceived.
   */
  private void notifyRoomAndMessage(String stanzaId, String roomJid, String sender, String receiver) {
    resetRoomSummary(roomJid);
    sendMessageToRoom(stanzaId, receiver, sender);
    notifyMessageEdited(roomJid);

  }

  /**
   * Does nothing while the room policy is disabled. Otherwise the first matching check wins, so
   * the order matters: read receipts, room info, deletion, update, failure, reset, returned
   * messages, and then ordinary group messages. Our own echoed messages therefore update status
   * instead of being stored as new incoming ones.
   */
  private final class GroupChatStanzaListener implements StanzaListener {
    @Override public void processStanza(Stanza packet) throws SmackException.NotConnectedException {
      if (!getAccountService().getRoomPolicy().isEnabled()) {
        return;
      }
      Message message = (Message) packet;
      String roomJid = JidUtils.toBareJid(message.getFrom().toString());
      if (MessageStanzaParser.matches(message)) {
        handleNotificationMessage(roomJid, message);
      } else if (RoomInfoExtension.matches(packet)) {
        handleRoomInfoMessage(roomJid, message);
      } else if (RoomDeletedExtension.matches(packet)) {
        handleRoomDeleted(roomJid, message);
      } else if (RoomUpdateExtension.matches(packet)) {
        handleRoomUpdate(roomJid, message);
      } else if (RoomFailureExtension.matches(packet)) {
        handleRoomFailure(roomJid, message);
      } else if (RoomResetExtension.matches(packet)) {
        resetRoomState(roomJid);
      } else if (ReturnExtension.hasReturn(message)) {
        handleReturnedMessage(roomJid, message);
      } else {
        handleGroupMessage(roomJid, message);
      }
    }
  }

  /**
   * Both room failure and room deletion queue TalkStore.deleteTalk; they differ only in which
   * listener callback follows.
   */
  private void handleRoomFailure(String roomJid, Message message) {
    updateRoomSummary(roomJid);
    notifyMessageReceived(roomJid);
  }

  private void handleRoomDeleted(String roomJid, Message message) {
    updateRoomSummary(roomJid);
    notifyMessageHidden(roomJid);
  }


  /**
   * The room JID is the key for the mention lookup, the same store sendMessage queries with a
   * message title.
   */
  public List<Person> findRoomMembers(String roomJid) { return getMentionStore().findMentions(roomJid); }

  /**
   * These getters fetch collaborators through ServiceBase each time they are called; nothing in
   * this class stores them.
   */
  private MentionStore getMentionStore() { return getManager(MentionStore.class); }

  private RoomRestService getRestRoomService() { return getRestService(RoomRestService.class); }

  private SmackMessageService getSmackRoomService() { return getSmackService(SmackMessageService.class); }

  private PolicyService getAccountService() { return getManager(PolicyService.class); }

  private com.pelsatix.messenger.repository.RoomCache getRoomService() { return getManager(RoomCache.class); }

  private CarouselActionRepository getMucService() { return getManager(CarouselActionRepository.class); }

  private CarouselPanelRepository getUrlRecordRepository() { return getManager(CarouselPanelRepository.class); }

  private FileRestService getFileRestService() { return getRestService(FileRestService.class); }

  private ReplyRepository getMessageSyncService() { return getManager(ReplyRepository.class); }

  private MessageActionStore getMemberService() { return getManager(MessageActionStore.class); }
  private TalkService getSmartDeviceService() { return getService(TalkService.class); }

  private TalkStore getRoomSummaryService() { return getManager(TalkStore.class); }

  private UserStore getUserService() { return getManager(UserStore.class); }

  /**
   * Part of markAsRead. It runs only after the chat marker was sent and the unread update was
   * queued.
   */
  private void notifyMessageUpdated(final String roomJid, final String messageId) {
    getSmartDeviceService().updateTalkFlag(roomJid);
    ServiceLocator serviceLocator = getServiceLocator();
    serviceLocator.runOnUiThread(new Runnable() {
      @Override public void run() {
        synchronized (roomListeners) {
          for (RoomListener listener : roomListeners) {
            listener.onMessageUpdated(roomJid, messageId);
          }
        }
      }
    });
  }

  /**
   * Deletes the message on the server first; the local flag is set only if the REST call returns.
   */
  private void updateRoomStatus(String roomJid, String stanzaId, String userJid, String pin) {
    getRestRoomService().deleteMucMessage(roomJid, stanzaId);
    getMessageRestService().flagMessage(stanzaId, TalkType.MUC, userJid, pin);
  }

  /**
   * The parameter named message holds the room JID. Member packets for rooms not in the cache are
   * dropped before any member is saved or any listener is told.
   */
  private void handleStanza(String message, Stanza packet) {
    MentionStanzaParser mcp = MentionStanzaParser.parse(packet);
    Transfer object = getRoomService().findRoomByJid(message);

    if (object == null) return;

    List<String> userJids = resolveMentionedJids(message, mcp);
    notifySummaryWithList(message, userJids);
  }

  /**
   * In one transaction, each member from the packet is saved as a room user and the name of the
   * saved record is collected in packet order. The room itself is then updated from the packet.
   * The room is looked up again here, after handleStanza's check.
   */
  private List<String> resolveMentionedJids(final String message, final MentionStanzaParser mcp) {
    ServiceLocator serviceLocator = getServiceLocator();
    return serviceLocator.runInTransaction(new Callable<List<String>>() {
      @Override public List<String> call() throws Exception {
        long oid = getRoomService().findRoomByJid(message).getOid();
        List<Member> members = mcp.getMembers();
        List<String> users = new ArrayList<>(members.size());
        for (Member user : members) {
          users.add(getRoomService().saveRoomUserFromPacket(oid, user).getName());
        }
        getRoomService().updateRoomFromPacket(oid, mcp);
        return users;
      }
    });
  }


  /**
   * The room JID is the bare form of the presence's from address. The resolved JIDs go to summary
   * listeners even when the set is empty.
   */
  private void handlePresence(Presence presence) {
    String talk = JidUtils.toBareJid(presence.getFrom().toString());
    Set<String> userJids = resolveMembers(talk, PresenceStanzaParser.parse(presence).getMembers());
    notifySummaryWithSet(talk, userJids);
  }

  /**
   * An uncached room yields an empty set with nothing updated. Otherwise each entry's status is
   * written for its user, and duplicate JIDs collapse in the returned set though each one is still
   * written.
   */
  private Set<String> resolveMembers(final String roomJid, final List<PresenceMemberEntry> users) {
    ServiceLocator serviceLocator = getServiceLocator();
    return serviceLocator.runInTransaction(new Callable<Set<String>>() {
      @Override
      public Set<String> call() throws Exception {
        Transfer object = getRoomService().findRoomByJid(roomJid);
        if (object == null) return Collections.emptySet();
        long rid = object.getOid();
        Set<String> userJids = new HashSet<>(users.size());
        for (PresenceMemberEntry user : users) {
          String userJid = user.getUserJid();
          int status = user.getStatus();
          getRoomService().updateUnreadCount(rid, userJid, status);
          userJids.add(userJid);
        }
        return userJids;
      }
    });

  }


  /**
   * Presence entries are checked before member packets, so a stanza matching both is handled only
   * as presence.
   */
  private final class PresenceStanzaListener implements StanzaListener {
    @Override public void processStanza(Stanza packet) throws SmackException.NotConnectedException {
      if (PresenceStanzaParser.matches(packet)) {
        handlePresence((Presence) packet);
      } else if (MentionStanzaParser.matches(packet)) {
        String message = JidUtils.toBareJid(packet.getFrom().toString());
        handleStanza(message, packet);
      }
    }
  }

  /**
   * Only the not-authorized and item-not-found conditions are handled; every other error condition
   * is ignored. The room is the bare form of the error's from address.
   */
  private final class ErrorStanzaListener implements StanzaListener {
    @Override public void processStanza(Stanza packet) throws SmackException.NotConnectedException {
      Message message = (Message) packet;
      String room = JidUtils.toBareJid(message.getFrom().toString());
      String groupId = message.getError().getCondition().toString();
      if ("not-authorized".equals(groupId)) {
        handleNotAuthorized(room, message);
      } else if ("item-not-found".equals(groupId)) {
        handleSendSucceededReceipt(room, message);
      }
    }
  }

}
