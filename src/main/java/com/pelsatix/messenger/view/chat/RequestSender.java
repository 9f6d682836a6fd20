package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;

import io.reactivex.q0.d.a;
import io.reactivex.w0.b_2;

/**
 * Gets picks from the date/time picker sheet and turns each one into a postback for the captured
 * contact.
 */
class RequestSender implements DateTimePickerSheet.DateTimeSelectionListener {

    final TalkFragment talkFragment;

    final ContactCard contact;

    final DateTimePickerSheet dateTimePicker;

    RequestSender(TalkFragment talkFragment, ContactCard contact, DateTimePickerSheet dateTimePicker) {
        this.talkFragment = talkFragment;
        this.contact = contact;
        this.dateTimePicker = dateTimePicker;
    }

    @Override
    public void onSelected(Params params) {
        // The subscription is registered with DisposableManager so it can be disposed later.
        // DatetimeSendObserver receives the outcome.
        DisposableManager.add(io.reactivex.a.g(new SendRequestAction(this, params))
                .b(b_2.b())
                .a(a.a())
                .c(new DatetimeSendObserver(this)));
    }
}
