/*
 * Holds a group's oid and name. GroupRelation loads a Group by this oid and links it to a contact.
 */
package com.pelsatix.messenger.dao;

public class Group {

    /**
     * Must be non-null before this group is passed to GroupRelation.setGroup, which unboxes it
     * into a primitive.
     */
    private Long oid;

    private String name;

    public Group() {
    }

    public Long getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public Group(Long oid) {
        this.oid = oid;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Group(Long oid, String name) {
        this.oid = oid;
        this.name = name;
    }

}
