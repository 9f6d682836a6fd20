/*
 * Does the translation work for TranslateClickListener on the async queue. It asks the talk
 * message service to translate the listener's stored message into the fragment's current language
 * and returns the result to the queue's listeners.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.rest.json.Response.Translation;

import java.util.concurrent.Callable;

class TranslateCallable implements Callable<Translation> {
        final TranslateClickListener listener;
        TranslateCallable(TranslateClickListener listener){ this.listener = listener; }
        @Override
        public Translation call() throws Exception {
            return listener.adapter.fragment.getTalkMessageService()
                    .translateStoredMessage(listener.message, listener.adapter.fragment.language);
        }
    }
