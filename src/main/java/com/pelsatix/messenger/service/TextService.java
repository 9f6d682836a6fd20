/*
 * Passes an email and password to UserInfoService.fetchToken and returns its token string
 * unchanged.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.smack.service.UserInfoService;

public final class TextService extends ServiceBase {

    private UserInfoService getUserInfoService() {
        return getSmackService(UserInfoService.class);
    }

    public String getUserInfo(String email, String password) {

        return getUserInfoService().fetchToken(email, password);
    }
}
