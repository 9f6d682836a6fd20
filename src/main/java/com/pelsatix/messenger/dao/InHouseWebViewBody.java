/*
 * Holds an oid with a nickname, email, avatar URL and verified flag, each with a plain getter and
 * setter.
 */
package com.pelsatix.messenger.dao;

public class InHouseWebViewBody {

    private Long oid;

    private String nickname;

    private String email;

    private String avatarUrl;

    /**
     * Primitive, so it stays false unless the full constructor or setVerified sets it. No check of
     * email happens here.
     */
    private boolean verified;

    public InHouseWebViewBody() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public InHouseWebViewBody(Long oid) {
        this.oid = oid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Argument order is oid, nickname, email, avatarUrl, verified. The three Strings can be
     * swapped without a compile error.
     */
    public InHouseWebViewBody(Long oid, String nickname, String email, String avatarUrl, boolean verified) {
        this.oid = oid;
        this.nickname = nickname;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.verified = verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

}
