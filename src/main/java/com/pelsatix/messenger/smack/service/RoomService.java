package com.pelsatix.messenger.smack.service;

import static com.pelsatix.messenger.util.CollectionChecks.isEmpty;

import com.pelsatix.messenger.smack.model.Preference;
import com.pelsatix.messenger.smack.iq.RoomsRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides room related service.
 */
public final class RoomService extends BaseService {

    /**
     * Fetches rooms configuration information.
     *
     * @param roomJids list of room JIDs to fetch configurations.
     *
     * @return list of room configurations.
     */
    public List<Preference> fetchRooms(List<String> roomJids) {
        // A null or empty list returns an empty list without contacting the server; that list
        // cannot be modified.
        if (isEmpty((Collection) roomJids)) {
            return Collections.emptyList();
        }

        RoomsRequest request = RoomsRequest.create(roomJids);

        RoomsRequest result = getConnection().sendIq(request);
        // Any error in the response is thrown as IQErrorException.
        if (result.getError() != null) {
            throw new IQErrorException(result.getError());
        }

        return result.getPreferences();
    }
}
