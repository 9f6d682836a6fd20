/*
 * RxJava Action run by PostbackSender. It performs the date-time postback by passing the sender's
 * contact and the chosen Params to the fragment's sendPostbackWithParams.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.rest.json.Request.Params;

import io.reactivex.functions.Action;

class PostbackAction implements Action {
    final PostbackSender sender;
    final Params params;

    PostbackAction(PostbackSender sender, Params params) {
        this.sender = sender;
        this.params = params;
    }

    @Override
    public void run() {
        sender.fragment.sendPostbackWithParams(sender.contact, params);
    }

}
