/*
 * Keeps user profiles in a local cache backed by a REST service. A stored profile row carries the
 * profile's version in its status column, and its starred flag means the server has a newer
 * version. syncProfileVersions compares server versions with stored ones and stars rows that have
 * fallen behind, or creates starred rows for unknown jids. getProfile then refetches starred or
 * missing profiles, and otherwise rebuilds a Profile from the stored row, the user store and the
 * information rows. Per-jid image records steer how loadProfileImage refreshes avatars, and
 * updates send the stored version, or 0 when there is no row, to the server.
 */
package com.pelsatix.messenger.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.dao.Conversation3;
import com.pelsatix.messenger.dao.ImageData;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.MessageRecord;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.repository.ProfileImageRepository;
import com.pelsatix.messenger.repository.ProfileInformationRepository;
import com.pelsatix.messenger.repository.ProfileRepository;
import com.pelsatix.messenger.repository.UserStore;
import com.pelsatix.messenger.rest.json.Response.BelongTo;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.ProfileInformation;
import com.pelsatix.messenger.rest.json.Response.ProfileVersion;
import com.pelsatix.messenger.rest.service.ProfileImageService;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class ProfileService extends ServiceBase {

    private ProfileInformationRepository getInformationDao() {
        return getManager(ProfileInformationRepository.class);
    }

    private ProfileImageService getProfileRestService() {
        return getRestService(ProfileImageService.class);
    }

    private UserStore getBelongToDao() {
        return getManager(UserStore.class);
    }

    private UserService getProfileLoader() {
        return getService(UserService.class);
    }

    /**
     * Unlike getProfile, this fetches every time. The old information rows for the jid are dropped
     * first, so rows the server no longer returns do not linger. Then the fetched profile and each
     * of its information rows are stored under the jid passed in.
     */
    public Profile refreshProfile(final String jid) {
        // 既存の情報をすべて削除
        getInformationDao().deleteByJid(jid);
        // 取得
        Profile profile = getProfileRestService().fetchProfile(jid, 0);
        // 保存
        getProfileDao().upsertProfile(profile);
        for (ProfileInformation information : profile.getInformations()) {
            getInformationDao().saveInformation(information, jid);
        }
        return profile;
    }

    /**
     * 指定されたjidのプロフィール情報を取得します。取得はDB優先で行います。
     * 存在しない(または、Starているので最新じゃない？)場合は値を取得して保存します。
     */
    public Profile getProfile(final String jid) {

        // DBより取得
        MessageRecord profileOnly = getProfileDao().findByJid(jid);
        // Looked up before the branch but only used below when the stored type is 1.
        Message2 belongTo = getBelongToDao().findByJid(jid);

        // DBに存在しない、またはStarがついている場合はRestして取得
        if (profileOnly == null || profileOnly.isStarred()) {
            // These are the same refresh steps as refreshProfile, except that the jid's image
            // record, if one exists, is first passed to markVisible.
            getInformationDao().deleteByJid(jid);
            ImageData imageEntity = getProfileImageDao().findByJid(jid);
            if (imageEntity != null) {
                getProfileImageDao().markVisible(imageEntity);
            }
            Profile profile = getProfileRestService().fetchProfile(jid, 0);
            getProfileDao().upsertProfile(profile);
            for (ProfileInformation information : profile.getInformations()) {
                getInformationDao().saveInformation(information, jid);
            }
            return profile;
        }

        // Rebuilds the Profile from the stored row's columns as they stand: body gives the jid,
        // read the bot flag, mediaPath the comment, recipient the kana, sender the name, subject
        // the id and retryCount the type.
        Profile profile = new Profile();
        profile.setJid(profileOnly.getBody());
        profile.setBot(profileOnly.isRead());
        profile.setComment(profileOnly.getMediaPath());
        profile.setKana(profileOnly.getRecipient());
        profile.setName(profileOnly.getSender());
        profile.setId(profileOnly.getSubject());
        profile.setType(profileOnly.getRetryCount());

        List<BelongTo> belongToList = new ArrayList<>();
        BelongTo belongToHolder = new BelongTo();

        // Type 1 takes its organisation and title from the user store's folder and label. When
        // that row is missing, UserService.findOrFetchUser is called and the store is read again.
        // Any other type uses the profile row's timestamp and attachment columns, and either way
        // the profile gets a one-element belong-to list.
        if (profileOnly.getRetryCount() == 1) {
            if (belongTo == null) {
                getProfileLoader().findOrFetchUser(jid);
                belongTo = getBelongToDao().findByJid(jid);
            }
            belongToHolder.setOrgId(belongTo.getFolder());
            belongToHolder.setTitle(belongTo.getLabel());
        } else {
            belongToHolder.setOrgId(profileOnly.getTimestamp());
            belongToHolder.setTitle(profileOnly.getAttachment());
        }

        belongToList.add(belongToHolder);
        profile.setBelongTo(belongToList);

        // One information entry is built per row listed for the jid, kept in the order listByJid
        // returns them.
        List<Conversation3> conversations = getInformationDao().listByJid(jid);

        List<ProfileInformation> profileInformationList = new ArrayList<>();
        for (Conversation3 conversation : conversations) {
            ProfileInformation profileInformation = new ProfileInformation();
            profileInformation.setKey(conversation.getLastMessage());
            profileInformation.setName_en(conversation.getPreview());
            profileInformation.setName_jp(conversation.getPeerOid());
            profileInformation.setOrder(conversation.getUnreadCount());
            profileInformation.setKind(conversation.getAvatarUrl());
            profileInformation.setVisible(conversation.isPinned());
            profileInformation.setValue(conversation.getDraft());
            profileInformationList.add(profileInformation);
        }
        profile.setInformations(profileInformationList);
        return profile;
    }

    public void ensureProfileEntry(final String jid) {
        // Creates an image record named after the jid when none exists, so markVisible always
        // receives a record.
        ImageData entity = getProfileImageDao().findByJid(jid);
        if (entity == null) {
            entity = new ImageData();
            entity.setFilename(jid);
        }
        getProfileImageDao().markVisible(entity);
    }

    /**
     * プロフィールのバージョン情報を更新します。
     */
    public void syncProfileVersions(List<String> expiredJidList) {

        // The server is asked only about the given jids, and each returned version is handled on
        // its own.
        for (ProfileVersion profileVersion : getProfileRestService().fetchProfileVersions(expiredJidList).getProfileVersions()) {

            MessageRecord profileOnly = getProfileDao().findByJid(profileVersion.getJid());
            ImageData imageEntity = getProfileImageDao().findByJid(profileVersion.getJid());

            if (profileOnly != null) {
                // Only a strictly newer server version stars the row. For example, stored 3 and
                // server 5 sets status 5 and starred, while server 3 leaves the row as it is and
                // getProfile keeps serving the cached copy.
                if (profileOnly.getStatus() < profileVersion.getVersion()) {
                    // DBのバージョンより新しい場合、Starをつけて設定
                    profileOnly.setStatus(profileVersion.getVersion());
                    profileOnly.setStarred(true);
                    getProfileDao().save(profileOnly);
                    if (imageEntity != null) {
                        getProfileImageDao().markVisible(imageEntity);
                    }
                }
            } else {
                // 存在しないのなら通常新規なので、これも無条件に保存
                MessageRecord profileOnly2 = new MessageRecord();
                // The new row holds only the jid and the version; because it is starred, the first
                // getProfile for this jid fetches the full profile.
                profileOnly2.setBody(profileVersion.getJid());
                profileOnly2.setStatus(profileVersion.getVersion());
                profileOnly2.setStarred(true);
                getProfileDao().save(profileOnly2);
            }
        }
    }

    private ProfileImageRepository getProfileImageDao() {
        return getManager(ProfileImageRepository.class);
    }

    public void updateProfile(String jid, Profile value) {
        // The stored version, or 0 when no row exists, goes with the update; the local row is not
        // changed here.
        MessageRecord profile = getProfileDao().findByJid(jid);
        int version = profile != null ? profile.getStatus() : 0;
        getProfileRestService().updateProfile(jid, value, version);

    }

    private MucMessageService getProfileVersionService() {
        return getService(MucMessageService.class);
    }

    public void loadProfileImage(Context context, final String jid, ImageView view, final int size, final int thumbnailSize) {

        // The image record's favorite flag picks the path. When it is false, the avatar is shown
        // with no callback. When it is true, or when no record exists, prefetchAvatar runs first
        // and a successful show calls markNotVisible. A failed show records nothing, so the next
        // call takes the same path again.
        final ImageData imageEntity = getProfileImageEntity(jid, size);

        if (imageEntity != null) {
            if (!imageEntity.getFavorite()) {
                getProfileRestService().showAvatar(context, jid, view, size, thumbnailSize, false, null);
            } else {
                getProfileRestService().prefetchAvatar(context, jid);
                getProfileRestService().showAvatar(context, jid, view, size, thumbnailSize, true, new Callback() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onSuccess() {
                        getProfileImageDao().markNotVisible(imageEntity);
                    }
                });
            }
        } else {
            getProfileRestService().prefetchAvatar(context, jid);
            getProfileRestService().showAvatar(context, jid, view, size, thumbnailSize, true, new Callback() {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onSuccess() {
                    // With no stored record, a new one named after the jid is handed to
                    // markNotVisible once the image has loaded.
                    final ImageData entity = new ImageData();
                    entity.setFilename(jid);
                    getProfileImageDao().markNotVisible(entity);
                }
            });
        }
    }

    /**
     * 指定されたjidの画像を取得します。
     */
    public ImageData getProfileImageEntity(final String jid, final int size) {
        // Rejects a null jid and a size that is not positive before the lookup runs.
        ArgumentValidator.checkNotNull(jid, "jid");
        ArgumentValidator.checkPositive(size, "size");

        return getProfileImageDao().findByJid(jid);
    }

    public void clearProfileImage(Context context, final String jid) {
        getProfileRestService().prefetchAvatar(context, jid);
    }

    /**
     * プロフィールイメージを無効にします。
     */
    public void invalidateProfile(String jid) {
        // The REST call runs first. Then the cached image bytes are cleared and the record passed
        // to markNotVisible, and then the stored version goes up by one, for example 4 to 5. This
        // expects a stored profile row for the jid.
        getProfileRestService().resolvePrivateUri(jid);
        // DBを消して再取得にする
        ImageData imageEntity = getProfileImageDao().findByJid(jid);
        if (imageEntity != null) {
            imageEntity.setData(null);
            getProfileImageDao().markNotVisible(imageEntity);
        }
        // プロフィールのバージョンを更新
        MessageRecord version = getProfileDao().findByJid(jid);
        version.setStatus(version.getStatus() + 1);
        getProfileDao().save(version);
    }

    public Bitmap loadBitmap(Context context, String jid, int thumbnailSize, int size) {
        return getProfileRestService().fetchAvatarBitmap(context, jid, thumbnailSize, size);
    }

    public void loadTalkImage(Context context, String talkId, String name, TalkType iconDefinition, int size, com.squareup.picasso.Target imageCallback) {
        getProfileRestService().loadInitialIcon(context, talkId, name, iconDefinition, size, imageCallback);
    }

    public void saveProfile(String jid, Profile value) {
        MessageRecord profile = getProfileDao().findByJid(jid);
        int version = profile != null ? profile.getStatus() : 0;

        // Besides the profile version, the room's progress from MucMessageService is sent with the
        // update, or 0 when no room exists.
        Transfer room = getProfileVersionService().getRoom(jid);
        int roomVersion = room != null ? room.getProgress() : 0;

        getProfileRestService().updateProfileWithRoomVersion(jid, value, version, roomVersion);
    }

    public void uploadProfileImage(String jid, Bitmap bitmap, String filePath) {
        getProfileRestService().uploadAvatar(jid, bitmap);
    }

    private ProfileRepository getProfileDao() {
        return getManager(ProfileRepository.class);
    }
}
