/*
 * Listener for a DateTimePickerSheet choice that posts the selected Params back. onSelected wraps
 * PostbackAction in a Completable subscribed on the io scheduler, so sendPostbackWithParams runs
 * off the main thread. Results are observed on the Android main thread, where PostbackSubscriber
 * updates the sheet and shows a toast. The subscription returned by subscribeWith is handed to
 * DisposableManager.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

class PostbackSender implements DateTimePickerSheet.DateTimeSelectionListener {
    final MucFragment fragment;
    final ContactCard contact;
    final DateTimePickerSheet sheet;

    PostbackSender(MucFragment fragment, ContactCard contact, DateTimePickerSheet sheet) {
        this.fragment = fragment;
        this.contact = contact;
        this.sheet = sheet;
    }

    @Override
    public void onSelected(Params params) {
        DisposableManager.add(io.reactivex.Completable.fromAction(new PostbackAction(this, params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new PostbackSubscriber(this)));
    }
}
