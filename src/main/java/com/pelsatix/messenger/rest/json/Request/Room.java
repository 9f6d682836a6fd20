/*
 * A JSON model of a chat room with a name, a list of member entries and a nullable withdraw flag;
 * Jackson ignores unknown properties.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Room {


    private String name;
    /*
     * List of roomUsers
     */
    private List<MucUsers> roomUsers;
    /**
     * A boxed Boolean keeps a missing value as null, distinct from false, so callers that unbox
     * isCanWithdraw must check for null first.
     */
    private Boolean canWithdraw;


    public String getName() {
        return name;
    }

    /**
     * This returns the stored list itself rather than a copy, so changes the caller makes show up
     * in this object.
     */
    public List<MucUsers> getRoomUsers() {
        return roomUsers;
    }

    public Boolean isCanWithdraw() {
        return canWithdraw;
    }

    public void setCanWithdraw(Boolean canWithdraw) {
        this.canWithdraw = canWithdraw;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoomUsers(List<MucUsers> roomUsers) {
        this.roomUsers = roomUsers;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Room.class.getSimpleName());
        builder.appendField("name", name);
        // The list is rendered through its own toString, which in turn uses each member entry's
        // toString.
        builder.appendField("roomUsers", roomUsers);
        builder.appendField("canWithdraw", canWithdraw);
        return builder.build();
    }
}
