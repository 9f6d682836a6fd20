/*
 * Input-dialog button handler that trims the typed text and, when it is not blank, sends it
 * through an RxJava Completable: SendDataAction runs on the io scheduler, SendDataObserver
 * receives the result on the main thread, and DisposableManager keeps the subscription. The dialog
 * is closed and the keyboard hidden at once.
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

class SendDialogAction implements Function1<MaterialDialog, Unit> {

    final TalkFragment fragment;

    final Profile3 profile;

    final TalkMenuAdapter.TalkMenuViewHolder holder;

    SendDialogAction(TalkFragment fragment, TalkMenuAdapter.TalkMenuViewHolder holder, Profile3 profile) {
        this.fragment = fragment;
        this.holder = holder;
        this.profile = profile;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        // Trimming turns "  hi " into "hi" before the blank check and the send.
        String text = StringUtils.trim(((InputDialog) fragment.progressView).getText());
        if (StringUtils.isNotBlank(text)) {
            DisposableManager.add(io.reactivex.Completable.fromAction(new SendDataAction(this, text)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new SendDataObserver(this)));
        }
        // Runs whether or not a send was started; the send keeps going after the dialog closes.
        fragment.progressView.dismiss2();
        KeyboardUtils.hideKeyboard(fragment.getMainActivity());
        return null;
    }
}
