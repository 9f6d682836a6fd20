package com.pelsatix.messenger.view.fragment.muc;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.MentionAutoCompleteTextView;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.makeramen.roundedimageview.RoundedImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import org.springframework.util.CollectionUtils;

public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener, MucMessageService.SummaryListener, MucMessageService.RoomListener, MucMessageService.MessageListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {

    private static final String TEMP_BITMAP_FILE = "temp.bitmap";

    private static final String SMALL_SIZE = "small";

    private final int contentWidth;


    private HashMap<String, HashMap<UUID, LinearLayout>> openGraphLayouts = new HashMap<>();

    private HashSet<String> loadedIds = new HashSet<>();

    private View contentView;

    private ConstraintLayout contentContainer;

    private boolean dirtyFlag = false;

    private List<Member2> members;
    private Map<String, UserItem> memberMap;
    private List<UserItem> filteredCandidates;

    String roomId;
    private Transfer room;

    private HashSet<UserItem> memberSet;

    private int unreadCount;

    private ConstraintLayout stampLayout;

    private TabLayout stampTabs;

    private TabLayout emoticonTab;

    private StampAdapter stampFragment;

    private com.google.android.material.tabs.d_2 emoticonTabMediator;

    private boolean fullscreenFlag = false;

    private ViewPager2 viewPager;

    private com.pelsatix.messenger.view.MentionAutoCompleteTextView messageInput;

    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {


        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            int layoutId;
            if (viewType == MessageViewItem.Type.SYSTEM_MESSAGE.getValue()) {
                layoutId = R.layout.row_message_system;
                // All view types other than SYSTEM_MESSAGE share row_message.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_system, parent, false);
            } else {
                layoutId = R.layout.row_message;
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message, parent, false);
            }

            // The layout resource id, not the adapter view type, is passed on. The holder switches
            // on it to decide which views to look up.
            return new MessageViewHolder(view, layoutId);
        }


        public class MessageViewHolder extends RecyclerView.ViewHolder {
            public TextView rowMessageText;

            public ConstraintLayout replyArea;
            public TextView rowRefMessageName;
            public TextView rowRefMessageText;
            public RoundedImageView rowRefFileThumbnail;

            public LinearLayout rowTranslationParent;
            public TextView rowTranslationText;
            public TextView rowTranslationButton;
            public ProgressBar translationProgressBar;
            public  LinearLayout rowTranslationIndent;

            public TextView rowMessageTimestamp;
            public TextView rowMessageName;
            public ImageView rowTagIcon;
            public ImageView rowTaggedIcon;
            public ImageView rowResendIcon;
            public ImageView avatarIcon;
            public ImageView avatarIconRight;

            public ProgressBar rowSucMessageMyselfProgressBar;

            public RoundedImageView imageViewContent;
            public ImageView stampViewContent;

            public LinearLayout imageViewParent;
            public LinearLayout messageParent;
            public LinearLayout messageBody;

            public LinearLayout openGraphListParent;

            public ConstraintLayout messageLayout;
            public LinearLayout rowMessageInfo;
            public LinearLayout buttonArea;
            public CustomSpinner spinner;
            public RecyclerView carouselArea;
            public UUID messageUuid;

            public View newMessagesBorderline;

            public MessageViewHolder(View itemView, int viewType) {
                super(itemView);

                switch (viewType) {
                    case R.layout.row_message:

                        newMessagesBorderline = itemView.findViewById(R.id.new_messages_borderline);

                        imageViewParent = itemView.findViewById(R.id.imageViewParent);
                        messageParent = itemView.findViewById(R.id.messageParent);
                        messageBody = itemView.findViewById(R.id.messageBody);
                        rowMessageText = itemView.findViewById(R.id.rowMessageText);

                        replyArea = itemView.findViewById(R.id.replyArea);
                        rowRefMessageName = itemView.findViewById(R.id.rowRefMessageName);
                        rowRefMessageText = itemView.findViewById(R.id.rowRefMessageText);
                        rowRefFileThumbnail = itemView.findViewById(R.id.rowRefFileThumbnail);

                        rowTranslationParent = itemView.findViewById(R.id.rowTranslationParent);
                        rowTranslationButton = itemView.findViewById(R.id.rowTranslationButton);
                        translationProgressBar = itemView.findViewById(R.id.translationProgressBar);
                        rowTranslationIndent = itemView.findViewById(R.id.rowTranslationIndent);
                        rowTranslationText = itemView.findViewById(R.id.rowTranslationText);

                        rowMessageTimestamp = itemView.findViewById(R.id.rowMessageTimestamp);
                        rowMessageName = itemView.findViewById(R.id.rowMessageName);
                        rowTagIcon = itemView.findViewById(R.id.rowTagIcon);
                        rowTaggedIcon = itemView.findViewById(R.id.rowTaggedIcon);
                        rowSucMessageMyselfProgressBar = itemView.findViewById(R.id.rowSucMessageMyselfProgressBar);
                        rowResendIcon = itemView.findViewById(R.id.rowResendIcon);
                        imageViewContent = itemView.findViewById(R.id.imageViewContent);
                        stampViewContent = itemView.findViewById(R.id.stampViewContent);
                        openGraphListParent = itemView.findViewById(R.id.openGraphListParent);
                        avatarIcon = itemView.findViewById(R.id.avatarIcon);
                        avatarIconRight = itemView.findViewById(R.id.avatarIconRight);
                        rowMessageInfo = itemView.findViewById(R.id.rowMessageInfo);
                        buttonArea = itemView.findViewById(R.id.buttonArea);
                        spinner = itemView.findViewById(R.id.spinner);
                        carouselArea = itemView.findViewById(R.id.carouselArea);
                        break;
                    // Views missing from the system layout are set to null. Others, such as
                    // imageViewContent, carouselArea and rowTranslationText, are never assigned
                    // here and also stay null. Binding code must check for null before using any
                    // of them.
                    case R.layout.row_message_system:
                        newMessagesBorderline = null;
                        imageViewParent = null;
                        messageParent = null;
                        messageBody = null;
                        rowMessageText = itemView.findViewById(R.id.rowMessageSystemMessage);

                        replyArea = null;
                        rowRefMessageName = null;
                        rowRefMessageText = null;
                        rowRefFileThumbnail = null;

                        rowTranslationParent = null;
                        rowTranslationButton = null;

                        rowMessageTimestamp = itemView.findViewById(R.id.rowMessageSystemTimestamp);
                        rowTagIcon = null;
                        rowTaggedIcon = null;
                        rowSucMessageMyselfProgressBar = null;
                        rowResendIcon = null;
                        rowMessageName = null;
                        openGraphListParent = null;
                        avatarIcon = null;
                        avatarIconRight = null;
                        buttonArea = null;
                        spinner = null;
                }

            }

        }


    }

    public class MentionAdapter extends ArrayAdapter<UserItem> implements Filterable {

        private List<UserItem> items;
        private MentionFilter filter;

        public MentionAdapter(Context context, int resource, List<UserItem> items) {
            super(context, resource, items);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
            // This replaces the fragment's filteredCandidates with a new empty list, which forces
            // a rebuild on the next filtering. members must be non-null here.
            filteredCandidates = new ArrayList<>(members.size());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so start and end describe the most recent filtering.
            if (filter == null) {
                filter = new MentionFilter();
            }
            return filter;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_mention_user, viewGroup, false);
            }

            UserItem user = getItem(i);

            TextView mentionUserName = view.findViewById(R.id.mentionUserName);
            TextView mentionUserOrganization = view.findViewById(R.id.mentionUserOrganization);
            ImageView mentionUserPhoto = view.findViewById(R.id.mentionImage);
            TextView mentionRoomName = view.findViewById(R.id.mentionRoomName);

            String userId = user.getUserId();

            // A row is a user when userId has text. Otherwise it is treated as a room entry.
            if (StringUtils.hasText(userId)) { // ユーザーの場合

                mentionUserName.setVisibility(View.VISIBLE);
                mentionRoomName.setVisibility(View.GONE);
                mentionUserOrganization.setVisibility(View.VISIBLE);

                loadAvatar(userId, mentionUserPhoto, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(user.isActive()));

                // 名前
                if (StringUtils.isBlank(user.getRoomId())) {
                    mentionUserName.setText(user.getName());
                } else {
                    // When a room id is present, it is shown after the name in angle brackets, for
                    // example "Name <room>".
                    mentionUserName.setText(user.getName() + " <" + user.getRoomId() + ">");
                }

                if (StringUtils.hasText(user.getAvatarUrl())) {
                    mentionUserOrganization.setText(user.getAvatarUrl());
                } else {
                    mentionUserOrganization.setText("非公開");
                }
            } else { // ルームの場合

                mentionUserName.setVisibility(View.GONE);
                mentionRoomName.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the organization line's space, so room rows
                // keep the height of user rows.
                mentionUserOrganization.setVisibility(View.INVISIBLE);

                mentionRoomName.setText(user.getRoomType());
                // This overrides the text set on the previous line, so the room type is always
                // shown with " <all>".
                mentionRoomName.setText(user.getRoomType() + " <all>");

                loadAvatar(user.getRoomName(), mentionUserPhoto, ProfileImage.Size.SMALL.getValue(), R.drawable.ic_row_room);
            }

            return view;
        }

        public HashSet<UserItem> getSelectedCandidates() {
            // This returns the fragment's memberSet itself, so changes made by callers are seen by
            // the fragment.
            return memberSet;
        }

        @Override
        public UserItem getItem(int i) {
            return items.get(i);
        }

        public void setMentionEnabled(boolean flag) {
            // This only writes fullscreenFlag and does nothing else.
            fullscreenFlag = flag;
        }

        public class MentionFilter extends Filter {
            public int start = 0;
            public int end = 0;

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                UserItem user = (UserItem) resultValue;
                // A user is inserted as "@name " and a room as "@" plus its room type. The
                // trailing space ends the mention token.
                return String.format("@%s ", StringUtils.hasText(user.getUserId()) ? user.getName() : user.getRoomType());
            }

            @Override
            protected FilterResults performFiltering(CharSequence sequence) {

                // Reset on every call, so a call that finds no mention leaves the range at 0..0
                // rather than the previous one.
                start = 0;
                end = 0;

                FilterResults results = new FilterResults();

                // An empty result with count 0 is returned here, before items is cleared, so the
                // list shown by the last filtering stays in place.
                if (CollectionUtils.c(members)) {
                    return results;
                }

                // The candidate list is rebuilt on first use or when dirtyFlag is set. The flag is
                // cleared first, so a later set forces one more rebuild. Index 0 is always the
                // room's own entry, looked up by room.getPath(). Joined members follow in members
                // order, and the logged-in user is left out.
                if (CollectionUtils.c(filteredCandidates) || dirtyFlag) {
                    dirtyFlag = false;
                    filteredCandidates.clear(); // サイズ0にするだけ
                    filteredCandidates.add(memberMap.get(room.getPath()));

                    for (Member2 member : members) {
                        // 自分を除く&JOINEDメンバー
                        if ((member.getScore() == MucStatus.JOINED.getValue()) && !getLoginId().equals(member.getName())) {
                            filteredCandidates.add(memberMap.get(member.getName()));
                        }
                    }
                }

                // items is the same list handed to the ArrayAdapter in the constructor, so
                // clearing it empties what getCount and getItem return until new matches are
                // added.
                items.clear();

                if (!StringUtils.isEmpty(sequence)) {

                    if (CollectionUtils.c(filteredCandidates)) {
                        return results;
                    }

                    int pmLength = getCount2();

                    Matcher mentionStartMatcher = StringUtils.mentionStartPattern.matcher(sequence.toString());

                    boolean mentionFlag = false;
                    int mentionStart = 0;

                    // keep the position of the last mention start
                    while (mentionStartMatcher.find()) {
                        mentionStart = mentionStartMatcher.end() - 1;
                        mentionFlag = true;
                    }

                    if (!mentionFlag) {
                        return results;
                    }

                    Matcher matcher = StringUtils.mentionPattern.matcher(sequence.toString());
                    if (matcher.find(mentionStart)) {
                        // Matches starting at or after getCount2() produce no items. start and end
                        // then stay 0.
                        if (matcher.start() < pmLength) {

                            items.clear();
                            start = matcher.start();
                            end = matcher.end();
                            // The first character of the match is skipped and the rest is
                            // lower-cased. Candidate fields are compared as stored with
                            // startsWith, so only a stored prefix in lower case can match.
                            String filterValue = sequence.subSequence(matcher.start() + 1, matcher.end()).toString().toLowerCase();

                            if (StringUtils.isEmpty(filterValue)) { // 何もない場合
                                // 全量入れる
                                items.addAll(filteredCandidates);
                            } else {

                                for (int i = 0; i < filteredCandidates.size(); i++) {

                                    UserItem item = filteredCandidates.get(i);
                                    String roomType = item.getRoomType();
                                    // A room entry matches when its room type starts with the
                                    // typed text, or when the typed text is a prefix of "all". So
                                    // "a", "al" and "all" all keep the room entry.
                                    if (StringUtils.hasText(roomType) && (roomType.startsWith(filterValue) || "all".startsWith(filterValue))) {
                                        items.add(item);
                                    } else {
                                        String organization = item.getOrganization();
                                        String name = item.getName();
                                        String roomId = item.getRoomId();


                                        // Organization, name and roomId are dereferenced without a
                                        // null check, so user entries must have all three set.
                                        if (organization.startsWith(filterValue) || name.startsWith(filterValue) || roomId.startsWith(filterValue)) {
                                            items.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                results.values = items;
                results.count = items.size();
                return results;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                if (results != null && results.count > 0) {

                    notifyDataSetChanged();

                    // More than four rows caps the dropdown at 600 px. Up to four rows lets it
                    // wrap its content.
                    if (getCount() > 4) {
                        messageInput.setDropDownHeight(600);// px
                    } else {
                        messageInput.setDropDownHeight(-2); // ViewGroup.LayoutParams.WRAP_CONTENT
                    }

                } else {
                    // Zero results, including a null result, invalidate the list so the dropdown
                    // shows nothing.
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    public class InviteeAdapter extends RecyclerView.Adapter<InviteeAdapter.RoomInvitationViewHolder> {

        private List<Pair<RecyclerViewItem.Type, Object>> entries;

        public InviteeAdapter(List<Pair<RecyclerViewItem.Type, Object>> entries) {
            this.entries = entries;
        }

        @Override
        public void onBindViewHolder(@NonNull RoomInvitationViewHolder holder, int position) {
            Pair<RecyclerViewItem.Type, Object> entry = entries.get(position);
            // Each entry's payload type must match its tag. USER carries a Member2, and DIVIDER
            // and DESCRIPTION carry a String. A mismatch throws ClassCastException here.
            switch (entry.first) {
                case ROOM:
                    // Show Room Info
                    loadMemberProfile(holder);
                    break;
                case USER:
                    Member2 member = (Member2) entry.second;

                    loadAvatar(member.getName(), holder.gridImage, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(member.isActive()));

                    holder.gridImage.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            // Taps are ignored unless the server connection is up, so no profile
                            // dialog opens offline.
                            if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                return;
                            }
                            View view = showProfileDialog(member.getName(), member.getEmail());
                            progressDialog = new androidx.appcompat.app.d_2.a(getActivity()).b(view).c();
                            // The dialog is widened to the full screen width once it has been
                            // shown.
                            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    });

                    holder.gridText.setText(member.getEmail());
                    break;
                case DIVIDER:
                    String removedUsers = (String) entry.second;
                    holder.divider.setText(removedUsers);
                    break;
                case DESCRIPTION:
                    String description = (String) entry.second;
                    holder.description.setText(description);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // onCreateViewHolder maps this value back with RecyclerViewItem.Type.toType, so the
            // two must stay inverse.
            return entries.get(position).first.getValue();
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public @NonNull RoomInvitationViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            View view = null;
            switch (RecyclerViewItem.Type.toType(viewType)) {
                case ROOM:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_profile, parent, false);
                    break;
                case USER:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_user, parent, false);
                    break;
                case DESCRIPTION:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_description, parent, false);
                    break;
                case DIVIDER:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_room_invitation_divider, parent, false);
                    break;
            }
            // A type not covered above leaves view null, and RecyclerView.ViewHolder rejects a
            // null item view with IllegalArgumentException.
            return new RoomInvitationViewHolder(view);

        }

        /**
         * One holder serves all four layouts. findViewById returns null for ids that a layout
         * lacks, so only the fields of the bound type are usable.
         */
        public class RoomInvitationViewHolder extends RecyclerView.ViewHolder {

            public ImageView gridImage;
            public TextView gridText;
            public TextView divider;
            public TextView description;
            public ImageView avatar;
            public TextView title;
            public TextView comment;

            public RoomInvitationViewHolder(@NonNull View itemView) {
                super(itemView);
                gridImage = itemView.findViewById(R.id.gridImage);
                gridText = itemView.findViewById(R.id.gridText);
                divider = itemView.findViewById(R.id.divider);
                description = itemView.findViewById(R.id.description);
                avatar = itemView.findViewById(R.id.avatar);
                title = itemView.findViewById(R.id.title);
                comment = itemView.findViewById(R.id.comment);
            }
        }
    }
}
