/*
 * A chat room as read from JSON: its JID, version, owner JID, name, visibility and search flags,
 * whether members can withdraw, creation date, member list, and whether it was created
 * automatically. Only the name has a setter, so it is the one value that can change after parsing.
 * The members are MucUsers entries, and toString logs every field, members included.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Room {

    private String jid;
    private int version;
    private String ownerJid;
    private String name;
    /**
     * The keys isPublic and isSearchable are bound to fields named publicRoom and searchableRoom.
     * A missing key leaves the flag false.
     */
    @JsonProperty("isPublic")
    private boolean publicRoom;
    @JsonProperty("isSearchable")
    private boolean searchableRoom;
    @JsonProperty("canWithdraw")
    private boolean canWithdraw;
    private Date createDate;
    /**
     * A null list means the roomUsers key was absent. An empty JSON array gives an empty list
     * instead.
     */
    private List<MucUsers> roomUsers;
    @JsonProperty("automaticCreated")
    private boolean automaticCreated;

    public Date getCreateDate() {
        return createDate;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public List<MucUsers> getRoomUsers() {
        return roomUsers;
    }

    public int getVersion() {
        return version;
    }

    public boolean isAutomaticCreated() {
        return automaticCreated;
    }

    public boolean isCanWithdraw() {
        return canWithdraw;
    }

    public boolean isPublicRoom() {
        return publicRoom;
    }

    public boolean isSearchableRoom() {
        return searchableRoom;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Room.class.getSimpleName());
        builder.appendField("jid", jid);
        builder.appendField("version", version);
        builder.appendField("ownerJid", ownerJid);
        builder.appendField("name", name);
        builder.appendField("publicRoom", publicRoom);
        builder.appendField("searchableRoom", searchableRoom);
        builder.appendField("canWithdraw", canWithdraw);
        builder.appendField("createDate", createDate);
        builder.appendField("roomUsers", roomUsers);
        builder.appendField("automaticCreated", automaticCreated);
        return builder.build();
    }
}
