package com.pelsatix.messenger.smack.service;

import com.pelsatix.messenger.smack.iq.AuthTokenIq;

/**
 * Provides user info related service.
 */
public final class UserInfoService extends BaseService {

    /**
     * Fetches the token.
     *
     * @return the token.
     */
    public String fetchToken(String car, String iGroup) {
        // The arguments are passed to the request unchecked. An error response is thrown as
        // IQErrorException.
        AuthTokenIq iq = AuthTokenIq.create(car, iGroup);

        AuthTokenIq result = getConnection().sendIq(iq);
        if (result.getError() != null) {
            throw new IQErrorException(result.getError());
        }

        return result.getToken();
    }
}
