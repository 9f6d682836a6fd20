/*
 * One sound-list row: the sound key saved as the setting (value), its display text (label), and a
 * checked flag that the adapter changes in place.
 */
package com.pelsatix.messenger.view.fragment.setting.notification;

public class NotificationSoundItem {

    public boolean checked;
    public String  label;
    public String  value;

    public NotificationSoundItem(String value, String label) {
        this(value, label, false);
    }

    public NotificationSoundItem(String value, String label, boolean checked) {
        this.value = value;
        this.label = label;
        this.checked = checked;
    }
}
