/*
 * Offers cache-clearing actions, and each one asks for confirmation in a dialog before anything is
 * deleted. A tap builds a ConfirmDialog, stores it in the shared confirmDialog field, attaches the
 * clear operation as its negative listener and shows it. That listener dismisses the dialog, calls
 * the matching service to clear file caches, stamps or URL previews, and shows a success toast.
 * The file and stamp rows open their dialog 300 ms after the tap through the inherited handler,
 * while the URL preview row opens at once. The stamp row is made visible and wired only when the
 * network service reports stamps as enabled.
 */
package com.pelsatix.messenger.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.BaseDialog;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ToastUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CacheFragment extends BaseFragment {

    /**
     * Shared by all three rows: every tap replaces it with a new dialog, and each listener
     * dismisses whatever the field holds when it runs, which is the latest dialog created.
     */
    public BaseDialog confirmDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cache, container, false);

        view.findViewById(R.id.cacheDelete).setOnClickListener(new ClickGuardAltListener() {
            @Override
            public void onGuardedClick(View v) {
                // Building the dialog is put off by 300 ms through the handler inherited from
                // BaseFragment, and the stamp row below follows the same pattern.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirmDialog = new ConfirmDialog(
                                getSelf(),
                                R.string.dialog_message_confirm_delete_cache
                        );
                        ((ConfirmDialog)confirmDialog).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                            @Override
                            public Unit invoke(MaterialDialog dialog) {
                                // Dismissal comes before the clear call, so the dialog is gone
                                // before the cache service and the toast run.
                                confirmDialog.dismiss2();

                                getGroupService().clearFileCaches();
                                ToastUtils.show(getActivity(), R.string.toast_cache_message_success);

                                return null;
                            }
                        });
                        ((ConfirmDialog)confirmDialog).show2();
                    }
                }, 300L);
            }
        });

        // When stamps are disabled this view keeps the visibility set in the layout and gets no
        // click listener.
        View stampView = view.findViewById(R.id.stampCacheDelete);
        if (getNetworkService().isStampEnabled()){
            stampView.setVisibility(View.VISIBLE);
            stampView.setOnClickListener(new ClickGuardAltListener() {
                @Override
                public void onGuardedClick(View v) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmDialog = new ConfirmDialog(
                                    getSelf(),
                                    R.string.dialog_message_confirm_delete_cache
                            );
                            ((ConfirmDialog)confirmDialog).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                                @Override
                                public Unit invoke(MaterialDialog dialog) {
                                    confirmDialog.dismiss2();

                                    getNotificationService().clearStamps();
                                    ToastUtils.show(getActivity(), R.string.toast_cache_message_success);

                                    return null;
                                }
                            });
                            ((ConfirmDialog)confirmDialog).show2();
                        }
                    }, 300L);
                }
            });
        }

        // Unlike the two rows above, this dialog is built and shown at once, without the posted
        // delay.
        view.findViewById(R.id.urlMetadataServiceCacheDelete).setOnClickListener(new ClickGuardAltListener() {
            @Override
            public void onGuardedClick(View v) {
                confirmDialog = new ConfirmDialog(
                        getSelf(),
                        R.string.dialog_message_confirm_delete_url_metadata_cache
                );
                ((ConfirmDialog)confirmDialog).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        confirmDialog.dismiss2();

                        getRegistrationService().clearUrlPreviews();
                        ToastUtils.show(getActivity(), R.string.toast_cache_message_success);

                        return null;
                    }
                });
                ((ConfirmDialog)confirmDialog).show2();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button pops the back stack only when ClickGuard allows the click; otherwise,
        // and for every other item, handling falls through to the superclass.
        if (ClickGuard.allowClick()) {
            if (item.getItemId() == android.R.id.home) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inside the anonymous Runnable and listener classes, this refers to the inner object, so this
     * helper supplies the fragment itself to ConfirmDialog.
     */
    private CacheFragment getSelf() {
        return this;
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_cache;
    }
}
