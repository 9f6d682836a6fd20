/*
 * Shows rooms as forwarding destinations that the user can tick and untick. The selection lives in
 * a static list that each instance takes from its arguments, so the list is shared by every
 * instance of this class. toggleDestination edits that list under a cap taken from the network
 * service's member limit. The adapter's notifyDataSetChanged then redraws the rows and writes the
 * selected count onto a confirm button that belongs to the parent fragment. Rows whose jid is
 * already in the list are drawn with a checkmark; a tap toggles a row and a long press opens a
 * profile dialog.
 */
package com.pelsatix.messenger.view.fragment.forward;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForwardingRoomFragment extends BaseFragment2 {

    /**
     * A single adapter per fragment, returned by getSession; its rows are cleared in onPause.
     */
    protected final RoomAdapter adapter = new RoomAdapter();
    /**
     * Static, so the arguments of whichever instance ran onViewCreated last decide the list for
     * all instances.
     */
    private static ArrayList<DisplayForwardingDestination> selectedDestinations;
    private static final String DESTINATIONS_ARG = "forwardingDestinationList";
    private View progressArea;
    private Button confirmButton;
    /**
     * The largest size selectedDestinations may reach, read from the network service in
     * onViewCreated.
     */
    private int maxSelection;

    protected RoomAdapter getSession() {
        return adapter;
    }

    protected View showForceCreatePassword() { return progressArea; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.base_list, container, false);
        progressArea = v.findViewById(R.id.searchProgressBarArea);

        // The button is looked up in the parent fragment's view, so the parent must already have
        // created that view. It is kept so that notifyDataSetChanged can update the count.
        confirmButton = (Button) getParentFragment().getView().findViewById(R.id.messageForwardingConfirmationButton);

        // Pull-to-refresh is turned off because this list has no refresh action.
        v.findViewById(R.id.swipeRefresh).setEnabled(false);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Serializable sendList = getArguments().getSerializable(DESTINATIONS_ARG);
        // A missing argument keeps whatever list the static field already holds.
        if (sendList != null) {
            selectedDestinations = (ArrayList<DisplayForwardingDestination>) sendList;
        }

        maxSelection = getNetworkService().getMemberLimit();

        setListAdapter(adapter);
    }

    public static ForwardingRoomFragment newInstance(ArrayList<DisplayForwardingDestination> selectedForwardingDestinationList) {
        Bundle args = new Bundle();
        args.putSerializable(DESTINATIONS_ARG, selectedForwardingDestinationList);

        ForwardingRoomFragment f = new ForwardingRoomFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Removal matches by jid, not by identity, so a rebuilt row object still removes the entry
     * that was stored. Adding stops at the cap: with maxSelection 5 and 5 already selected, a
     * sixth tap shows the limit toast and leaves the row unticked. In both branches the adapter
     * refresh updates the confirm count.
     */
    protected void toggleDestination(DisplayForwardingDestination selected) {

        List<DisplayForwardingDestination> selectedList = selectedDestinations;

        if (selected.isChecked()) {

            selected.setChecked(false);
            String jid = selected.getJid();

            // find and remove
            DisplayForwardingDestination target = null;
            for (DisplayForwardingDestination s : selectedList) {
                if (jid.equals(s.getJid())) {
                    target = s;
                    break;
                }
            }
            if (target != null) {
                selectedList.remove(target);
            }

        } else {
            // The test is strictly less than, so the list can grow to exactly maxSelection
            // entries.
            if (selectedList.size() < maxSelection) {
                selected.setChecked(true);
                selectedList.add(selected);
            } else {
                ToastUtils.show(getActivity(), getString(R.string.toast_info_forwarding_destination_limit, maxSelection));
            }
        }

        // Update the list
        getSession().notifyDataSetChanged();
    }

    @Override
    protected boolean shouldHideToolbarTitle() {
        return true;
    }

    @Override
    protected boolean shouldShowProfile() {
        return false;
    }

    @Override
    protected boolean shouldShowSearch() {
        return false;
    }

    @Override
    protected int getToolbarBackgroundResId() {
        return 0;
    }

    protected final class RoomAdapter extends ItemListAdapter<DisplayForwardingDestination> {

        private RoomAdapter() {
        }

        /**
         * Appends the destinations to the rows shown, keeping those already there.
         */
        void addItems(List<DisplayForwardingDestination> destinations) {
            List<DisplayForwardingDestination> rows = new ArrayList<>();
            if (getItems() != null) {
                rows.addAll(getItems());
            }
            rows.addAll(destinations);
            setItems(rows);
        }

        @Override
        protected View createItemView(int position, final DisplayForwardingDestination u, View convertView, ViewGroup parent) {

            // Inflates a new row only when the list has no recycled view to hand over.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_search_user, parent, false);
            }

            boolean checked = u.isChecked();

            // The background is set on every bind because a recycled row may still carry the
            // colour of its previous item.
            if (checked) {
                ViewHighlighter.highlight(getActivity(), convertView, R.color.itemcheckdcolor);
            } else {
                ViewHighlighter.highlight(getActivity(), convertView, R.color.background);
            }

            UserRowHolder h = UserRowHolder.of(convertView);
            h.name.setText(u.getName());
            h.image.setImageResource(R.drawable.ic_row_room);

            if (u.isChecked()) {
                h.image.setImageResource(R.drawable.ic_row_checkmark);
            } else {
                // Mark rows that are already in the shared selection
                for (DisplayForwardingDestination d : selectedDestinations) {
                    // A jid match also sets the row's own checked flag, so later binds and taps
                    // treat the row as selected. The loop does not break, so a repeated jid just
                    // repeats the same marking.
                    if (d.getJid().equals(u.getJid())) {
                        h.image.setImageResource(R.drawable.ic_row_checkmark);
                        ViewHighlighter.highlight(getActivity(), convertView, R.color.itemcheckdcolor);
                        u.setChecked(true);
                    }
                }

                // Only rows that are still unchecked after the scan load a profile image, with the
                // room icon as fallback, so a checkmark is never replaced.
                if (!u.isChecked()) {
                    loadProfileImage(u.getJid(), h.image, ProfileImage.Size.MEDIUM.getValue(), R.drawable.ic_row_room);
                }
            }

            h.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Without a server connection the long press is consumed and nothing opens.
                    if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                        return true;
                    }
                    String name = u.getName();
                    String id = u.getJid();
                    View dialog = createProfileDialog(id, name);
                    alertDialog = new AlertDialog.Builder(getActivity()).setView(dialog).show();
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog takes the full
                    // width and fits its content in height.
                    alertDialog.getWindow().setLayout(-1, -2);

                    return true;
                }
            });

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDestination(u);
                }
            });

            // Room rows reuse the user-search row layout, so its organization line is hidden.
            convertView.findViewById(R.id.rowSearchUserOrganization).setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Overridden so that every refresh, including the one from toggleDestination, also writes
         * the selected count onto the confirm button, using 0 when no list has been set.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Returns early when onCreateView has not run yet and no button has been found.
            if (confirmButton == null) {
                return;
            }

            confirmButton.setText(getString(R.string.button_confirm_forwarding_message, selectedDestinations != null ? selectedDestinations.size() : 0));
        }
    }
}
