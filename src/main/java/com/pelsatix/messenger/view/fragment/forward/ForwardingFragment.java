/*
 * Shows the chosen forwarding destinations and, after confirmation, sends one forwarded message to
 * each of them in the background. newInstance packs the message and the destination list into the
 * fragment arguments. onViewCreated reads the list into a static field, and onResume hands it to
 * the row adapter. The button opens a confirm dialog whose negative action switches to the talk
 * list and posts forwardMessages. forwardMessages walks the list on the async manager, sending
 * room destinations through isValidMucDestination and forwardToRoom and every other destination
 * through forwardToPersonal. A toast then reports full or partial success.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.talklist.TalkListFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ForwardingFragment extends BaseFragment2 {

    private static final TaggedLogger LOG = TaggedLogger.forClass(ForwardingFragment.class);

    /**
     * Bundle key for the destination list; onViewCreated reads it.
     */
    private static final String ARG_FORWARDING_DESTINATION_LIST = "forwardingDestinationList";

    /**
     * Bundle key for the message to forward. It is protected, so the package and subclasses can
     * use the same key. forwardMessages reads it.
     */
    protected static final String ARG_FORWARDING_MESSAGE = "forwardingMessage";

    /**
     * Static, so every instance shares it. Each onViewCreated replaces it with that fragment's
     * argument list, and onResume and forwardMessages read whatever was stored last.
     */
    private static ArrayList<DisplayForwardingDestination> destinationList;

    /**
     * Set from the arguments when forwarding starts; the background task reads this field.
     */
    private ForwardingMessage forwardingMessage;

    /**
     * Builds one row per destination: the name, an avatar, an organization line for one-to-one
     * users, and a profile dialog on long press.
     */
    protected final class ForwardingDestinationAdapter extends ItemListAdapter<DisplayForwardingDestination> {

        private ForwardingDestinationAdapter() {}

        @Override
        protected View createItemView(int position, DisplayForwardingDestination destination, View view, ViewGroup parent) {
            // Inflates only when no recycled row is offered. A recycled row keeps its old content
            // until each field below is overwritten.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_search_user, parent, false);
            }

            UserRowHolder holder = UserRowHolder.of(view);

            holder.name.setText(destination.getName());
            // Marks which destination the row's image currently belongs to.
            holder.image.setTag(R.id.rowSearchUserOrganization, destination.getJid());

            // For one-to-one users, the locally cached user is used if present. Otherwise the user
            // is fetched on the io scheduler and the avatar is applied on the main thread.
            if (TalkType.SUC == TalkType.toTalkType(destination.getType())) {
                Message2 message = getSmartDeviceService().findLocalUser(destination.getJid());

                if (message != null) {
                    loadProfileImage(message.getSenderName(), holder.image, ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(message.isStarred()));
                } else {
                    Single.fromCallable(new Callable<Message2>() {
                        @Override
                        public Message2 call() throws Exception {
                            return getSmartDeviceService().fetchUser(destination.getJid());
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Message2>() {

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            // no-op
                        }

                        @Override
                        public void onSuccess(Message2 bot) {
                            // A null result, or a row now showing another destination, leaves the row's image as it was.
                            if (bot != null && destination.getJid().equals(holder.image.getTag(R.id.rowSearchUserOrganization))) {
                                loadProfileImage(bot.getSenderName(), holder.image, ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(bot.isStarred()));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.error("fetchUser", e);
                        }
                    });
                }

            } else {
                // Rooms load their image by JID, with the room drawable as the fallback.
                loadProfileImage(destination.getJid(), holder.image, ProfileImage.Size.MEDIUM.getValue(), R.drawable.ic_row_room);
            }

            if (destination.getType() == TalkType.SUC.getValue()) {
                holder.organization.setVisibility(View.VISIBLE);
                if (!destination.isOrganizationPublic()) {
                    holder.organization.setText(R.string.organization_not_public);
                } else {
                    holder.organization.setText(destination.getOrganizationName());
                }

            } else {
                // Hidden through a fresh lookup. If a recycled row later shows a user again, the
                // branch above makes the line visible again.
                view.findViewById(R.id.rowSearchUserOrganization).setVisibility(View.GONE);
            }

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Without a server connection the long press is consumed and nothing opens.
                    if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                        return true;
                    }

                    String name = destination.getName();
                    String jid = destination.getJid();
                    View alertView = ForwardingFragment.this.createProfileDialog(jid, name);
                    // Stored in the inherited alertDialog field, replacing any dialog kept there.
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setView(alertView)
                            .show();

                    final Window window = alertDialog.getWindow();
                    // Widens the dialog to full width. The window is read after show().
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    return true;
                }
            });

            return view;
        }
    }


    /**
     * One adapter per fragment; its items are set again on every resume.
     */
    private ForwardingDestinationAdapter adapter = new ForwardingDestinationAdapter();
    private TextView actionBarTitle;
    private Button forwardingButton;
    private TalkDateFormatter progressDialog;

    /**
     * Bound to the looper of the thread that creates the fragment. showConfirmDialog posts
     * forwardMessages through it.
     */
    private final Handler handler2 = new Handler();

    @Override
    protected boolean shouldHideToolbarTitle() {
        // Returning true asks the base class to hide its toolbar title; setUpActionBar supplies a
        // custom title view.
        return true;
    }


    private void showForceCreatePassword() {
        // Refills the rows from the shared list. Because this runs on every resume, the rows
        // follow the list last set by onViewCreated.
        adapter.setItems(destinationList);
    }

    private void forwardMessages() {
        // Read here rather than in onViewCreated; the background task reads this field.
        forwardingMessage = (ForwardingMessage) getArguments().getSerializable(ARG_FORWARDING_MESSAGE);
        // Captures the list reference now, so a later onViewCreated that replaces the static field
        // does not change what this task walks.
        final List<DisplayForwardingDestination> destinations = destinationList;

        getAsyncManager().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stays true unless a room is rejected. A rejected room is skipped and the others
                // are still sent. Example: rooms A and B plus one user, with B rejected. A and the
                // user get the message, and result ends false.
                boolean result = true;
                for (DisplayForwardingDestination destination : destinations) {
                    if (destination.getType() == TalkType.MUC.getValue()) {
                        if (isValidMucDestination(destination.getJid())) {
                            forwardToRoom(destination.getJid(), forwardingMessage);
                        } else {
                            result = false;
                        }
                	    /* for 1/1 */
                    } else {
                        // Any type other than a room is sent as one-to-one and never counts as a
                        // failure.
                        forwardToPersonal(destination.getJid(), forwardingMessage);
                    }
                }
                return result;
            }
        }).addResultListener(new ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                // true shows the success toast; false shows the partial-failure toast.
                if (result) {
                    ToastUtils.show(getActivity(), R.string.toast_info_message_forwarding_success);
                } else {
                    ToastUtils.show(getActivity(), R.string.toast_info_message_forwarding_failure_partially);
                }
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                // An authorization failure gets its own error toast; every other error goes to the
                // shared fragment handler.
                if (t instanceof XMPPNotAuthorizedException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                } else {
                    super.handleError(t);
                }
            }
        });
    }

    private void showConfirmDialog() {
        // Kept in the inherited loadingView field, so the callbacks below cast it back to
        // ConfirmDialog.
        loadingView = new ConfirmDialog(this, R.string.dialog_message_confirm_forwarding_messages);
        ((ConfirmDialog) loadingView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                ((ConfirmDialog) loadingView).dismiss2();
                // Drops focus from whatever view holds it before switching screens.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                showNextFragment();
                // Posted behind the talk list's transaction, so forwardMessages queues the relay
                // after this screen's onPause, which cancels the tasks still queued before it.
                handler2.post(new Runnable() {
                    public void run() {
                        forwardMessages();
                    }
                });
                return null;
            }
        });

        ((ConfirmDialog) loadingView).show2();
    }

    private void setUpActionBar() {

        // Inflated with no parent; setCustomView attaches it to the action bar.
        View customMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_action_bar_muc, null /* root */);
        getSupportActionBarCompat().setCustomView(customMenuView);

        actionBarTitle = (TextView) customMenuView.findViewById(R.id.actionBarTitle);
        actionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title acts as back and pops this fragment off the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        View talkIconAreaView = customMenuView.findViewById(R.id.talkIconArea);
        // The talk icon area of this shared layout is not used here.
        talkIconAreaView.setVisibility(View.GONE);

        actionBarTitle.setText(R.string.title_forwarding_destination_check);

    }

    private void showNextFragment() {
        // Casts the host to MainActivity, so this only works when the fragment sits in that
        // activity.
        TalkListFragment nextFragment = TalkListFragment.newInstance();
        ((MainActivity) getActivity()).showFragment(nextFragment, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forwarding_message, container, false);

        forwardingButton = (Button) view.findViewById(R.id.messageForwardingButton);
        // Tapping the button sends nothing; forwarding starts only from the confirm dialog.
        forwardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard for any menu item, before the home check.
        KeyboardUtils.hideKeyboard(getActivity());

        // Home pops the back stack and consumes the event; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        progressDialog = new TalkDateFormatter(this.getActivity());
        progressDialog.updateBoundaries();

        showForceCreatePassword();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unchecked cast of the Serializable argument that newInstance stored.
        destinationList = (ArrayList<DisplayForwardingDestination>) getArguments().getSerializable(ARG_FORWARDING_DESTINATION_LIST);
        // The destination count fills the button's format string; for example, three destinations
        // put 3 in the text.
        forwardingButton.setText(getString(R.string.button_confirm_forwarding_message, destinationList.size()));
        setListAdapter(adapter);

        setUpActionBar();
    }

    /**
     * Decides whether a room may receive a forward. The background task calls it once per room.
     */
    boolean isValidMucDestination(String roomJid) {
        boolean result = true;

        // With large groups enabled, every room is accepted without any lookup.
        if (getNetworkService().isLargeGroupEnabled()) {
            result = true;
        } else {
            Transfer transfer = getSettingsService().getRoom(roomJid);
            // Finds the room record by JID, and its oid keys the list whose size is checked. For
            // example, size 3 passes and size 2 fails.
            List<?> mucs = getSettingsService().findMessagesByRoomId(transfer.getOid());

            // A room with exactly two members is not a valid destination
            if (mucs.size() == 2) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }


    public static ForwardingFragment newInstance(ForwardingMessage forwardingMessage,
                                                 ArrayList<DisplayForwardingDestination> destinationList) {
        // Both values are stored as Serializable arguments. onViewCreated reads the list and
        // forwardMessages reads the message.
        Bundle args = new Bundle();
        args.putSerializable(ARG_FORWARDING_MESSAGE, forwardingMessage);
        args.putSerializable(ARG_FORWARDING_DESTINATION_LIST, destinationList);
        ForwardingFragment fragment = new ForwardingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /*
     * 転送先が個人
     */
    private void forwardToPersonal(String jid, ForwardingMessage forwardingMessage) {
        // With no file id, the body is sent as a text message. Otherwise the stored file is resent
        // by its id.
        if (forwardingMessage.getFileId() == null) {
            getGroupService().sendMessage(jid, forwardingMessage.getBody(), false, null, null);
        } else {
            getGroupService().resendFileMessage(jid, forwardingMessage.getFileId());
        }
    }

    /*
     * 転送先がルーム
     */
    private void forwardToRoom(String jid, ForwardingMessage forwardingMessage) {
        // Same split as forwardToPersonal, using the room calls. Text goes through
        // sendMessageWithMentions with the extra arguments null, and files go through sendFile by
        // id.
        if (forwardingMessage.getFileId() == null) {
            getSettingsService().sendMessageWithMentions(jid, forwardingMessage.getBody(), null, null, null);
        } else {
            getSettingsService().sendFile(jid, forwardingMessage.getFileId());
        }
    }

}
