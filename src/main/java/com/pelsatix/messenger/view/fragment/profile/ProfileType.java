/*
 * Profile kinds, each paired with its string form.
 */
package com.pelsatix.messenger.view.fragment.profile;

public enum ProfileType {

    ID("ID"),
    ORGANIZATION("organization"),
    OTHER("other");

    private final String value;

    ProfileType(String value) {
        this.value = value;
    }

    /**
     * Uses an exact, case-sensitive match on the string form; null or unknown text, such as "id",
     * falls back to OTHER.
     */
    public static ProfileType toProfileType(String value) {
        for (ProfileType shape : ProfileType.values()) {
            if (shape.value.equals(value)) {
                return shape;
            }
        }
        return OTHER;
    }

    public String getValue() {
        return value;
    }
}
