package com.pelsatix.messenger.view.fragment.muc;

import android.view.View;

import com.pelsatix.messenger.dao.Conversation;

/**
 * Starts translating one message row when it is tapped. TranslateCallable does the work on the
 * async queue, and its result or failure is routed to TranslateSuccessCallback or
 * TranslateFailureCallback.
 */
class TranslateClick implements View.OnClickListener {

    final MucFragment.MessageAdapter adapter;

    final MucFragment.MessageAdapter.MessageViewHolder holder;

    final Conversation any;

    TranslateClick(MucFragment.MessageAdapter adapter, MucFragment.MessageAdapter.MessageViewHolder holder, Conversation any) {
        this.adapter = adapter;
        this.holder = holder;
        this.any = any;
    }

    @Override
    public void onClick(View v) {
        // The translation row and progress bar are shown before the request is submitted, so the
        // user sees progress while waiting. The failure callback hides both again.
        holder.rowTranslationParent.setVisibility(View.VISIBLE);
        holder.translationProgressBar.setVisibility(View.VISIBLE);
        // TranslateSuccessCallback is built here, right after submit, so the bindId it records is
        // the holder's messageUuid at the time of the tap.
        adapter.fragment.getAsyncQueue().submit(new TranslateCallable(this))
                .addResultListener(new TranslateSuccessCallback(this))
                .addFailureListener(new TranslateFailureCallback(this));
    }
}
