/*
 * Holds one stored credential as Strings: an alias, a PEM certificate and key, an issuer, and a
 * secret with its salt, iv and algorithm name. The getters at the end return existing fields under
 * other names and add no state of their own.
 */
package com.pelsatix.messenger.dao;

public class Credential {

    private String alias;

    private String certPem;

    private String keyPem;

    private String issuer;

    /**
     * secret, salt and iv are kept as given. Nothing in this class encodes or checks them or ties
     * them to algorithm, and each setter replaces one value on its own.
     */
    private String secret;

    private String salt;

    private String iv;

    private String algorithm;

    public Credential() {
    }

    public String getSecret() {
        return secret;
    }

    public String getSalt() {
        return salt;
    }

    public String getIv() {
        return iv;
    }

    public String getCertPem() {
        return certPem;
    }

    public String getAlias() {
        return alias;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getKeyPem() {
        return keyPem;
    }

    public String getIssuer() {
        return issuer;
    }

    public Credential(String alias) {
        this.alias = alias;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public void setCertPem(String certPem) {
        this.certPem = certPem;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setKeyPem(String keyPem) {
        this.keyPem = keyPem;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * Argument order is alias, certPem, keyPem, issuer, secret, salt, iv, algorithm. All eight are
     * Strings, so the compiler catches no swap.
     */
    public Credential(String alias, String certPem, String keyPem, String issuer, String secret, String salt, String iv, String algorithm) {
        this.alias = alias;
        this.certPem = certPem;
        this.keyPem = keyPem;
        this.issuer = issuer;
        this.secret = secret;
        this.salt = salt;
        this.iv = iv;
        this.algorithm = algorithm;
    }

    // Other names callers use for the same columns.
    public String getMessageId() {
        return issuer;
    }

    /**
     * Returns certPem, so it changes whenever setCertPem is called.
     */
    public String getSenderJid() {
        return certPem;
    }

    /**
     * Returns keyPem, the same value getRecordId returns, so both names follow setKeyPem.
     */
    public String getSenderName() {
        return keyPem;
    }

    public String getRecordId() {
        return keyPem;
    }

}
