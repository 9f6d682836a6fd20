/*
 * Plain bean for one friend-list entry: a user id, blocked and favorite flags, and a nickname.
 * Values are stored exactly as passed, and nothing is validated.
 */
package com.pelsatix.messenger.dao;

public class FriendEntry {
    private Long userId;
    /**
     * The flags are boxed Booleans, so an entry built with only a user id returns null, not false,
     * from getBlocked and getFavorite until a setter runs.
     */
    private Boolean blocked;
    private Boolean favorite;
    private String nickname;

    public FriendEntry() {
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public FriendEntry(Long userId) {
        this.userId = userId;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public String getNickname() {
        return nickname;
    }


    public FriendEntry(Long userId, Boolean blocked, Boolean favorite, String nickname) {
        this.userId = userId;
        this.blocked = blocked;
        this.favorite = favorite;
        this.nickname = nickname;
    }


    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
