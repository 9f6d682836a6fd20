/*
 * Decides which URLs in a text may get a preview and loads preview metadata, caching it in a
 * UrlMetadataStore for up to seven days. loadUrlPreview returns a cached Document newer than a
 * week, deletes an older one, and otherwise fetches metadata with UrlMetadataFetcher and saves it,
 * storing a bare record when the fetch yields nothing. extractUrls pulls links from the text,
 * returns none when there are more than three, and drops those matching an exclusion regex.
 * isPreviewAllowed combines the settings' regex with the image and link toggles in
 * InlineMediaSettings, and the two map builders apply it to the stored image and HTML records.
 */
package com.pelsatix.messenger.service;

import android.text.Spannable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.model.UrlMetadata;
import com.pelsatix.messenger.repository.UrlMetadataStore;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.UrlMetadataFetcher;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPreviewService extends ServiceBase {

    /**
     * Cap on URLs per text: extractUrls returns an empty set when the count goes above it, so 3
     * links pass and 4 give none.
     */
    private final int maxMentionCount = 3;

    @NonNull
    private UrlMetadataStore getUrlMetadataStore() {
        return getManager(UrlMetadataStore.class);
    }

    @NonNull
    public HashMap<String, Boolean> getEnabledUrlPreviews(@NonNull InlineMediaSettings settings) {
        HashMap<String, Boolean> previews = new HashMap<>();
        // Keys are document uids, each checked as an image against the settings; if two documents
        // share a uid, the later result overwrites the earlier.
        List<Document> metadataList = getUrlMetadataStore().findImages();
        for (Document document : metadataList) {
            String uid = document.getUid();
            boolean result = isPreviewAllowed(settings, uid, true);
            previews.put(uid, result);
        }
        return previews;
    }

    @NonNull
    public HashMap<String, Boolean> getDisabledUrlPreviews(@NonNull InlineMediaSettings settings) {
        HashMap<String, Boolean> previews = new HashMap<>();
        // Same as above but over HTML records, checked with the link-preview toggle instead of the
        // image one.
        List<Document> metadataList = getUrlMetadataStore().findHtml();
        for (Document document : metadataList) {
            String uid = document.getUid();
            boolean result = isPreviewAllowed(settings, uid, false);
            previews.put(uid, result);
        }
        return previews;
    }

    @Nullable
    public Document loadUrlPreview(@NonNull String url, int
            maxWidth, int maxHeight, int timeout, boolean autoDownload) {
        ArgumentValidator.checkNotNull(url, "url");

        // The cutoff is now minus seven days, so a record updated eight days ago counts as stale.
        Calendar week = Calendar.getInstance();
        week.setTime(new Date());
        week.add(Calendar.DAY_OF_MONTH, -7);

        Document metadataDocument = findUrlPreview(url);
        if (metadataDocument != null) {
            // Only records strictly newer than the cutoff are returned; older ones are deleted
            // before any refetch.
            if (metadataDocument.getUpdatedAt().after(week.getTime())) {
                return metadataDocument;
            } else {
                removeUrlPreview(url);
            }
        }

        // With autoDownload true this method never fetches, so a miss or a stale entry yields
        // null.
        if (autoDownload) {
            return null;
        }

        UrlMetadata metadata = UrlMetadataFetcher.fetchUrlMetadata(url, maxWidth, maxHeight, timeout);
        // A fetch that yields nothing is still saved as a bare record with the url and current
        // time, so later calls within a week return that record instead of fetching again.
        if (metadata == null) {
            metadata = new UrlMetadata(url, new Date());
        }

        return getUrlMetadataStore().saveMetadata(metadata);
    }

    @Nullable
    public Document findUrlPreview(@NonNull String url) {
        return getUrlMetadataStore().findMetadata(url);
    }

    @WorkerThread
    public void removeUrlPreview(@NonNull String url) {
        getUrlMetadataStore().deleteMetadata(url);
    }

    @WorkerThread
    public void clearUrlPreviews() {
        getUrlMetadataStore().clear();
    }

    @NonNull
    public LinkedHashSet<String> extractUrls(@NonNull Spannable m, @NonNull Pattern exclusionPattern) {
        List<String> preList = StringUtils.extractUrls(m);

        // The count is checked before filtering, so excluded URLs still count toward the limit.
        if (preList.size() > maxMentionCount) {
            return new LinkedHashSet<>();
        }

        // LinkedHashSet drops duplicate URLs while keeping first-seen order.
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        for (String url : preList) {
            if (!matchesPattern(url, exclusionPattern)) {
                urls.add(url);
            }
        }
        return urls;
    }

    private boolean matchesPattern(@Nullable String url, @Nullable Pattern exclusionPattern) {
        // An empty url or a missing pattern means nothing is excluded.
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        if (exclusionPattern == null) {
            return false;
        }
        Matcher exclusionMatcher = exclusionPattern.matcher(url);
        // matches() needs the whole URL to fit the pattern; a match on only part of it does not
        // exclude it.
        return exclusionMatcher.matches();
    }

    public boolean isPreviewAllowed(@NonNull InlineMediaSettings settings,
                                    @NonNull String url, boolean isImage) {
        // Each kind has its own toggle but both share settings.getPattern(); the result is true
        // only when the toggle is on and the URL does not match the pattern.
        if (isImage) {
            if (settings.isImagePreviewEnabled()) {
                if (!matchesPattern(url, settings.getPattern())) {
                    return true;
                }
            }
        } else {
            if (settings.isLinkPreviewEnabled()) {
                if (!matchesPattern(url, settings.getPattern())) {
                    return true;
                }
            }
        }
        return false;
    }
}
