/*
 * Holds one event's title, body, location, start time and priority, with a getter and setter per
 * field and no checks.
 */
package com.pelsatix.messenger.dao;

import java.util.Date;

public class Event3 {

    private Long oid;

    private String title;

    private String body;

    private String location;

    /**
     * A java.util.Date kept by reference. The constructor and setStartTime store the caller's
     * object itself, so later changes to that object show here.
     */
    private Date startTime;

    /**
     * Primitive, starting at 0 until set. Any int is accepted, and no range is enforced here.
     */
    private int priority;

    public Event3() {
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public Long getOid() {
        return oid;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public int getPriority() {
        return priority;
    }

    public String getBody() {
        return body;
    }

    public Event3(Long oid) {
        this.oid = oid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Arguments follow field order. title, body and location are all Strings, so a swap among them
     * compiles.
     */
    public Event3(Long oid, String title, String body, String location, Date startTime, int priority) {
        this.oid = oid;
        this.title = title;
        this.body = body;
        this.location = location;
        this.startTime = startTime;
        this.priority = priority;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
