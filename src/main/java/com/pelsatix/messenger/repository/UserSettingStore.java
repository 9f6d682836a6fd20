package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.Location2;
import com.pelsatix.messenger.dao.UserSettingDao;
import com.pelsatix.messenger.rest.json.Response.User;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.view.fragment.setting.userSearch.UserSearchSettingType;

import java.util.List;

public class UserSettingStore extends BaseService {

    private static final String PRIVATE_ORG_DISPLAY_KEY = UserSearchSettingType.PRIVATE_ORGANIZATION_DISPLAY_ENABLED.getKey();

    /**
     * Linear scan by name. When nothing matches, returns a new unsaved entity holding only the
     * name, so callers always get a non-null result.
     */
    private Location2 findSettingEntity(String name) {
        List<Location2> allDatas = settingDao().loadAll();
        Location2 result = new Location2();
        for (Location2 data : allDatas) {
            if (data.getCity() != null && data.getCity().equals(name)) {
                return data;
            }
        }
        result.setCity(name);

        return result;
    }

    private OrganizationService organizationService() {
        return getService(OrganizationService.class);
    }

    private UserSettingDao settingDao() {
        return getSession().getUserSettingDao();
    }

    /**
     * Save or update setting data. (Delete old data, insert new data)
     *
     * @param setting Settings
     */
    public void saveSettings(List<User.Setting> setting) {
        ArgumentValidator.checkNotNull(setting, "settings");
        UserSettingDao entryDao = settingDao();
        // Read before deleteAll so the new value can be compared with the one being replaced.
        String oldPrivateOrgDisplay = getValue(PRIVATE_ORG_DISPLAY_KEY);
        // delete old data
        entryDao.deleteAll();

        // insert new data
        for (User.Setting data : setting) {
            Location2 entry = new Location2();
            entry.setCity(data.getName());
            entry.setStreet(data.getValue());

            // Reset organization cache version in case of changed PrivateOrganizationDisplay value.
            if (entry.getCity().equals(PRIVATE_ORG_DISPLAY_KEY) &&
                    !(entry.getStreet() == null ? oldPrivateOrgDisplay == null
                            : entry.getStreet().equals(oldPrivateOrgDisplay))) {
                organizationService().resetVersion();
            }
            entryDao.insert(entry);
        }

    }

    /**
     * Get setting value
     *
     * @param name The setting key
     */
    public String getValue(String name) {
        // Null when the setting is absent, since the fresh entity carries no value.
        return findSettingEntity(name).getStreet();
    }

    /**
     * Save setting value
     *
     * @param name The setting key
     * @param val  The setting value
     */
    public void setValue(String name, String val) {
        Location2 entry = findSettingEntity(name);
        entry.setStreet(val);
        settingDao().save(entry);
    }
}
