/*
 * Builds a conversation overflow submenu on demand, inflating it again each time it opens. Pairs
 * of on/off items for push and pin are made visible from two flags. At most one item of each pair
 * is shown: the one that flips the current state. The setters only change these flags, so new
 * values take effect at the next rebuild. Each rebuilt item routes its clicks through a click
 * guard.
 */
package com.pelsatix.messenger.view.chat;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.helper.ClickGuard;

public class ConversationMenuProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

    private Context context;

	/**
	 * Push starts enabled, so the first build shows the push-off item and hides push-on.
	 */
	private boolean pushEnabled = true;
	private boolean pinned;
	private boolean highlighted = false;

	public ConversationMenuProvider(Context context) {
		super(context);
        this.context = context;
	}

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Remove all menu items.
        subMenu.clear();

        // Load the main conversation menu items.
        MenuInflater inflater = new MenuInflater(context);
        // The menu was just cleared, so each opening gets fresh items and the current flag values.
        inflater.inflate(R.menu.suc, subMenu);

        // Set the push on/off option.
        MenuItem item1 = subMenu.findItem(R.id.menuPushOn);
        MenuItem item2 = subMenu.findItem(R.id.menuPushOff);
        // If push is enabled, menuPushOn is hidden and menuPushOff is shown. If it is disabled,
        // the reverse happens.
        if (pushEnabled) {
            showOffOption(item1, item2);
        } else {
            showOnOption(item1, item2);
        }

        // Set the pin on/off option.
        MenuItem item3 = subMenu.findItem(R.id.menuPinOn);
        MenuItem item4 = subMenu.findItem(R.id.menuPinOff);
        if (pinned) {
            showOffOption(item3, item4);
        } else {
            showOnOption(item3, item4);
        }

        // Set click listener for menu items.
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem menuItem = subMenu.getItem(i);
            menuItem.setOnMenuItemClickListener(this);
        }
    }

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * This and setPushEnabled are read only when onPrepareSubMenu rebuilds the items. Items already
	 * shown keep their old state.
	 */
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning true consumes the click, so it stops here when the guard refuses it. Returning
		// false lets normal menu handling go on.
		return !ClickGuard.allowClick();
	}

    /**
     * The first argument is made visible and the second is hidden.
     */
    private void showOnOption(MenuItem showItem, MenuItem hideItem) {
        showItem.setVisible(true);
        hideItem.setVisible(false);
    }

    /**
     * The first argument is hidden and the second is made visible. Callers pass the same on/off
     * order to both helpers.
     */
    private void showOffOption(MenuItem hideItem, MenuItem showItem) {
        hideItem.setVisible(false);
        showItem.setVisible(true);
    }
}
