/*
 * Runs on the fragment's async queue and asks the message service to translate the clicked
 * Conversation. languageCode is read when call() runs, not when the click happened.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.rest.json.Response.Translation;

import java.util.concurrent.Callable;

class TranslateCallable implements Callable<Translation> {

    final TranslateClick click;

    TranslateCallable(TranslateClick click) {
        this.click = click;
    }

    @Override
    public Translation call() throws Exception {
        return click.adapter.fragment.getMucMessageService().translateMessageObject(click.any, click.adapter.fragment.languageCode);
    }
}
