/*
 * Stores the server's authentication settings as a single UserSetting row and reads that row back;
 * each save replaces whatever was stored before.
 */
package com.pelsatix.messenger.repository;

import com.pelsatix.messenger.dao.AuthenticationDao;
import com.pelsatix.messenger.dao.UserSetting;
import com.pelsatix.messenger.rest.json.Response.ServerConfig;

import java.util.List;

public class AuthenticationService extends BaseService{

    public void saveAuthentication(ServerConfig.Authentication authentication){
        // Clearing the table first keeps at most one row, so the first element getAuthentication
        // returns is always the latest save.
        getAuthenticationDao().deleteAll();
        UserSetting userSetting = new UserSetting();
        // The forgot-password URL goes in the key column and the method goes in the value column,
        // so readers must use that mapping.
        userSetting.setKey(authentication.getForgotPasswordUrl());
        userSetting.setValue(authentication.getMethod());
        getAuthenticationDao().insertOrReplace(userSetting);
    }

    public UserSetting getAuthentication(){
        List<UserSetting> userSettings = getAuthenticationDao().loadAll();
        if(userSettings == null || userSettings.size() == 0) return null;
        return userSettings.get(0);
    }

    public AuthenticationDao getAuthenticationDao() {
        return getSession().getAuthenticationDao();
    }
}
