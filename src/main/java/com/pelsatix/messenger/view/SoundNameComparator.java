/*
 * Orders map entries whose values are string resource ids by their resolved text, using
 * String.compareTo. The order therefore follows the current locale's strings but is case-sensitive
 * and based on code units.
 */
package com.pelsatix.messenger.view;

import android.content.Context;

import java.util.Comparator;
import java.util.Map;

public class SoundNameComparator implements Comparator<Map.Entry<String, Integer>> {
    private Context context;

    public SoundNameComparator(Context context) {
        this.context = context;
    }

    @Override
    public int compare(Map.Entry<String, Integer> firstValue, Map.Entry<String, Integer> secondValue) {
        String firstSoundName = context.getString(firstValue.getValue());
        String secondSoundName = context.getString(secondValue.getValue());
        return firstSoundName.compareTo(secondSoundName);
    }
}
