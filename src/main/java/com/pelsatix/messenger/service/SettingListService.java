/*
 * Loads and saves inline media preview settings: link and image preview switches plus a set of
 * exception words, stored as one string with the words joined by CRLF. loadSettings merges a
 * policy from the policy store with the user's stored entry. The add, remove and replace methods
 * each load the settings, change the exception set and save the whole settings back.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.dao.FriendEntry;
import com.pelsatix.messenger.dao.RoomPreference;
import com.pelsatix.messenger.repository.PolicyService;
import com.pelsatix.messenger.repository.InlineMediaSettingStore;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

public class SettingListService extends ServiceBase {

    /**
     * Builds a case-insensitive pattern that matches any text containing one of the CRLF-separated
     * words, each quoted literally, so "cat\r\ndog" becomes ".*(\Qcat\E|\Qdog\E).*". Empty input
     * gives an empty pattern instead.
     */
    private Pattern buildIgnorePattern(String exceptionWords) {
        Pattern ignorePattern;

        if (StringUtils.isEmpty(exceptionWords)) {
            ignorePattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
        } else {
            String[] keywords = exceptionWords.split("\r\n");

            StringBuilder builder = new StringBuilder(".*(");

            for (int i = 0; i < keywords.length; i++) {
                String keyword = keywords[i];
                builder.append(Pattern.quote(keyword));
                if (i < keywords.length - 1) {
                    builder.append("|");
                }
            }
            builder.append(").*");

            ignorePattern = Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE);
        }
        return ignorePattern;
    }

    private PolicyService getSettingsStore() {
        return getManager(PolicyService.class);
    }

    public void saveSettings(InlineMediaSettings settings) {
        boolean isMediaPreviewEnabled = settings.isImagePreviewEnabled();
        boolean isLinkPreviewEnabled = settings.isLinkPreviewEnabled();

        // Joined with CRLF so that parseLines and buildIgnorePattern, which split on the same
        // separator, read the words back.
        String exceptions = StringUtils.join("\r\n", settings.getExceptionWords());

        getPreferenceStore().saveSettings(isMediaPreviewEnabled, isLinkPreviewEnabled, exceptions);
    }

    public InlineMediaSettings loadSettings() {
        InlineMediaSettings settings = new InlineMediaSettings();

        RoomPreference global = getSettingsStore().getInlineMediaPolicy();

        // With no stored policy a default one with muted set to true is used, which lets the
        // user's stored entry apply below.
        if (global == null) {
            global = new RoomPreference();
            global.setMuted(true);
        }

        FriendEntry mediaSettings = getPreferenceStore().loadSettings();

        // Stored settings are used only when the policy is muted and an entry exists; otherwise
        // the policy's own flags apply and the exception set starts empty. For example, muted true
        // with a stored entry takes the link flag, image flag and words from the entry and sets
        // enabled to true.
        if (!global.isMuted() || mediaSettings == null) {
            applyDefaults(global, settings);

            settings.setExceptionWords(new LinkedHashSet<String>());
        } else {
            applyStoredSettings(mediaSettings, settings);
            settings.setEnabled(global.isMuted());
        }
        return settings;
    }

    /**
     * When loadSettings falls back to defaults the set starts empty, so the saved list then holds
     * only this item. A word already present is not added twice, since the set ignores duplicates.
     */
    public void addItem(String item) {
        InlineMediaSettings settings = loadSettings();

        LinkedHashSet<String> exceptions = settings.getExceptionWords();

        exceptions.add(item);

        settings.setExceptionWords(exceptions);

        saveSettings(settings);
    }

    private LinkedHashSet<String> parseLines(String exceptionWords) {
        LinkedHashSet<String> exceptions;
        if (StringUtils.isEmpty(exceptionWords)) {
            exceptions = new LinkedHashSet<>();
        } else {
            // Duplicate lines collapse to one, and LinkedHashSet keeps first-seen order.
            String[] words = exceptionWords.split("\r\n");

            exceptions = new LinkedHashSet<>(Arrays.asList(words));
        }
        return exceptions;
    }

    private InlineMediaSettingStore getPreferenceStore() {
        return getManager(InlineMediaSettingStore.class);
    }

    public void removeItems(Iterable<String> items) {
        InlineMediaSettings settings = loadSettings();

        LinkedHashSet<String> exceptions = settings.getExceptionWords();

        for (String item : items) {
            exceptions.remove(item);
        }

        settings.setExceptionWords(exceptions);

        saveSettings(settings);
    }

    /**
     * Removing then adding puts newValue at the end of the order rather than at oldValue's place;
     * if oldValue is absent, the call only adds newValue.
     */
    public void replaceItem(String oldValue, String newValue) {
        InlineMediaSettings settings = loadSettings();

        LinkedHashSet<String> exceptions = settings.getExceptionWords();
        exceptions.remove(oldValue);
        exceptions.add(newValue);
        settings.setExceptionWords(exceptions);
        saveSettings(settings);
    }

    private InlineMediaSettings applyDefaults(RoomPreference policy, InlineMediaSettings instance) {
        instance.setEnabled(policy.isMuted());
        instance.setLinkPreviewEnabled(policy.isHidden());
        instance.setImagePreviewEnabled(policy.isPinned());

        return instance;
    }

    private InlineMediaSettings applyStoredSettings(FriendEntry entry, InlineMediaSettings instance) {
        instance.setLinkPreviewEnabled(entry.getFavorite());
        instance.setImagePreviewEnabled(entry.getBlocked());
        instance.setExceptionWords(parseLines(entry.getNickname()));
        instance.setPattern(buildIgnorePattern(entry.getNickname()));

        return instance;
    }
}
