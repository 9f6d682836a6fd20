/*
 * Numeric codes for room operations. toOperation maps a stored int back to its constant by linear
 * search: 1 gives CREATE, 2 gives INVITE, and 0 or any other value gives UNKNOWN.
 */
package com.pelsatix.messenger.view.fragment.muc;

public enum Operation {

    UNKNOWN(0),
    CREATE(1),
    INVITE(2);

    private int value;

    Operation(int value) {
        this.value = value;
    }

    /**
     * 引数値に対応する{@link Operation}を取得します。
     * <p>
     * 予め定義していない値が引数で渡された場合は{@link #UNKNOWN}を返します。
     * @param value 値
     * @return {@link Operation}
     */
    public static Operation toOperation(int value) {
        for (Operation operation : Operation.values()) {
            if (operation.getValue() == value) {
                return operation;
            }
        }
        return UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
