/*
 * Translates a presence Status into a drawable icon id and a subtitle string id, using two
 * parallel switches. Only UNAVAILABLE consults isMobile, picking the mobile resources over the
 * offline ones. Any status not listed falls through to the unknown resources.
 */
package com.pelsatix.messenger.view;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.Status;

public final class PresenceResources {
    private PresenceResources() {
    }

    /**
     * For example, (AWAY, true) gives ic_presence_away, because isMobile is ignored outside
     * UNAVAILABLE. A null status throws NullPointerException at the switch.
     */
    public static int presenceIcon(Status status, boolean isMobile) {
        switch (status) {
            case CHAT:
                return R.drawable.ic_presence_online;
            case AWAY:
                return R.drawable.ic_presence_away;
            case XA:
                return R.drawable.ic_presence_xa;
            case DND:
                return R.drawable.ic_presence_dnd;
            case UNAVAILABLE:
                if (isMobile) {
                    return R.drawable.ic_presence_mobile;
                } else {
                    return R.drawable.ic_presence_offline;
                }
            default:
                return R.drawable.ic_presence_unknown;
        }
    }

    /**
     * Mirrors presenceIcon case by case, so a status added to one switch needs a matching case in
     * the other.
     */
    public static int presenceSubtitle(Status status, boolean isMobile) {
        switch (status) {
            case CHAT:
                return R.string.subtitle_presence_online;
            case AWAY:
                return R.string.subtitle_presence_away;
            case XA:
                return R.string.subtitle_presence_xa;
            case DND:
                return R.string.subtitle_presence_dnd;
            case UNAVAILABLE:
                if (isMobile) {
                    return R.string.subtitle_presence_mobile;
                } else {
                    return R.string.subtitle_presence_offline;
                }
            default:
                return R.string.subtitle_presence_unknown;
        }
    }
}
