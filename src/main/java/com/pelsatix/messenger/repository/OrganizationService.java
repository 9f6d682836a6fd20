/*
 * Caches the organization directory as Device rows under the version key Organizations.
 * saveOrganizations records the server version and replaces every row with the new list. Lookups
 * then search by organization id, parent id or name. Non-public entries are kept but stored
 * without their names, and several list queries return null rather than an empty list.
 */
package com.pelsatix.messenger.repository;

import static com.pelsatix.messenger.util.ArgumentValidator.checkNotNull;
import static com.pelsatix.messenger.util.CollectionChecks.isEmpty;

import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.dao.OrganizationDao;
import com.pelsatix.messenger.rest.service.OrganizationRestService;
import com.pelsatix.messenger.util.CollectionChecks;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

@SuppressWarnings("unchecked")
public final class OrganizationService extends VersionedService {

  public OrganizationService() {
    super("Organizations");
  }

  private OrganizationDao getOrganizationDao() {
    return getSession().getOrganizationDao();
  }

  private UserStore getUserService() {
    return getService(UserStore.class);
  }

  public Device loadOrganization(long oId) {

    return getOrganizationDao().load(oId);
  }

  /**
   * A missing organization row makes findOrganization return null.
   * isOrganizationPublic returns false in that case instead.
   */
  public boolean hasPublicOrganization(String userJid) {
    checkNotNull(userJid, "UserJid");

    // The result of findByJid is dereferenced directly, so the user must already be stored.
    String organizationId = getUserService().findByJid(userJid).getOrganizationId();

    return isOrganizationPublic(organizationId);
  }

  public String getOrganizationName(String organizationId) {
    checkNotNull(organizationId, "organizationId");

    Device organization = findOrganization(organizationId);

    // An unknown id gives a fixed placeholder label, while a known non-public organization gives
    // the empty string stored at insert time.
    return organization == null ? "非公開" : organization.getToken();
  }

  public List<Device> searchOrganizations(String keyword) {
    checkNotNull(keyword, "keyword");

    QueryBuilder<Device> queryBuilder = getOrganizationDao().queryBuilder();
    // The keyword is placed inside a LIKE pattern, so any % or _ in it acts as a wildcard.
    queryBuilder.where(OrganizationDao.Properties.Name.like("%" + keyword + "%"));
    // Returns null, not an empty list, when nothing matches; the other list queries below behave
    // the same way.
    return isEmpty(queryBuilder.list()) ? null : queryBuilder.list();
  }

  public List<Device> getOrganizations() {
    QueryBuilder<Device> queryBuilder = getOrganizationDao().queryBuilder();
    return isEmpty(queryBuilder.list()) ? null : queryBuilder.list();
  }

  public Device findOrganization(String organizationId) {
    checkNotNull(organizationId, "organizationId");

    QueryBuilder<Device> queryBuilder = getOrganizationDao().queryBuilder();
    queryBuilder.where(OrganizationDao.Properties.OrganizationId.eq(organizationId));
    return queryBuilder.unique();
  }

  public void resetVersion() {

    setVersion(0);
  }

  public boolean isOrganizationPublic(String organizationId) {
    checkNotNull(organizationId, "organizationId");

    Device organization = findOrganization(organizationId);

    return organization != null && organization.isEnabled();
  }

  public void saveOrganizations(OrganizationRestService.JsonOrganization organizations) {

    // The version is written before the rows are replaced; the replace deletes every row and
    // inserts each item anew.
    setVersion(organizations.getVersion());

    getOrganizationDao().deleteAll();

    insertOrganizations(organizations.getOrganizations());
  }

  public List<Device> getChildOrganizations(String parentOId) {
    checkNotNull(parentOId, "parentId");

    QueryBuilder<Device> queryBuilder = getOrganizationDao().queryBuilder();
    queryBuilder.where(OrganizationDao.Properties.ParentId.eq(parentOId));
    return isEmpty(queryBuilder.list()) ? null : queryBuilder.list();
  }

  public List<Device> getRootOrganizations() {
    QueryBuilder<Device> queryBuilder = getOrganizationDao().queryBuilder();
    queryBuilder.where(OrganizationDao.Properties.ParentId.isNull());
    List<Device> rootOrganizations = queryBuilder.list();

    return CollectionChecks.isEmpty(rootOrganizations) ? null : rootOrganizations;
  }

  private void insertOrganizations(List<OrganizationRestService.OrganizationData> organizations) {
    // Uses plain insert, relying on the deleteAll in saveOrganizations, and the list must be
    // non-null for the loop to run.
    for (OrganizationRestService.OrganizationData o : organizations) {

      Device organization = new Device();
      // The server id goes to the name column, the public flag to enabled, the parent id to label
      // and the sort key to priority.
      organization.setName(o.getId());
      organization.setEnabled(o.isPublic());
      organization.setLabel(o.getParentId());

      // Names of non-public organizations are not stored
      if (o.isPublic()) {
        organization.setToken(o.getName());
      } else {
        organization.setToken("");
      }

      organization.setPriority(o.getSortKey());

      getOrganizationDao().insert(organization);
    }
  }
}
