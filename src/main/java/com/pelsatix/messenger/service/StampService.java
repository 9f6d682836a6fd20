/*
 * Connects the stamp REST service and the local stamp repository: the download and fetch methods
 * call the REST service and store what comes back, syncStampSets pulls set data using the last
 * sync date, and the remaining getters read only the repository. A null or empty REST result is
 * never written.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.Attachment;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.rest.json.Response.StampResult;
import com.pelsatix.messenger.rest.json.Response.StampResults;
import com.pelsatix.messenger.rest.json.Response.StampSets;
import com.pelsatix.messenger.rest.service.StampRestService;
import com.pelsatix.messenger.repository.StampRepository;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.TaggedLogger;

import java.util.Date;
import java.util.List;

import org.springframework.util.CollectionUtils;

public final class StampService extends ServiceBase {
    private static final TaggedLogger LOG = TaggedLogger.forClass(StampService.class);

    private void applyStampSets(StampSets result) {
        getStampStore().syncStampSets(result.getStampSets());
    }

    private StampRepository getStampStore() {
        return getManager(StampRepository.class);
    }

    private StampRestService getStampRestService() {
        return getRestService(StampRestService.class);
    }

    /**
     * Returns the downloaded bytes after caching them, so the caller doesn't have to read them
     * back; null means nothing was fetched and nothing was stored.
     */
    public byte[] downloadStamp(String stampId) {
        byte[] stamp = getStampRestService().resolvePrivateUri(stampId);
        if (stamp != null) {
            saveStampData(stampId, stamp);
        }
        return stamp;
    }

    public void syncStampSets() {
        // The latest sync date from the store is sent as the since argument, and a non-null result
        // goes to the store's syncStampSets through applyStampSets.
        Date since = getStampStore().getLatestSyncDate();

        StampSets result = getStampRestService().fetchStampSets(since);
        if (result != null) {
            applyStampSets(result);
        }
    }

    /**
     * Returns the stored thumbnail bytes, or null when the repository has no stamp with this id.
     */
    public byte[] getCachedStamp(String stampId) {
        Stamp stamp = getStampStore().findStampById(stampId);
        if (stamp != null) {
            return stamp.getThumbnail();
        }
        return null;
    }

    public List<Attachment> getStampSets() {
        return getStampStore().findAllStampSets();
    }

    /**
     * Marks the set as touched before saving its stamps; the saved Stamp list is what fetchStamps
     * returns.
     */
    private List<Stamp> replaceStamps(String setId, List<StampResult> stamps) {
        ArgumentValidator.checkNotNull(setId, "setId");
        ArgumentValidator.checkNotNull(stamps, "stamps");

        getStampStore().touchStampSet(setId);
        return getStampStore().saveStamps(setId, stamps);
    }

    public List<Stamp> getStampsBySetId(String setId) {
        return getStampStore().findStampsBySetId(setId);
    }

    public void clearStamps() {
        getStampStore().clearAll();
    }

    public List<Stamp> getAllStamps() {
        return getStampStore().findRecentStamps();
    }

    /**
     * A null response and an empty stamp list both return null without touching the repository, so
     * callers can't tell them apart; only a non-empty list is saved for the set.
     */
    public List<Stamp> fetchStamps(String setId) {
        StampResults results = getStampRestService().resolveUri(setId);
        if (results == null) {
            return null;
        }

        List<StampResult> stamps = results.getStamps();
        if (CollectionUtils.isEmpty(stamps)) {
            return null;
        }
        return replaceStamps(setId, stamps);
    }

    private void saveStampData(String stampId, byte[] data) {
        ArgumentValidator.checkNotNull(stampId, "stampId");
        ArgumentValidator.checkNotNull(data, "data");

        getStampStore().saveStamp(stampId, data);
    }

    public boolean hasStamp(String stampId) {
        return getStampStore().hasStampsInSet(stampId);
    }

    public void setStampDate(String setId, Date date) {
        getStampStore().updateStampDate(setId, date);
    }
}
