package com.pelsatix.messenger.service;

import com.pelsatix.messenger.http.UserHttpService;
import com.pelsatix.messenger.view.fragment.forward.DisplayForwardingDestination;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a user's jid, name, kana, bot flag and organization membership, built from the HTTP XML
 * user record by fromXmlUser. copyOf clones only the basic identity fields, and
 * fromForwardingDestination copies a forwarding destination property by property. After creation
 * only the organization id and short name can be changed, through their setters.
 */
public final class UserInfo {

    private String organizationId;

    private String organizationShortName;

    private boolean bot;

    private String kana;

    private String name;

    private String jid;

    /**
     * Organization ID list which this user belongs to.
     */
    private List<String> organizationIds;

    public static UserInfo fromXmlUser(com.pelsatix.messenger.http.UserHttpService.XmlUser xmlUser) {
        UserInfo userInfo = new UserInfo();
        userInfo.jid = xmlUser.getJid();
        userInfo.name = xmlUser.getName();
        userInfo.kana = xmlUser.getKana();

        // Create organization ID list which this user belongs to.
        List<UserHttpService.XmlBelongTo> belongTos = xmlUser.getBelongTos();
        // Each belong-to entry adds its organization id in list order; getBelongTos must not
        // return null.
        List<String> organizationIds = new ArrayList<>(belongTos.size());
        UserHttpService.XmlBelongTo mainBelongTo = null;
        if (belongTos.size() != 0) {
            for (UserHttpService.XmlBelongTo belongTo : belongTos) {
                organizationIds.add(belongTo.getOrganizationId());

                // Check main flag of this belong to
                if (belongTo.isMain()) {
                    mainBelongTo = belongTo;
                }
            }
        }

        // With no main entry, organizationId and organizationShortName stay null even though the
        // id list may be filled.
        if (mainBelongTo != null) {
            userInfo.organizationId = mainBelongTo.getOrganizationId();
            userInfo.organizationShortName = mainBelongTo.getOrganizationShortName();
        }

        userInfo.bot = xmlUser.getIsBot();
        userInfo.organizationIds = organizationIds;
        return userInfo;
    }

    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getKana() {
        return kana;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationShortName() {
        return organizationShortName;
    }

    public boolean isBot() {
        return bot;
    }

    /**
     * Returns a new instance with each listed property copied from the model; setBelongTos
     * receives the model's getBelongTos value directly.
     */
    public static DisplayForwardingDestination fromForwardingDestination(DisplayForwardingDestination model) {
        DisplayForwardingDestination d = new DisplayForwardingDestination();
        d.setJid(model.getJid());
        d.setType(model.getType());
        d.setName(model.getName());
        d.setKana(model.getKana());
        d.setBody(model.getBody());
        d.setTimestamp(model.getTimestamp());
        d.setChecked(model.isChecked());
        d.setBelongTos(model.getBelongTos());
        return d;
    }

    /**
     * The organization id, short name and id list are not copied, so they are null on the new
     * instance.
     */
    public static UserInfo copyOf(UserInfo userInfo) {
        UserInfo newUserInfo = new UserInfo();
        newUserInfo.jid = userInfo.getJid();
        newUserInfo.name = userInfo.getName();
        newUserInfo.kana = userInfo.getKana();
        newUserInfo.bot = userInfo.isBot();
        return newUserInfo;
    }

    public void setOrganizationShortName(String organizationShortName) {
        this.organizationShortName = organizationShortName;
    }

    public List<String> getOrganizationIds() {
        return organizationIds;
    }
}
