/*
 * Input-dialog button handler that sends the typed text, untrimmed, through an RxJava Completable.
 * PlainSendAction runs on the io scheduler, PlainSendObserver receives the result on the main
 * thread, and the subscription is registered with DisposableManager. The dialog is closed and the
 * keyboard hidden right away, before the send finishes.
 */
package com.pelsatix.messenger.view.chat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.dao.Profile3;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class PlainSendDialogAction implements Function1<MaterialDialog, Unit> {
    final TalkFragment fragment;

    final Profile3 profile;

    final TalkMenuAdapter.TalkMenuViewHolder holder;

    PlainSendDialogAction(TalkFragment fragment, TalkMenuAdapter.TalkMenuViewHolder holder, Profile3 profile) {
        this.fragment = fragment;
        this.holder = holder;
        this.profile = profile;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        // The text is used exactly as typed; SendDialogAction trims it first.
        String text = ((InputDialog) fragment.progressView).getText();
        if (StringUtils.isNotBlank(text)) {
            DisposableManager.add(io.reactivex.Completable.fromAction(new PlainSendAction(this, text))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new PlainSendObserver(this)));
        }
        // Runs whether or not a send was started; any started send keeps going after the dialog
        // closes.
        fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(fragment.getMainActivity());
        return null;
    }
}
