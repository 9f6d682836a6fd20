/*
 * Keeps a local organization store in step with the server by version number and exposes read
 * queries over it that return Device records. syncOrganization sends the stored version to the
 * REST service and, when the response carries a different version, posts a task through the
 * service locator that saves the organizations and then refreshes organization data in the
 * UserStore. The read methods each delegate to one query on the repository-layer
 * OrganizationService, which shares this class's simple name and so is referenced by its full
 * package name.
 */
package com.pelsatix.messenger.service;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.repository.UserStore;
import com.pelsatix.messenger.rest.service.OrganizationRestService;
import com.pelsatix.messenger.rest.service.OrganizationRestService.JsonOrganization;
import com.pelsatix.messenger.util.ArgumentValidator;

import java.util.List;

public final class OrganizationService extends ServiceBase {

    @NonNull
    private OrganizationRestService getOrganizationRestService() {
        return getRestService(OrganizationRestService.class);
    }

    @NonNull
    private com.pelsatix.messenger.repository.OrganizationService getOrganizationStore() {
        return getManager(com.pelsatix.messenger.repository.OrganizationService.class);
    }

    @NonNull
    private UserStore getUserStore() {
        return getManager(UserStore.class);
    }

    @WorkerThread
    public void syncOrganization() {
        // get org version
        int orgverison = getOrganizationStore().getVersion();

        OrganizationRestService organizationRestService = getOrganizationRestService();
        JsonOrganization organization = organizationRestService.fetchOrganizations(orgverison);


        // A null response or an unchanged version skips the save; stored 4 and returned 4 does
        // nothing, while returned 5 saves.
        if (organization != null && orgverison != organization.getVersion()) {
            saveOrganization(organization);
        }
    }

    @WorkerThread
    private void saveOrganization(@NonNull final JsonOrganization jsonOrganization) {
        ArgumentValidator.checkNotNull(jsonOrganization, "jsonOrganization");

        getServiceLocator().post(new Runnable() {
            @Override
            public void run() {
                // Both steps run in one posted task, with the user store refresh after the save.
                getOrganizationStore().saveOrganizations(jsonOrganization);
                getUserStore().refreshAllOrganizations();
            }
        });
    }

    public List<Device> getOrganizations() {
        return getOrganizationStore().getOrganizations();
    }


    @NonNull
    public Device getOrganization(@NonNull String label) {
        return getOrganizationStore().findOrganization(label);
    }

    public Device getOrganizationByJid(@NonNull String jid){
        // Looks up the jid as a label first, then looks up again by the label of the Device that
        // returns.
        return getOrganization(getOrganization(jid).getLabel());
    }

    /**
     * Returns the store's root organizations, a separate query from the one getOrganizations uses.
     */
    public List<Device> getAllOrganizations() {
        return getOrganizationStore().getRootOrganizations();
    }

    public List<Device> getOrganizationsByName(@NonNull String label) {
        return getOrganizationStore().searchOrganizations(label);
    }

    /**
     * Answers from the store's isOrganizationPublic check for the label.
     */
    public boolean hasOrganization(@NonNull final String label) {
        return getOrganizationStore().isOrganizationPublic(label);
    }

    public List<Device> listOrganizations(@NonNull final String label){
        return getOrganizationStore().getChildOrganizations(label);
    }
}
