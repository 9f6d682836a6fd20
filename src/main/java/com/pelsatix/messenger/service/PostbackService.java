/*
 * Forwards a postback request unchanged to the REST postback service, which is looked up afresh on
 * each send.
 */
package com.pelsatix.messenger.service;

import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.rest.service.PostbackRestService;

public class PostbackService extends ServiceBase {

    public void sendPostback(Postback postback) {
        getPostbackRestService().sendPostback(postback);
    }

    /**
     * Protected, so a subclass can supply a different REST service.
     */
    protected PostbackRestService getPostbackRestService() {
        return getRestService(PostbackRestService.class);
    }
}
