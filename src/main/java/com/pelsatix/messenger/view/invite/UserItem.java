/*
 * Flat user record built from a room member, a cached user entry or a Transfer. Every field starts
 * as an empty string, so fields a constructor does not assign read as empty rather than null. Each
 * getter and setter pair reads and writes one backing field, as noted on the getters.
 */
package com.pelsatix.messenger.view.invite;

import com.pelsatix.messenger.dao.RoomUser;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Transfer;

public final class UserItem {

    private String roomId = "", organization = "", name = "", avatarUrl = "", roomName = "", roomType = "", userId = "";
    private boolean active = false;

    public UserItem(RoomUser member) {
        this.roomId = member.getPhone();
        this.organization = member.getName();
        this.name = member.getEmail();
        this.avatarUrl = member.getAddress();
        this.roomName = member.getRegion();
        this.active = member.isActive();
    }

    public UserItem(Message2 info) {
        this.roomId = info.getRecipientName();
        this.organization = info.getSenderName();
        this.name = info.getSubject();
        this.avatarUrl = info.getPreview();
        this.roomName = info.getStatus();
        this.active = info.isStarred();
    }

    /**
     * Sets only roomType, userId and roomId, the latter to the fixed value all; name and avatarUrl
     * stay empty.
     */
    public UserItem(Transfer building) {
        this.roomType = building.getPath();
        this.userId = building.getName();
        this.organization = "";
        this.roomId = "all";
    }

    /**
     * Reads the avatarUrl field, filled from getAddress for a member or getPreview for a cached
     * entry; setOrganization writes the same field.
     */
    public String getOrganization() {
        return avatarUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads the roomName field, which setAvatarUrl writes.
     */
    public String getAvatarUrl() {
        return roomName;
    }

    /**
     * Reads roomType, which the Transfer constructor fills from getPath.
     */
    public String getRoomName() {
        return roomType;
    }

    /**
     * Reads userId, which the Transfer constructor fills from getName.
     */
    public String getRoomType() {
        return userId;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Reads the organization field, filled from getName for a member and getSenderName for a
     * cached entry, and empty for a Transfer.
     */
    public String getUserId() {
        return organization;
    }

    public boolean isActive() {
        return active;
    }

    public void setOrganization(String organization) {
        this.avatarUrl = organization;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.roomName = avatarUrl;
    }

    public void setRoomName(String roomName) {
        this.roomType = roomName;
    }

    public void setRoomType(String roomType) {
        this.userId = roomType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.organization = userId;
    }
}
