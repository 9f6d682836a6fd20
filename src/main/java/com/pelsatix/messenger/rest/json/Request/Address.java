/*
 * Holds the nine parts of a geocoded address, from country down to subThoroughfare, as plain text
 * with a getter and setter for each so Jackson can write and read it as JSON. It travels inside
 * Location, which Postback carries. On reading, unknown JSON keys are dropped instead of failing.
 * toString lists every part for debug output.
 */
package com.pelsatix.messenger.rest.json.Request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

/**
 * Geocoded address sent with a location postback. Every part may be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {

    /**
     * None of these fields is renamed, so each JSON key comes from its getter and setter pair.
     * Renaming a field or an accessor therefore changes the wire format.
     */
    private String country;
    private String countryCode;
    private String postalCode;
    private String administrativeArea;
    private String subAdministrativeArea;
    private String locality;
    private String subLocality;
    private String thoroughfare;
    /**
     * The parts run from broad to narrow: country, the two administrative areas, locality and
     * sub-locality, then thoroughfare and subThoroughfare.
     */
    private String subThoroughfare;

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAdministrativeArea() {
        return administrativeArea;
    }

    public String getSubAdministrativeArea() {
        return subAdministrativeArea;
    }

    public String getLocality() {
        return locality;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public String getSubThoroughfare() {
        return subThoroughfare;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setAdministrativeArea(String administrativeArea) {
        this.administrativeArea = administrativeArea;
    }

    public void setSubAdministrativeArea(String subAdministrativeArea) {
        this.subAdministrativeArea = subAdministrativeArea;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setSubLocality(String subLocality) {
        this.subLocality = subLocality;
    }

    public void setThoroughfare(String thoroughfare) {
        this.thoroughfare = thoroughfare;
    }

    public void setSubThoroughfare(String subThoroughfare) {
        this.subThoroughfare = subThoroughfare;
    }

    @Override
    public String toString() {
        // Each value is labelled with its JSON key, in declaration order, so a logged Address can
        // be matched field by field against the request body; null parts are passed in unchanged.
        DebugStringBuilder builder = DebugStringBuilder.create(Address.class.getSimpleName());
        builder.appendField("country", country);
        builder.appendField("countryCode", countryCode);
        builder.appendField("postalCode", postalCode);
        builder.appendField("administrativeArea", administrativeArea);
        builder.appendField("subAdministrativeArea", subAdministrativeArea);
        builder.appendField("locality", locality);
        builder.appendField("subLocality", subLocality);
        builder.appendField("thoroughfare", thoroughfare);
        builder.appendField("subThoroughfare", subThoroughfare);
        return builder.build();
    }
}
