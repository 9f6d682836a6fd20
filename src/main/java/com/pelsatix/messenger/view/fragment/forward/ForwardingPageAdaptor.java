/*
 * Builds the pages of a forwarding picker. There is always a talk page, and there is a user page
 * and a room page when the constructor flags ask for them. The constructor fills titles directly
 * and fills fragments through setFragments, in the same order and under the same flags, so
 * position i means the same page in getPageTitle and getItem. Every page fragment gets the same
 * selected-destination list passed in as its argument. The lookups by title walk titles to find
 * the matching position.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelsatix.messenger.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForwardingPageAdaptor extends FragmentPagerAdapter implements Serializable {

    private List<String> titles = new ArrayList<>();
    /**
     * Because this field is transient, the fragments are left out when the adapter is serialized;
     * only titles is written.
     */
    public transient List<Fragment> fragments = new ArrayList<>();

    protected final String PAGE_TALK;
    protected final String PAGE_USER;
    protected final String PAGE_ROOM;

    public ForwardingPageAdaptor(FragmentManager fm, Context context, boolean showFriends,
                                 boolean showRooms, ArrayList<DisplayForwardingDestination> selectedForwardingDestinationList) {
        super(fm);
        PAGE_TALK = context.getString(R.string.title_forwarding_destination_talk);
        PAGE_USER = context.getString(R.string.title_forwarding_destination_user);
        PAGE_ROOM = context.getString(R.string.title_forwarding_destination_room);

        // The talk title goes in before setFragments and the other titles after it, so titles ends
        // up in the same talk, user, room order as fragments.
        titles.add(PAGE_TALK);

        setFragments(showFriends, showRooms, selectedForwardingDestinationList);

        if (showFriends) {
            titles.add(PAGE_USER);
        }

        if (showRooms) {
            titles.add(PAGE_ROOM);
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    /**
     * Returns null when no title matches; if titles repeat, the first match wins.
     */
    public Fragment getItemByTitle(String title) {
        int i = 0;
        for (String t : titles) {
            if (t.equals(title)) {
                return getItem(i);
            }
            i++;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return titles.get(i);
    }

    /**
     * Unlike getItemByTitle, a title that is not found yields position 0, which is the talk page.
     */
    public int getPositionByTitle(String title) {
        int i = 0;
        for (String t : titles) {
            if (t.equals(title)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Appends to fragments without clearing it. For example, showFriends false and showRooms true
     * gives talk then room, which matches titles PAGE_TALK, PAGE_ROOM.
     */
    public void setFragments(boolean showFriends, boolean showRooms,
                             ArrayList<DisplayForwardingDestination> selectedForwardingDestinationList) {
        fragments.add(ForwardingTalkFragment.newInstance(selectedForwardingDestinationList));

        if (showFriends) {
            fragments.add(ForwardingDestinationTreeFragment.newInstance(selectedForwardingDestinationList));
        }

        if (showRooms) {
            fragments.add(ForwardingRoomFragment.newInstance(selectedForwardingDestinationList));
        }
    }
}
