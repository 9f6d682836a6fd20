/*
 * Wraps the list of JID and version pairs that the response holds under the profileVersions key.
 */
package com.pelsatix.messenger.rest.json.Response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelsatix.messenger.rest.support.DebugStringBuilder;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileVersions {

    List<ProfileVersion> profileVersions;

    public List<ProfileVersion> getProfileVersions() {
        return profileVersions;
    }

    public void setProfileVersions(List<ProfileVersion> profileVersions) {
        this.profileVersions = profileVersions;
    }

    @Override
    public String toString() {
        DebugStringBuilder builder = DebugStringBuilder.create(ProfileVersions.class.getSimpleName());
        // The list is passed to the builder unlabeled, and a null list is passed as it is.
        builder.appendList(profileVersions);
        return builder.build();
    }
}
