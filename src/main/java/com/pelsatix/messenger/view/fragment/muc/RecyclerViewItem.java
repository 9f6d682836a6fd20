/*
 * Item view types for a grid RecyclerView of invitees, plus a span size lookup that reads each
 * position's view type from MucFragment.InviteeAdapter. USER items take one column, while DIVIDER,
 * ROOM and DESCRIPTION items span the full row.
 */
package com.pelsatix.messenger.view.fragment.muc;

import androidx.recyclerview.widget.GridLayoutManager;

public class RecyclerViewItem {

    public enum Type {
        USER(1),
        DIVIDER(2),
        ROOM(3),
        DESCRIPTION(4),
        UNKNOWN(-1);

        private int value;
        Type(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        /**
         * 引数値に対応する{@link Type}を取得します。
         * <p>
         * 予め定義していない値が引数で渡された場合は{@link #UNKNOWN}を返します。
         * @param value 値
         * @return {@link Type}
         */
        public static Type toType(int value) {
            // Linear search over values(): a code of 3 returns ROOM, and an unlisted code such as
            // 7 falls through to UNKNOWN.
            for (Type type : Type.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public static class ItemSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private MucFragment.InviteeAdapter items;
        private int spanCount;

        public ItemSpanSizeLookup(MucFragment.InviteeAdapter items, int spanCount) {
            this.items = items;
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            switch (RecyclerViewItem.Type.toType(items.getItemViewType(position))) {
                case USER:
                    return 1;
                case DIVIDER:
                case ROOM:
                case DESCRIPTION:
                    return spanCount;
                default:
                    return -1;
            }
        }
    }
}
