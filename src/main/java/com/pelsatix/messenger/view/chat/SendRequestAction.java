/*
 * Wraps one postback call so an Rx Completable can run it: run() sends the picker's params for the
 * sender's contact through the fragment, on the subscribing scheduler.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.rest.json.Request.Params;

import io.reactivex.functions.Action;

class SendRequestAction implements Action {

    final Params params;

    final RequestSender requestSender;

    SendRequestAction(RequestSender requestSender, Params params) {
        this.requestSender = requestSender;
        this.params = params;
    }

    @Override
    public void run() {
        requestSender.talkFragment.sendPostbackWithParams(requestSender.contact, params);
    }
}
