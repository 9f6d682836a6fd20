/*
 * Carries a latitude, a longitude and a nested Address as the location part of a Postback, written
 * and read by Jackson through the getters and setters.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Position sent with a location postback, with the address geocoded from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {

    /**
     * These are primitive doubles, so a key missing on reading leaves the value at 0.0. A missing
     * coordinate therefore can't be told apart from the point 0, 0.
     */
    private double latitude;
    private double longitude;
    private Address address;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Address getAddress() {
        return address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(Location.class.getSimpleName());
        builder.appendField("latitude", latitude);
        builder.appendField("longitude", longitude);
        builder.appendField("address", address);
        return builder.build();
    }
}
