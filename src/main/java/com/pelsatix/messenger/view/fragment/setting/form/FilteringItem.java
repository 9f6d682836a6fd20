/*
 * Row model holding one word and its checked flag, unchecked when created.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

public class FilteringItem {
    public String text;
    public boolean checked;

    public FilteringItem(final String text) {
        this.text = text;

        this.checked = false;
    }
}
