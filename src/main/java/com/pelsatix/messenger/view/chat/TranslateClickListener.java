/*
 * Starts translating one message row when its translate control is tapped. It shows the
 * translation area with its progress bar, then submits TranslateCallable to the fragment's async
 * queue. TranslateSuccessCallback handles the result and TranslateErrorCallback handles failures.
 * Because the success callback is built inside onClick, it records the holder's bind id at the
 * moment of the tap.
 */
package com.pelsatix.messenger.view.chat;

import android.view.View;

import com.pelsatix.messenger.dao.Conversation;

    class TranslateClickListener implements View.OnClickListener {
        final TalkFragment.MessageAdapter adapter;
        final TalkFragment.MessageAdapter.MessageViewHolder holder;
        final Conversation message;

        TranslateClickListener(TalkFragment.MessageAdapter adapter, TalkFragment.MessageAdapter.MessageViewHolder holder, Conversation message) {
            this.adapter = adapter;
            this.holder = holder;
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            // Translate.
            holder.translationParent.setVisibility(View.VISIBLE);
            holder.translationProgressBar.setVisibility(View.VISIBLE);

            // Start the translation on an async thread
            adapter.fragment.getAsyncQueue()
                    .submit(new TranslateCallable(this))
                    .addResultListener(new TranslateSuccessCallback(this))
                    .addFailureListener(new TranslateErrorCallback(this));
        }
    }
