package com.pelsatix.messenger.view.fragment.muc;

import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;

import io.reactivex.q0.d.a;
import io.reactivex.w0.b_2;

/**
 * Listens to one DateTimePickerSheet and posts each selection back for the given contact.
 */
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
        // Each selection starts its own chain. The subscription is registered with
        // DisposableManager, and the outcome goes to PostbackSubscriber.
        DisposableManager.add(io.reactivex.a.g(new PostbackAction(this, params))
                .b(b_2.b()).a(a.a()).c(new PostbackSubscriber(this)));
    }
}
