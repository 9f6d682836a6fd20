/*
 * Runs the POSTBACK work for ActionClickHandler on the Rx io thread. It first posts
 * DisableSendViewRunnable to the main handler, since views must be changed on that thread. It then
 * sends the postback with the contact's department, city and region and the handler's media id.
 */
package com.pelsatix.messenger.view.chat;

import io.reactivex.functions.Action;

class PostbackAction implements Action {
    final ActionClickHandler handler;
    PostbackAction(ActionClickHandler handler){ this.handler = handler; }
    @Override
    public void run() throws Exception {
        handler.fragment.mainHandler.post(new DisableSendViewRunnable(this));
        handler.fragment.sendPostback(handler.contact.getDepartment(), handler.contact.getCity(),
                handler.contact.getRegion(), handler.mediaId);
    }
}
