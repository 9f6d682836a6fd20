/*
 * Maps each notification sound key to a title string resource and a raw audio resource. It builds
 * the ordered key list for a picker and turns a key into an android.resource URI. Both
 * unmodifiable tables hold the same nine keys, and a key missing from a table yields null.
 */
package com.pelsatix.messenger.view;

import android.content.Context;
import android.net.Uri;

import com.pelsatix.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotificationSounds {
    /**
     * This key and DEFAULT_KEY are kept out of the sort and always placed first in listSoundNames.
     */
    private static final String NONE_KEY = "none";
    private static final String DEFAULT_KEY = "pelsatix";

    private NotificationSounds() {
    }

    /**
     * Maps each key to its title string resource. Its insertion order does not matter to
     * listSoundNames, which sorts by the resolved title text.
     */
    private static final Map<String, Integer> soundTitles;

    static {
        Map<String, Integer> titles = new LinkedHashMap<>();
        titles.put(NONE_KEY, R.string.notification_sound_none);
        titles.put(DEFAULT_KEY, R.string.notification_sound_default);
        titles.put("warning", R.string.notification_sound_warning);
        titles.put("siren", R.string.notification_sound_siren);
        titles.put("reflection", R.string.notification_sound_reflection);
        titles.put("churchbell", R.string.notification_sound_churchbell);
        titles.put("piano", R.string.notification_sound_piano);
        titles.put("natural", R.string.notification_sound_natural);
        titles.put("vibration", R.string.notification_sound_vibration);
        soundTitles = Collections.unmodifiableMap(titles);
    }

    private static final Map<String, Integer> soundRaws;

    static {
        Map<String, Integer> raws = new LinkedHashMap<>();
        raws.put(NONE_KEY, R.raw.none);
        raws.put(DEFAULT_KEY, R.raw.pelsatix);
        raws.put("warning", R.raw.warning);
        raws.put("siren", R.raw.siren);
        raws.put("reflection", R.raw.reflection);
        raws.put("churchbell", R.raw.churchbell);
        raws.put("piano", R.raw.piano);
        raws.put("natural", R.raw.natural);
        raws.put("vibration", R.raw.vibration);
        soundRaws = Collections.unmodifiableMap(raws);
    }

    /**
     * Returns null for a key that is not in the table.
     */
    public static Integer getTitleRes(String key) {
        return soundTitles.get(key);
    }

    /**
     * Copies the titles and removes the two fixed keys. It sorts the other seven by their
     * localized title through SoundNameComparator, then prepends none and pelsatix. The result
     * always has nine keys starting none, pelsatix.
     */
    public static List<String> listSoundNames(Context context) {
        // A HashMap copy loses the insertion order, which is fine because the sort below sets the
        // order.
        Map<String, Integer> soundNamesTemp = new HashMap<>(soundTitles);
        soundNamesTemp.remove(NONE_KEY);
        soundNamesTemp.remove(DEFAULT_KEY);
        List<Map.Entry<String, Integer>> list = new ArrayList<>(soundNamesTemp.entrySet());
        Collections.sort(list, new SoundNameComparator(context));
        List<String> soundNames = new ArrayList<>();
        soundNames.add(NONE_KEY);
        soundNames.add(DEFAULT_KEY);
        for (Map.Entry<String, Integer> map : list) {
            soundNames.add(map.getKey());
        }
        return soundNames;
    }

    public static Uri getSoundUri(Context context, String key) {
        Integer resourceId = soundRaws.get(key);
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    }
}
