package com.pelsatix.messenger.service;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelsatix.messenger.Status;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.dao.Announcement;
import com.pelsatix.messenger.dao.SyncRecord;
import com.pelsatix.messenger.dao.TalkSettings;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.repository.GlobalConfigCache;
import com.pelsatix.messenger.repository.SearchHistoryCache;
import com.pelsatix.messenger.repository.TalkSettingsStore;
import com.pelsatix.messenger.repository.TalkStore;
import com.pelsatix.messenger.repository.UserStore;
import com.pelsatix.messenger.rest.json.Response.SearchTalkResults;
import com.pelsatix.messenger.rest.service.TalkRestService;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonRoom;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonRooms;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonTalk;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonTalkSettings;
import com.pelsatix.messenger.rest.service.TalkRestService.JsonTalks;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.StringUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Service for the talk list. It reads and writes the local talk stores, calls the talk REST
 * service and fans out change events to registered listeners.
 */
public final class TalkService extends ServiceBase {

    /**
     * Guarded by its own monitor. Every read and write of this list happens inside synchronized
     * (listeners).
     */
    private final List<TalkListener> listeners = new LinkedList<>();

    public interface TalkListener {

        void onUnreadChanged(@NonNull Set<String> jids);

        void onTalksRefreshed();

        void onTalkChanged(@NonNull String jid);

        void onTalkAdded(@NonNull String jid);

        void onTalkDeleted(@NonNull String jid);
    }

    @NonNull
    private GlobalConfigCache getGlobalConfigCache() {
        return getManager(GlobalConfigCache.class);
    }

    @NonNull
    private PolicyService getPolicyService() {
        return getService(PolicyService.class);
    }

    @NonNull
    private SearchHistoryCache getSearchHistoryCache() {
        return getManager(SearchHistoryCache.class);
    }

    @NonNull
    private TalkRestService getTalkRestService() {
        return getRestService(TalkRestService.class);
    }

    @NonNull
    private TalkSettingsStore getTalkSettingsStore() {
        return getManager(TalkSettingsStore.class);
    }

    @NonNull
    private TalkStore getTalkStore() {
        return getManager(TalkStore.class);
    }

    @NonNull
    private UserStore getUserStore() {
        return getManager(UserStore.class);
    }

    private boolean isChatEnabled() {
        if (getGlobalConfigCache().getConfigEntity().getMucEnabled()) {
            // The chat feature is enabled.
            return true;
        }
        return false;
    }

    /**
     * requireMucEnabled signals "off" by throwing MucNotEnabledException, so the exception is
     * turned into a boolean here rather than passed to callers.
     */
    private boolean isMucAvailable() {
        try {
            getPolicyService().requireMucEnabled();
            // The group chat feature is available.
            return true;
        } catch (MucNotEnabledException ex) {
            // The group chat feature is not available.
            return false;
        }
    }

    private boolean isTalkEnabled() {
        if (getGlobalConfigCache().getConfigEntity().getSucEnabled()) {
            // The talk feature is enabled.
            return true;
        }
        return false;
    }

    private void notifyTalkAdded(@NonNull String jid) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // Listeners are called while the lock is held. A callback that adds or removes a
                // listener on this same thread re-enters the lock and changes the LinkedList
                // during iteration, which throws ConcurrentModificationException.
                synchronized (listeners) {
                    for (TalkListener listener : listeners) {
                        listener.onTalkAdded(jid);
                    }
                }
            }
        });
    }

    private void notifyTalkChanged(@NonNull String jid) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (TalkListener listener : listeners) {
                        listener.onTalkChanged(jid);
                    }
                }
            }
        });
    }

    private void notifyTalkDeleted(@NonNull String jid) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (TalkListener listener : listeners) {
                        listener.onTalkDeleted(jid);
                    }
                }
            }
        });
    }

    private void notifyTalksRefreshed() {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (TalkListener listener : listeners) {
                        listener.onTalksRefreshed();
                    }
                }
            }
        });
    }

    /**
     * The list does not reject duplicates. A listener added twice is notified twice, and
     * removeListener drops only one occurrence.
     */
    @WorkerThread
    public void addListener(@NonNull TalkListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @WorkerThread
    public void removeListener(@NonNull TalkListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Nullable
    public SyncRecord findTalk(@NonNull final String jid) {
        return getServiceLocator().runInTransaction(new Callable<SyncRecord>() {
            @Override
            public SyncRecord call() {
                return getTalkStore().findByJid(jid);
            }
        });
    }

    /**
     * A jid with no stored record is reported as hidden.
     */
    public boolean isTalkHidden(@NonNull String jid) {
        SyncRecord syncRecord = getTalkStore().findByJid(jid);
        if (syncRecord != null) {
            return syncRecord.isReadOnly();
        }
        return true;
    }

    /**
     * A jid with no stored record is reported as not pinned.
     */
    public boolean isTalkPinned(@NonNull String jid) {
        SyncRecord syncRecord = getTalkStore().findByJid(jid);
        if (syncRecord != null) {
            return syncRecord.isArchived();
        }
        return false;
    }


    public void deleteTalk(@NonNull String jid) {
        TalkRestService talkRestService = getTalkRestService();
        talkRestService.hideTalk(jid);

        setTalkFlag(jid, false);
    }

    public void leaveTalk(@NonNull String jid) {
        TalkRestService talkRestService = getTalkRestService();
        talkRestService.showTalk(jid);

        setTalkFlag(jid, true);
    }

    public void joinTalk(@NonNull String jid) {
        setTalkFlag(jid, true);
    }

    public void muteTalk(@NonNull String jid) {
        setTalkFlag(jid, false);
    }

    /**
     * The talk is fetched from the server first and then written to the local store. If the fetch
     * throws, the store is left unchanged.
     */
    public void refreshTalk(@NonNull String jid) {
        TalkRestService talkRestService = getTalkRestService();
        JsonTalk talk = talkRestService.resolveUri(jid);

        TalkStore talkStore = getTalkStore();
        talkStore.refreshTalk(talk);
    }

    public void markTalkRead(@NonNull String keyword) {
        SearchHistoryCache searchHistoryCache = getSearchHistoryCache();
        searchHistoryCache.saveHistory(keyword, "talk");
    }

    public SearchTalkResults searchTalks(@NonNull String keyword) {
        return getTalkRestService().searchTalks(keyword);
    }

    /**
     * Returns a checkpoint of (server count, talks in this response, timestamp of the talk chosen
     * by pickLatestTalk). An empty or null response gives (0, 0, null).
     */
    @NonNull
    public MessageCheckpoint syncTalks(@NonNull Context context) {
        JsonTalks jsonTalks = getTalkRestService().getRecentTalks();

        Date latestDate = null;
        if (jsonTalks != null && !CollectionChecks.isEmpty(jsonTalks.getTalks())) {
            saveTalks(jsonTalks);

            JsonTalk jsonTalk = pickLatestTalk(jsonTalks.getTalks());
            if (jsonTalk != null) {
                latestDate = jsonTalk.getTimestamp();
            }
            // The launcher badge is only updated when the response holds talks. An empty response
            // leaves the previous badge count in place.
            ShortcutBadger.applyCount(context, jsonTalks.getTotalUnreadCount());

            return new MessageCheckpoint(jsonTalks.getCount(), jsonTalks.getTalks().size(), latestDate);
        }
        return new MessageCheckpoint(0, 0, latestDate);
    }

    /**
     * Same as syncTalks, but it asks only for talks after the given id.
     */
    @NonNull
    public MessageCheckpoint syncTalksSince(@NonNull Context context, long id) {
        JsonTalks jsonTalks = getTalkRestService().fetchRecentTalks(id);

        Date latestDate = null;
        if (jsonTalks != null && !CollectionChecks.isEmpty(jsonTalks.getTalks())) {
            saveTalks(jsonTalks);

            JsonTalk jsonTalk = pickLatestTalk(jsonTalks.getTalks());
            if (jsonTalk != null) {
                latestDate = jsonTalk.getTimestamp();
            }
            int totalUnreadCount = jsonTalks.getTotalUnreadCount();

            ShortcutBadger.applyCount(context, totalUnreadCount);
            return new MessageCheckpoint(jsonTalks.getCount(), jsonTalks.getTalks().size(), latestDate);
        }
        return new MessageCheckpoint(0, 0, latestDate);
    }

    @Nullable
    private List<SyncRecord> listRecentUnreadAny(@IntRange(from = 0) final int count) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listRecentUnreadAny(count);
            }
        });
    }

    @Nullable
    private List<SyncRecord> listRecentMucAndInvitations(@IntRange(from = 0) final int count) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listRecentMucAndInvitations(count);
            }
        });
    }

    @Nullable
    private List<SyncRecord> listRecentUnreadSuc(@IntRange(from = 0) final int count) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listRecentUnreadSuc(count);
            }
        });
    }

    @Nullable
    private List<SyncRecord> listRecentUnreadTalks(@IntRange(from = 0) final int count) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listRecentUnreadTalks(count);
            }
        });
    }

    @Nullable
    private List<SyncRecord> listUnreadSince(@NonNull final Date since) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listUnreadSince(since);
            }
        });
    }

    @Nullable
    private List<SyncRecord> listUnreadMucInvitationSince(@NonNull final Date since) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listUnreadMucInvitationSince(since);

            }
        });
    }

    @Nullable
    private List<SyncRecord> listUnreadSucSince(@NonNull final Date since) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listUnreadSucSince(since);

            }
        });
    }

    @Nullable
    private List<SyncRecord> listUnreadMucSince(@NonNull final Date since) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listUnreadMucSince(since);

            }
        });
    }

    @Nullable
    private List<SyncRecord> listUnreadAnySince(@NonNull final Date since) {
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listUnreadAnySince(since);
            }
        });
    }

    /**
     * The branch order matters. With talk, chat and MUC all on, every unread talk is counted. With
     * talk on but chat or MUC off, only SUC talks are counted. With talk off, only MUC talks are
     * counted, and only when chat and MUC are both on. Otherwise the count is 0.
     */
    public int getUnreadCount() {
        // Which talks are counted depends on the enabled features.
        if (isTalkEnabled() && isChatEnabled() && isMucAvailable()) {
            return getTalkStore().countAllUnread();
        }
        if (isTalkEnabled()) {
            return getTalkStore().countSucUnread();
        }
        if (isChatEnabled() && isMucAvailable()) {
            return getTalkStore().countMucUnread();
        }
        return 0;
    }

    /**
     * Returns null, not an empty list, when none of the feature combinations apply. Callers must
     * tell these two cases apart.
     */
    @Nullable
    public List<SyncRecord> getTalksByPage(@IntRange(from = 0) final int page) {
        if (isTalkEnabled() && isChatEnabled() && isMucAvailable()) {
            return listRecentUnreadTalks(page);
        }
        if (isTalkEnabled()) {
            return listRecentUnreadSuc(page);
        }
        if (isChatEnabled() && isMucAvailable()) {
            return listRecentUnreadMuc(page);
        }
        return null;
    }

    @Nullable
    private List<SyncRecord> listRecentUnreadMuc(final int offset){
        return getServiceLocator().runInTransaction(new Callable<List<SyncRecord>>() {
            @Override
            public List<SyncRecord> call() {
                return getTalkStore().listRecentUnreadMuc(offset);
            }
        });
    }

    /**
     * Like getTalksByPage, the query is chosen by the enabled features, and the result is null
     * when none of them apply.
     */
    @Nullable
    public List<SyncRecord> getTalksAfter(@NonNull final Date after) {
        if (isTalkEnabled() && isChatEnabled() && isMucAvailable()) {
            return listUnreadSince(after);
        }
        if (isTalkEnabled()) {
            return listUnreadSucSince(after);
        }
        if (isChatEnabled() && isMucAvailable()) {
            return listUnreadMucSince(after);
        }
        return null;
    }

    @Nullable
    public List<SyncRecord> getTalksBefore(@NonNull final Date before) {
        if (isTalkEnabled() && isChatEnabled() && isMucAvailable()) {
            return listUnreadAnySince(before);
        }
        if (isTalkEnabled()) {
            return listUnreadSucSince(before);
        }
        if (isChatEnabled() && isMucAvailable()) {
            return listUnreadMucInvitationSince(before);
        }
        return null;
    }

    @Nullable
    public List<SyncRecord> getTalksByOffset(@IntRange(from = 0) final int offset) {
        if (isTalkEnabled() && isChatEnabled() && isMucAvailable()) {
            return listRecentUnreadAny(offset);
        }
        if (isTalkEnabled()) {
            return listRecentUnreadSuc(offset);
        }
        if (isChatEnabled() && isMucAvailable()) {
            return listRecentMucAndInvitations(offset);
        }
        return null;
    }

    /**
     * Rooms sharing a jid overwrite each other, so the name of the last one in the response wins.
     */
    @NonNull
    public HashMap<String, String> getRoomNames(@NonNull String jid) {
        JsonRooms rooms = getTalkRestService().resolvePrivateUri(jid);

        HashMap<String, String> roomNames = new HashMap<>();
        for (JsonRoom jsonRoom : rooms.getRooms()) {
            roomNames.put(jsonRoom.getJid(), jsonRoom.getName());
        }
        return roomNames;
    }

    /**
     * Each talk is written to both the talk store and the settings store inside one posted
     * runnable. The emptiness check is repeated inside it so that the runnable alone is enough to
     * skip an empty batch.
     */
    @WorkerThread
    private void saveTalks(@NonNull JsonTalks jsonTalks) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                if (CollectionChecks.isEmpty(jsonTalks.getTalks())) {
                    // There are no talks to save.
                    return;
                }

                for (JsonTalk jsonTalk : jsonTalks.getTalks()) {
                    TalkType type = TalkType.toTalkType(jsonTalk.getType());

                    // Non-SUC talks, and SUC talks whose user is not stored locally, are saved
                    // with Status.UNKNOWN and the unread flag false.
                    Status status = Status.UNKNOWN;
                    boolean isUnread = false;
                    if (type == TalkType.SUC) {
                        String uid = jsonTalk.getJid();
                        Message2 account = getUserStore().findByJid(uid);
                        if (account != null) {
                            status = Status.toStatus(account.getPriority());
                            isUnread = account.isRead();
                        }
                    }

                    getTalkStore().applyJsonTalk(jsonTalk, status, isUnread);
                    getTalkSettingsStore().saveTalk(jsonTalk);
                }
            }
        });
    }


    @Nullable
    public List<Announcement> getTalkSettings() {
        return getSearchHistoryCache().findRecentByUser("talk");
    }

    public void deleteSearchHistory(@NonNull String keyword) {
        getSearchHistoryCache().deleteForUserAndKeyword(keyword, "talk");
    }

    @WorkerThread
    private void saveTalkSettings(@NonNull String jid, @NonNull JsonTalkSettings jsonTalkSettings) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getTalkSettingsStore().saveTalkSettings(jid, jsonTalkSettings);

                getTalkStore().applyTalkSettings(jid, jsonTalkSettings);
            }
        });
    }

    @Nullable
    private static JsonTalk pickLatestTalk(@NonNull List<JsonTalk> jsonTalks) {
        if (CollectionChecks.isEmpty(jsonTalks)) {
            return null;
        }

        JsonTalk latest = null;
        // Pick the oldest talk that is not pinned, not MUC_INVITATION and is already read.
        for (JsonTalk jsonTalk : jsonTalks) {
            if (jsonTalk.isPinning()) {
                continue;
            }
            if (jsonTalk.getUnreadCount() != 0) {
                continue;
            }
            if (jsonTalk.getType() == TalkType.MUC_INVITATION.getValue()) {
                continue;
            }
            if (latest == null) {
                latest = jsonTalk;
            } else if (jsonTalk.getTimestamp().compareTo(latest.getTimestamp()) < 0) {
                latest = jsonTalk;
            }
        }

        if (latest == null) {
            // Pick the oldest talk.
            for (JsonTalk jsonTalk : jsonTalks) {
                if (latest == null) {
                    latest = jsonTalk;
                } else if (jsonTalk.getTimestamp().compareTo(latest.getTimestamp()) < 0) {
                    latest = jsonTalk;
                }
            }
        }
        return latest;
    }

    private void setTalkFlag(@NonNull final String jid, final boolean isVisible) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getTalkStore().setVisible(jid, isVisible);
            }
        });
    }

    private void saveTalkFlag(@NonNull final String jid, final boolean isPinned) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getTalkStore().setPinned(jid, isPinned);
            }
        });
    }

    public void refreshTalks() {
        notifyTalksRefreshed();
    }

    public void onTalkChanged(@NonNull String jid) {
        notifyTalkChanged(jid);
    }

    void onTalkAdded(@NonNull String jid) {
        notifyTalkAdded(jid);
    }

    void onTalkDeleted(@NonNull String jid) {
        notifyTalkDeleted(jid);
    }

    private void saveTalkSetting(@NonNull final String jid, @NonNull final String pushEnabled) {
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                getTalkSettingsStore().setPushEnabled(jid, pushEnabled);

                getTalkStore().setPushEnabled(jid, pushEnabled);
            }
        });
    }

    /**
     * Collections.singleton is immutable, so listeners receive a one-element set they cannot
     * modify.
     */
    void updateTalkFlag(@NonNull String jid) {
        notifyUnreadChanged(Collections.singleton(jid));
    }

    /**
     * The settings are fetched from the server before anything is written locally. Locally they go
     * to the settings store first and then to the talk store.
     */
    public void updateTalk(@NonNull String jid) {
        JsonTalkSettings talkSettings = getTalkRestService().getTalkSettings(jid);
        saveTalkSettings(jid, talkSettings);
    }

    /**
     * The server is updated before the local stores. If the REST call throws, nothing is saved
     * locally.
     */
    public BooleanHolder setTalkSetting(@NonNull String jid, String enabled) {
        getTalkRestService().setPushEnabled(jid, enabled);
        saveTalkSetting(jid, enabled);
        // Boolean.parseBoolean is true only for "true" in any letter case. "1", "yes" and null all
        // give false.
        boolean isEnabled = Boolean.parseBoolean(enabled);

        return new BooleanHolder(isEnabled);
    }

    /**
     * The server pinning is set first. The local pinned flag is saved only if that call returns
     * normally.
     */
    public void setTalkNotification(@NonNull String jid, boolean pinned){
        getTalkRestService().setPinning(jid, pinned);
        saveTalkFlag(jid, pinned);
    }

    /**
     * A missing setting, or one whose value is empty, throws TalkSettingsNotExistException. Any
     * stored value other than a case-insensitive "true" throws PushDisabledException. Returning
     * normally means push is enabled.
     */
    public void checkPushEnabled(@NonNull String jid) throws TalkSettingsNotExistException,
            PushDisabledException {
        TalkSettings talkSettings =
                getTalkSettingsStore().findPushEnabled(jid);
        if (talkSettings == null
                || StringUtils.isEmpty(talkSettings.getValue())) {
            throw new TalkSettingsNotExistException();
        } else if (!Boolean.parseBoolean(talkSettings.getValue())) {
            throw new PushDisabledException();
        }
    }

    /**
     * The caller's set is handed to every listener as it is, so changes made to it by the caller
     * or by a listener are visible to all of them.
     */
    @WorkerThread
    private void notifyUnreadChanged(@NonNull Set<String> jids) {
        final Set<String> jids2 = jids;
        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (TalkListener listener : listeners) {
                        listener.onUnreadChanged(jids2);
                    }
                }
            }
        });
    }
}
