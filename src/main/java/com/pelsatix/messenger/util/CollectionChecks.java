/*
 * Null-tolerant emptiness checks for collections and arrays, plus helpers that turn null or empty
 * lists and sets into immutable empty ones.
 */
package com.pelsatix.messenger.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class CollectionChecks {

    private CollectionChecks() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && collection.size() > 0;
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * For null or empty input, returns the shared immutable empty list, so callers must not add to
     * the result; a non-empty list is returned as the same instance.
     */
    public static <E> List<E> nullToEmptyList(List<E> list) {
        return isEmpty(list) ? Collections.<E>emptyList() : list;
    }

    public static <E> Set<E> nullToEmptySet(Set<E> set) {
        return isEmpty(set) ? Collections.<E>emptySet() : set;
    }
}
