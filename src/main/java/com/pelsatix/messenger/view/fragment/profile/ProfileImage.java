/*
 * Preset icon sizes; each constant carries the number passed as the size argument when rendering
 * talk images, so X_LARGE passes 160.
 */
package com.pelsatix.messenger.view.fragment.profile;

public class ProfileImage {

    public enum Size {
        SMALL(72),
        MEDIUM(96),
        LARGE(120),
        X_LARGE(160),
        ORIGINAL(200);
        int value;

        Size(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
