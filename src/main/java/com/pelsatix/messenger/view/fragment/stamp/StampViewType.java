/*
 * Numbers the four row kinds of the stamp list so they can serve as RecyclerView view types, and
 * converts a number back to its constant.
 */
package com.pelsatix.messenger.view.fragment.stamp;

public enum StampViewType {

    AVAILABLE(1),

    UPDATE(2),

    DOWNLOAD(3),

    HISTORY(4);

    private int value;

    StampViewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches the constants in turn; an unmatched value such as 0 returns DOWNLOAD rather than
     * null.
     */
    public static StampViewType toType(int value) {
        for (StampViewType type : StampViewType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return DOWNLOAD;
    }
}
