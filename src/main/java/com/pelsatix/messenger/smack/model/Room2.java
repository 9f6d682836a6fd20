/*
 * Mutable room record filled in by RoomParser.parseRoom: id, owner, name, date, version, public
 * and searchable flags, and the member list.
 */
package com.pelsatix.messenger.smack.model;

import java.util.List;

public final class Room2 {

    private String id;

    private String owner;

    private String name;

    /**
     * Kept as the raw date attribute string; nothing here parses or checks its format.
     */
    private String date;

    private int version;

    private boolean searchable;

    /**
     * Named publicRoom because public is a Java keyword; setPublic and isPublic read and write it.
     */
    private boolean publicRoom;

    /**
     * Stored as given; when RoomParser builds the room this is an unmodifiable list, empty rather
     * than null if there were no contact elements.
     */
    private List<Member> members;

    public List<Member> getMembers() {
        return members;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public boolean isPublic() {
        return publicRoom;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setPublic(boolean publicRoom) {
        this.publicRoom = publicRoom;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
