/*
 * Holds one account's identity, enabled flag, group names and organizations, and answers
 * membership questions by linear search over the stored lists. findOrganization drives
 * hasOrganization, and hasGroup scans group names the same way; all three throw
 * ArgumentNullException on a null argument before touching the lists.
 */
package com.pelsatix.messenger.smack.model;

import com.pelsatix.messenger.ArgumentNullException;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

public final class Account {

    private String accountId;

    private String email;

    private String displayName;

    private boolean enabled;

    private List<String> groupNames;

    private List<Organization> organizations;

    /**
     * Returns the stored list itself, so changes the caller makes show up in this account; the
     * setters likewise keep the reference they receive.
     */
    public List<Organization> getOrganizations() {
        return organizations;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setOrganizations(List<Organization> organizations) {
        this.organizations = organizations;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }

    /**
     * Compares each organization's id by equals and returns the first match, so duplicate ids
     * resolve to the earliest entry; returns null when CollectionChecks.isEmpty reports the list
     * empty or nothing matches.
     */
    public Organization findOrganization(String organizationId) {
        if (organizationId == null) {
            throw new ArgumentNullException("organizationId");
        }
        if (CollectionChecks.isEmpty(organizations)) {
            return null;
        }
        for (Organization organization : organizations) {
            if (organizationId.equals(organization.getId())) {
                return organization;
            }
        }
        return null;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Matches with exact, case-sensitive equals: for groupNames of [admin, staff],
     * hasGroup("staff") is true and hasGroup("Staff") is false.
     */
    public boolean hasGroup(String groupName) {
        if (groupName == null) {
            throw new ArgumentNullException("groupName");
        }
        if (CollectionChecks.isEmpty(groupNames)) {
            return false;
        }
        for (String name : groupNames) {
            if (groupName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOrganization(String organizationId) {
        return findOrganization(organizationId) != null;
    }
}
