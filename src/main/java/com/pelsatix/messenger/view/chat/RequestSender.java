/*
 * Receives a date-time choice from the picker sheet and sends it as a postback for the given
 * contact. Each selection starts its own Completable, which runs the send through
 * SendRequestAction and reports the outcome to a DatetimeSendObserver.
 */
package com.pelsatix.messenger.view.chat;

import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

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
        // The send runs on an io scheduler, its result is delivered on the Android main thread,
        // and the resulting subscription is registered with DisposableManager.
        DisposableManager.add(io.reactivex.Completable.fromAction(new SendRequestAction(this, params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DatetimeSendObserver(this)));
    }
}
