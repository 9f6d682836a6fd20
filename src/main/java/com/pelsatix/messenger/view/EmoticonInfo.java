/*
 * Holds the drawable resource id and the category for one emoticon entry in the fixed emoticon
 * table.
 */
package com.pelsatix.messenger.view;

public class EmoticonInfo {

    private Integer resId;

    private EmoticonCategory category;

    public EmoticonInfo(Integer integer, EmoticonCategory category) {
        this.resId = integer;
        this.category = category;
    }

    public EmoticonCategory getCategory() {
        return category;
    }

    public Integer getResId() {
        return resId;
    }
}
