/*
 * Holds one token value with a valid flag. Nothing checks the value when valid is set.
 */
package com.pelsatix.messenger.dao;

public class Token {

    private Long oid;

    /**
     * Primitive, so the two shorter constructors leave it false.
     */
    private boolean valid;

    private String value;

    public Token() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public boolean isValid() {
        return valid;
    }

    public String getValue() {
        return value;
    }

    public Token(Long oid) {
        this.oid = oid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Argument order is oid, valid, value.
     */
    public Token(Long oid, boolean valid, String value) {
        this.oid = oid;
        this.valid = valid;
        this.value = value;
    }

}
