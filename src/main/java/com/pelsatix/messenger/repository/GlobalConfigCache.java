/*
 * Holds one snapshot of the server's global configuration as a single GlobalConfig2 row.
 * saveConfig clears the table and inserts a fresh row, so readers take the first row from loadAll
 * and get null (false for smart device auth) until a config has been saved. Flags and limits are
 * copied onto generic entity columns, and the two string lists are stored as comma-joined text
 * that getThumbnailMimeTypes splits back apart.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.util.CollectionChecks.isNotEmpty;

import com.pelsatix.messenger.dao.GlobalConfig2;
import com.pelsatix.messenger.dao.GlobalConfigDao;
import com.pelsatix.messenger.rest.json.Response.GlobalConfig;
import com.pelsatix.messenger.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public class GlobalConfigCache extends BaseService {

    /**
     * Joins list values on save and splits them on read; values must not contain this character to
     * come back as single entries.
     */
    private static final String SEPARATOR = ",";

    private GlobalConfigDao getDao() {
        return getSession().getGlobalConfigDao();
    }

    /**
     * Replaces the cached global configuration with the given one.
     */
    public void saveConfig(GlobalConfig config) {
        checkNotNull(config, "jsonGlobalConfig");

        AbstractDao<GlobalConfig2, Long> dao = getDao();

        // Deleting first keeps the table at one row, which every getter relies on when it reads
        // index 0.
        dao.deleteAll();

        GlobalConfig2 entity = new GlobalConfig2();

        // Column mapping read back by the getters below: flagged holds pin auth forced, rank the
        // pin lock count, title the locale, deleted smart device auth, draftText the mail
        // addresses and color the thumbnail MIME types.
        entity.setPinned(config.isSucEnabled());
        entity.setMuted(config.isMucEnabled());
        entity.setHidden(config.isFileEnabled());
        entity.setUnreadCount(config.getTalkFetchLimit());
        entity.setTotalCount(config.getMessageFetchLimit());
        entity.setOrderIndex(config.getSubjectFetchLimit());
        entity.setVersion(config.getBroadcastFetchLimit());

        entity.setTitle(config.getLocale());
        entity.setSubtitle(config.getTimeZone());

        // 以下はPinCodeConfiguration情報
        entity.setFlagged(config.isPinAuthForced());
        entity.setRank(config.getPinLockCount());

        entity.setIcon(config.getDefaultNotificationSoundKey());

        entity.setWidth(config.getMessageForwardingLimit());
        entity.setHeight(config.getMessageForwardingDestinationLimit());
        entity.setLocked(config.isOfflineModeEnabled());
        entity.setDeleted(config.isSmartDeviceAuthEnabled());

        entity.setSynced(config.isTranslationUsable());

        entity.setDirty(config.isPhotoDownloadable());
        entity.setTemporary(config.isStampEnabled());

        // Set to true on every saved row regardless of the config.
        entity.setArchived(true);

        // When the list is null or empty the column stays unset. Example: a list of two addresses
        // x and y is stored as the text x,y.
        if (isNotEmpty(config.getSmartDeviceAuthMailAddresses())) {

            StringBuilder builder = new StringBuilder();

            for (String email : config.getSmartDeviceAuthMailAddresses()) {

                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }

                builder.append(email);
            }

            entity.setDraftText(builder.toString());
        }

        // Same join as above: [image/png, image/jpeg] becomes image/png,image/jpeg.
        if (isNotEmpty(config.getThumbnailMimeTypes())) {

            StringBuilder builder = new StringBuilder();

            for (String mimeType : config.getThumbnailMimeTypes()) {
                if (builder.length() > 0) {
                    builder.append(SEPARATOR);
                }
                builder.append(mimeType);
            }
            entity.setColor(builder.toString());
        }

        entity.setImportant(config.isMessageDeletionEnabled());

        dao.insert(entity);
    }

    public String getSmartDeviceAuthMailAddresses() {
        List<GlobalConfig2> entity = getDao().loadAll();

        // Null means no config has been saved yet, distinct from a saved row whose column is
        // empty.
        if (entity == null || entity.isEmpty()) {
            return null;
        }

        return entity.get(0).getDraftText();
    }

    public Boolean getPinAuthForced() {
        List<GlobalConfig2> entity = getDao().loadAll();

        if (entity == null || entity.isEmpty()) {
            return null;
        }

        return entity.get(0).getFlagged();
    }

    public Integer getPinLockCount() {
        List<GlobalConfig2> entity = getDao().loadAll();

        if (entity == null || entity.isEmpty()) {
            return null;
        }

        return entity.get(0).getRank();
    }

    public List<String> getThumbnailMimeTypes() {
        List<GlobalConfig2> entity = getDao().loadAll();

        if (entity == null || entity.isEmpty()) {
            return null;
        }

        String text = entity.get(0).getColor();

        // A saved row without MIME types yields an empty list, while no saved row yields null.
        if (StringUtils.isEmpty(text)) {
            return Collections.emptyList();
        }

        // Arrays.asList gives a fixed-size list backed by the split array, so callers cannot add
        // or remove entries.
        return Arrays.asList(text.split(SEPARATOR));
    }

    public String getLocale() {
        List<GlobalConfig2> entity = getDao().loadAll();

        if (entity == null || entity.isEmpty()) {
            return null;
        }

        return entity.get(0).getTitle();
    }

    public boolean isSmartDeviceAuthEnabled() {
        List<GlobalConfig2> entity = getDao().loadAll();

        if (entity == null || entity.isEmpty()) {
            // Returns false rather than null when nothing is saved, unlike the other getters.
            return false;
        }

        return entity.get(0).isDeleted();
    }

    public GlobalConfig2 getConfigEntity() {
        List<GlobalConfig2> entity = getDao().loadAll();

        if (entity == null || entity.isEmpty()) {
            return null;
        }

        return entity.get(0);
    }
}
