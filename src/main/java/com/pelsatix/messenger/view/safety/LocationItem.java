package com.pelsatix.messenger.view.safety;

/**
 * The location asked for with a safety confirmation, as the server sends it: latitude and
 * longitude as text.
 */
public class LocationItem {

    private final String latitude;

    private final String longitude;

    public LocationItem(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
