/*
 * Holds one friend entry's nickname, remark, phone and blocked flag, with a getter and setter per
 * field.
 */
package com.pelsatix.messenger.dao;

public class Friend {

    private Long oid;

    private String nickname;

    /**
     * Kept separate from nickname, and neither is filled from the other.
     */
    private String remark;

    private String phone;

    /**
     * Primitive, so the no-argument and oid-only constructors leave it false until setBlocked
     * runs.
     */
    private boolean blocked;

    public Friend() {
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

    public String getPhone() {
        return phone;
    }

    public String getNickname() {
        return nickname;
    }

    public Friend(Long oid) {
        this.oid = oid;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Argument order is oid, nickname, remark, phone, blocked. The three Strings can be swapped
     * without a compile error.
     */
    public Friend(Long oid, String nickname, String remark, String phone, boolean blocked) {
        this.oid = oid;
        this.nickname = nickname;
        this.remark = remark;
        this.phone = phone;
        this.blocked = blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

}
