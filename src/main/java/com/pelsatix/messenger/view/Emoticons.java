/*
 * Holds a fixed, read-only table from emoticon keys, each three digits inside braces, to their
 * drawable and category, built once when the class loads. Lookups by key return a drawable id, or
 * 0 when the key is absent. Category queries return either the shared table or a freshly built
 * filtered copy. Because the keys are zero-padded three-digit codes, the TreeMap's string order
 * matches their numeric order, so any iteration lists them in ascending code order.
 */
package com.pelsatix.messenger.view;

import com.pelsatix.messenger.R;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class Emoticons {

    /**
     * Returned by getResourceId for unknown keys; zero is not a valid resource id, so callers can
     * test for it.
     */
    private static final int NO_RESOURCE = 0;

    /**
     * Maps each exact key string, braces included, to its entry; "{50}" or "050" would not match
     * "{050}".
     */
    private static final Map<String, EmoticonInfo> EMOTICONS;

    static {
        // A TreeMap keeps the entries sorted by key, so the table and every filtered copy iterate
        // in the same ascending order.
        Map<String, EmoticonInfo> map = new TreeMap<>();

        // First smiley block: 20 consecutive codes from 050 to 069.
        map.put("{050}", new EmoticonInfo(R.drawable.emoticon_050, EmoticonCategory.SMILEY));
        map.put("{051}", new EmoticonInfo(R.drawable.emoticon_051, EmoticonCategory.SMILEY));
        map.put("{052}", new EmoticonInfo(R.drawable.emoticon_052, EmoticonCategory.SMILEY));
        map.put("{053}", new EmoticonInfo(R.drawable.emoticon_053, EmoticonCategory.SMILEY));
        map.put("{054}", new EmoticonInfo(R.drawable.emoticon_054, EmoticonCategory.SMILEY));
        map.put("{055}", new EmoticonInfo(R.drawable.emoticon_055, EmoticonCategory.SMILEY));
        map.put("{056}", new EmoticonInfo(R.drawable.emoticon_056, EmoticonCategory.SMILEY));
        map.put("{057}", new EmoticonInfo(R.drawable.emoticon_057, EmoticonCategory.SMILEY));
        map.put("{058}", new EmoticonInfo(R.drawable.emoticon_058, EmoticonCategory.SMILEY));
        map.put("{059}", new EmoticonInfo(R.drawable.emoticon_059, EmoticonCategory.SMILEY));
        map.put("{060}", new EmoticonInfo(R.drawable.emoticon_060, EmoticonCategory.SMILEY));
        map.put("{061}", new EmoticonInfo(R.drawable.emoticon_061, EmoticonCategory.SMILEY));
        map.put("{062}", new EmoticonInfo(R.drawable.emoticon_062, EmoticonCategory.SMILEY));
        map.put("{063}", new EmoticonInfo(R.drawable.emoticon_063, EmoticonCategory.SMILEY));
        map.put("{064}", new EmoticonInfo(R.drawable.emoticon_064, EmoticonCategory.SMILEY));
        map.put("{065}", new EmoticonInfo(R.drawable.emoticon_065, EmoticonCategory.SMILEY));
        map.put("{066}", new EmoticonInfo(R.drawable.emoticon_066, EmoticonCategory.SMILEY));
        map.put("{067}", new EmoticonInfo(R.drawable.emoticon_067, EmoticonCategory.SMILEY));
        map.put("{068}", new EmoticonInfo(R.drawable.emoticon_068, EmoticonCategory.SMILEY));
        map.put("{069}", new EmoticonInfo(R.drawable.emoticon_069, EmoticonCategory.SMILEY));

        // Second smiley block: 10 codes from 070 to 079, bringing the codes from 050 upward to 30
        // in a row.
        map.put("{070}", new EmoticonInfo(R.drawable.emoticon_070, EmoticonCategory.SMILEY));
        map.put("{071}", new EmoticonInfo(R.drawable.emoticon_071, EmoticonCategory.SMILEY));
        map.put("{072}", new EmoticonInfo(R.drawable.emoticon_072, EmoticonCategory.SMILEY));
        map.put("{073}", new EmoticonInfo(R.drawable.emoticon_073, EmoticonCategory.SMILEY));
        map.put("{074}", new EmoticonInfo(R.drawable.emoticon_074, EmoticonCategory.SMILEY));
        map.put("{075}", new EmoticonInfo(R.drawable.emoticon_075, EmoticonCategory.SMILEY));
        map.put("{076}", new EmoticonInfo(R.drawable.emoticon_076, EmoticonCategory.SMILEY));
        map.put("{077}", new EmoticonInfo(R.drawable.emoticon_077, EmoticonCategory.SMILEY));
        map.put("{078}", new EmoticonInfo(R.drawable.emoticon_078, EmoticonCategory.SMILEY));
        map.put("{079}", new EmoticonInfo(R.drawable.emoticon_079, EmoticonCategory.SMILEY));

        // Third smiley block: 18 codes from 101 to 118, for 48 smiley entries in all.
        map.put("{101}", new EmoticonInfo(R.drawable.emoticon_101, EmoticonCategory.SMILEY));
        map.put("{102}", new EmoticonInfo(R.drawable.emoticon_102, EmoticonCategory.SMILEY));
        map.put("{103}", new EmoticonInfo(R.drawable.emoticon_103, EmoticonCategory.SMILEY));
        map.put("{104}", new EmoticonInfo(R.drawable.emoticon_104, EmoticonCategory.SMILEY));
        map.put("{105}", new EmoticonInfo(R.drawable.emoticon_105, EmoticonCategory.SMILEY));
        map.put("{106}", new EmoticonInfo(R.drawable.emoticon_106, EmoticonCategory.SMILEY));
        map.put("{107}", new EmoticonInfo(R.drawable.emoticon_107, EmoticonCategory.SMILEY));
        map.put("{108}", new EmoticonInfo(R.drawable.emoticon_108, EmoticonCategory.SMILEY));
        map.put("{109}", new EmoticonInfo(R.drawable.emoticon_109, EmoticonCategory.SMILEY));
        map.put("{110}", new EmoticonInfo(R.drawable.emoticon_110, EmoticonCategory.SMILEY));
        map.put("{111}", new EmoticonInfo(R.drawable.emoticon_111, EmoticonCategory.SMILEY));
        map.put("{112}", new EmoticonInfo(R.drawable.emoticon_112, EmoticonCategory.SMILEY));
        map.put("{113}", new EmoticonInfo(R.drawable.emoticon_113, EmoticonCategory.SMILEY));
        map.put("{114}", new EmoticonInfo(R.drawable.emoticon_114, EmoticonCategory.SMILEY));
        map.put("{115}", new EmoticonInfo(R.drawable.emoticon_115, EmoticonCategory.SMILEY));
        map.put("{116}", new EmoticonInfo(R.drawable.emoticon_116, EmoticonCategory.SMILEY));
        map.put("{117}", new EmoticonInfo(R.drawable.emoticon_117, EmoticonCategory.SMILEY));
        map.put("{118}", new EmoticonInfo(R.drawable.emoticon_118, EmoticonCategory.SMILEY));

        // Emotion entries start here, with 9 codes from 200 to 208.
        map.put("{200}", new EmoticonInfo(R.drawable.emoticon_200, EmoticonCategory.EMOTION));
        map.put("{201}", new EmoticonInfo(R.drawable.emoticon_201, EmoticonCategory.EMOTION));
        map.put("{202}", new EmoticonInfo(R.drawable.emoticon_202, EmoticonCategory.EMOTION));
        map.put("{203}", new EmoticonInfo(R.drawable.emoticon_203, EmoticonCategory.EMOTION));
        map.put("{204}", new EmoticonInfo(R.drawable.emoticon_204, EmoticonCategory.EMOTION));
        map.put("{205}", new EmoticonInfo(R.drawable.emoticon_205, EmoticonCategory.EMOTION));
        map.put("{206}", new EmoticonInfo(R.drawable.emoticon_206, EmoticonCategory.EMOTION));
        map.put("{207}", new EmoticonInfo(R.drawable.emoticon_207, EmoticonCategory.EMOTION));
        map.put("{208}", new EmoticonInfo(R.drawable.emoticon_208, EmoticonCategory.EMOTION));

        // 3 more emotion codes, 300 to 302.
        map.put("{300}", new EmoticonInfo(R.drawable.emoticon_300, EmoticonCategory.EMOTION));
        map.put("{301}", new EmoticonInfo(R.drawable.emoticon_301, EmoticonCategory.EMOTION));
        map.put("{302}", new EmoticonInfo(R.drawable.emoticon_302, EmoticonCategory.EMOTION));

        // 12 emotion codes from 400 to 411.
        map.put("{400}", new EmoticonInfo(R.drawable.emoticon_400, EmoticonCategory.EMOTION));
        map.put("{401}", new EmoticonInfo(R.drawable.emoticon_401, EmoticonCategory.EMOTION));
        map.put("{402}", new EmoticonInfo(R.drawable.emoticon_402, EmoticonCategory.EMOTION));
        map.put("{403}", new EmoticonInfo(R.drawable.emoticon_403, EmoticonCategory.EMOTION));
        map.put("{404}", new EmoticonInfo(R.drawable.emoticon_404, EmoticonCategory.EMOTION));
        map.put("{405}", new EmoticonInfo(R.drawable.emoticon_405, EmoticonCategory.EMOTION));
        map.put("{406}", new EmoticonInfo(R.drawable.emoticon_406, EmoticonCategory.EMOTION));
        map.put("{407}", new EmoticonInfo(R.drawable.emoticon_407, EmoticonCategory.EMOTION));
        map.put("{408}", new EmoticonInfo(R.drawable.emoticon_408, EmoticonCategory.EMOTION));
        map.put("{409}", new EmoticonInfo(R.drawable.emoticon_409, EmoticonCategory.EMOTION));
        map.put("{410}", new EmoticonInfo(R.drawable.emoticon_410, EmoticonCategory.EMOTION));
        map.put("{411}", new EmoticonInfo(R.drawable.emoticon_411, EmoticonCategory.EMOTION));

        // Last emotion block: 8 codes from 550 to 557, for 32 emotion entries in all.
        map.put("{550}", new EmoticonInfo(R.drawable.emoticon_550, EmoticonCategory.EMOTION));
        map.put("{551}", new EmoticonInfo(R.drawable.emoticon_551, EmoticonCategory.EMOTION));
        map.put("{552}", new EmoticonInfo(R.drawable.emoticon_552, EmoticonCategory.EMOTION));
        map.put("{553}", new EmoticonInfo(R.drawable.emoticon_553, EmoticonCategory.EMOTION));
        map.put("{554}", new EmoticonInfo(R.drawable.emoticon_554, EmoticonCategory.EMOTION));
        map.put("{555}", new EmoticonInfo(R.drawable.emoticon_555, EmoticonCategory.EMOTION));
        map.put("{556}", new EmoticonInfo(R.drawable.emoticon_556, EmoticonCategory.EMOTION));
        map.put("{557}", new EmoticonInfo(R.drawable.emoticon_557, EmoticonCategory.EMOTION));

        // Office entries start with a single code, 605.
        map.put("{605}", new EmoticonInfo(R.drawable.emoticon_605, EmoticonCategory.OFFICE));

        // 16 office codes from 803 to 818.
        map.put("{803}", new EmoticonInfo(R.drawable.emoticon_803, EmoticonCategory.OFFICE));
        map.put("{804}", new EmoticonInfo(R.drawable.emoticon_804, EmoticonCategory.OFFICE));
        map.put("{805}", new EmoticonInfo(R.drawable.emoticon_805, EmoticonCategory.OFFICE));
        map.put("{806}", new EmoticonInfo(R.drawable.emoticon_806, EmoticonCategory.OFFICE));
        map.put("{807}", new EmoticonInfo(R.drawable.emoticon_807, EmoticonCategory.OFFICE));
        map.put("{808}", new EmoticonInfo(R.drawable.emoticon_808, EmoticonCategory.OFFICE));
        map.put("{809}", new EmoticonInfo(R.drawable.emoticon_809, EmoticonCategory.OFFICE));
        map.put("{810}", new EmoticonInfo(R.drawable.emoticon_810, EmoticonCategory.OFFICE));
        map.put("{811}", new EmoticonInfo(R.drawable.emoticon_811, EmoticonCategory.OFFICE));
        map.put("{812}", new EmoticonInfo(R.drawable.emoticon_812, EmoticonCategory.OFFICE));
        map.put("{813}", new EmoticonInfo(R.drawable.emoticon_813, EmoticonCategory.OFFICE));
        map.put("{814}", new EmoticonInfo(R.drawable.emoticon_814, EmoticonCategory.OFFICE));
        map.put("{815}", new EmoticonInfo(R.drawable.emoticon_815, EmoticonCategory.OFFICE));
        map.put("{816}", new EmoticonInfo(R.drawable.emoticon_816, EmoticonCategory.OFFICE));
        map.put("{817}", new EmoticonInfo(R.drawable.emoticon_817, EmoticonCategory.OFFICE));
        map.put("{818}", new EmoticonInfo(R.drawable.emoticon_818, EmoticonCategory.OFFICE));
        // 3 office codes from 840 to 842.
        map.put("{840}", new EmoticonInfo(R.drawable.emoticon_840, EmoticonCategory.OFFICE));
        map.put("{841}", new EmoticonInfo(R.drawable.emoticon_841, EmoticonCategory.OFFICE));
        map.put("{842}", new EmoticonInfo(R.drawable.emoticon_842, EmoticonCategory.OFFICE));
        // 3 office codes from 850 to 852.
        map.put("{850}", new EmoticonInfo(R.drawable.emoticon_850, EmoticonCategory.OFFICE));
        map.put("{851}", new EmoticonInfo(R.drawable.emoticon_851, EmoticonCategory.OFFICE));
        map.put("{852}", new EmoticonInfo(R.drawable.emoticon_852, EmoticonCategory.OFFICE));
        // Last office block: 5 codes from 860 to 864, for 28 office entries and 108 entries in the
        // whole table. Every key appears once, so no put replaces an earlier one.
        map.put("{860}", new EmoticonInfo(R.drawable.emoticon_860, EmoticonCategory.OFFICE));
        map.put("{861}", new EmoticonInfo(R.drawable.emoticon_861, EmoticonCategory.OFFICE));
        map.put("{862}", new EmoticonInfo(R.drawable.emoticon_862, EmoticonCategory.OFFICE));
        map.put("{863}", new EmoticonInfo(R.drawable.emoticon_863, EmoticonCategory.OFFICE));
        map.put("{864}", new EmoticonInfo(R.drawable.emoticon_864, EmoticonCategory.OFFICE));
        // The wrapper makes the shared table read-only, so it stays as built here; a write through
        // the returned map throws UnsupportedOperationException.
        EMOTICONS = Collections.unmodifiableMap(map);
    }

    private Emoticons() {
    }

    /**
     * Looks the key up once; a missing key, null included, gives 0 instead of throwing.
     */
    public static int getResourceId(String key) {
        EmoticonInfo info = EMOTICONS.get(key);

        if (info == null) {
            return NO_RESOURCE;
        }

        // The Integer resource id is unboxed to the int return value.
        return info.getResId();
    }

    /**
     * Returns the shared read-only table itself, not a copy.
     */
    public static Map<String, EmoticonInfo> getEmoticons() {
        return EMOTICONS;
    }

    public static Map<String, EmoticonInfo> getEmoticons(EmoticonCategory category) {
        // ALL returns the shared read-only table, while every other category returns a new map
        // that the caller may change freely.
        if (EmoticonCategory.ALL == category) {
            return getEmoticons();
        }

        Map<String, EmoticonInfo> map = new TreeMap<>();

        // Scans the whole table and keeps the entries with exactly this category; a category with
        // no entries gives an empty map, so the result is never null.
        for (Map.Entry<String, EmoticonInfo> entry : EMOTICONS.entrySet()) {
            if (entry.getValue().getCategory() == category) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }
}
