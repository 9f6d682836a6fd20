/*
 * Pairs one broadcast chat with its row selection state.
 */
package com.pelsatix.messenger.view.broadcast;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Chat;

/**
 * ListViewの行の構成。
 */
public class BroadcastRowItem {

    /**
     * ブロードキャスト。
     */
    public Chat broadcast;

    /**
     * 選択状態。
     */
    public boolean selected;

    /**
     * A selected row shows a checkmark instead of the broadcast icon.
     */
    public int getIconResId() {
        if (selected) {
            return R.drawable.ic_row_checkmark;
        } else {
            return R.drawable.ic_row_broadcast;
        }
    }
}
