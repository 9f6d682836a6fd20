package com.pelsatix.messenger.view.fragment.muc;

/**
 * The rows of a talk's message list.
 */
public class MessageViewItem {

    /**
     * These values are the message list's RecyclerView view types, so each code must stay unique.
     */
    public enum Type {
        MESSAGE(1),
        SYSTEM_MESSAGE(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
