package com.pelsatix.messenger.view.chat;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.Profile2;
import com.pelsatix.messenger.dao.UrlRecord;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.SucMentionAutoCompleteTextView;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.adapter.SpinnerTextAdapter;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.custom.DatePickerFragment;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.fragment.profile.EditProfileFragment;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener, UserService.UserListener,
        KeyboardEventLinearLayout.OnKeyboardVisibilityListener, PresenceService.PresenceListener, MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    static final TaggedLogger LOG = TaggedLogger.forClass(TalkFragment.class);
    private final int defaultTab;
    private final int locationRequestCode;
    /**
     * This builder is shared by every instance, and both mention methods clear it and return it. A
     * result must be used or copied before either method runs again.
     */
    private static SpannableStringBuilder mentionBuilder = new SpannableStringBuilder();
    final Handler mainHandler;
    private SucMentionAutoCompleteTextView messageInput;
    private HashSet<UserItem> expandedMessages;
    private Message2 currentUser;
    private Timer locationTimer;
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders = new HashMap<>();

    private boolean isAddingMention = false;
    String draftMessage;
    private int halfScreenWidth;



    private void buildButtons(LinearLayout linearLayout, CustomSpinner customSpinner, String mimeTypeString, String roomId, String messageId) {
        // The layout is cleared before the empty check, so a reused layout never keeps old
        // buttons, even when the message now has none.
        linearLayout.removeAllViews();
        final List<ContactCard> contactCards = getStorageService().findButtons(roomId, messageId);

        if (CollectionChecks.isEmpty(contactCards)) {
            return;
        }
        switch (MimeTypeUtils.MimeType.getByValue(mimeTypeString)) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_DROP_DOWN_BUTTON:
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case TEXT_BUTTON_VERTICAL:
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            default:
                return;
        }
        // Only the three types accepted above reach this switch. The first switch has already
        // returned for any other type, so this default is empty.
        switch (MimeTypeUtils.MimeType.getByValue(mimeTypeString)) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_BUTTON_VERTICAL:
                addButtonViews(linearLayout, contactCards, mimeTypeString, roomId);
                break;
            case TEXT_DROP_DOWN_BUTTON:
                addDropDownButton(linearLayout, contactCards, roomId, customSpinner);
                break;
            default:
        }
    }

    private void addButtonViews(LinearLayout linearLayout, List<ContactCard> contactCards, String mimeTypeString, String roomId) {
        // Inflating with the layout as root appends one child per card. Because the layout starts
        // empty, child number index is the one just inflated.
        int index = 0;

        for (ContactCard contactCard : contactCards) {
            final int layoutResourceId;
            switch (MimeTypeUtils.MimeType.getByValue(mimeTypeString)) {
                case TEXT_BUTTON_HORIZONTAL:
                    layoutResourceId = R.layout.parts_message_button_horizontal;
                    break;
                case TEXT_BUTTON_VERTICAL:
                    layoutResourceId = R.layout.parts_message_button_vertical;
                    break;
                default:
                    // From buildButtons only the horizontal and vertical types arrive here. Any
                    // other type throws.
                    throw new IllegalArgumentException("Invalid Mime-Type : " + mimeTypeString);

            }
            getLayoutInflater().inflate(layoutResourceId, linearLayout);
            final TextView buttonTextView = (TextView) linearLayout.getChildAt(index).findViewById(R.id.button);
            final View backgroundView = linearLayout.getChildAt(index).findViewById(R.id.buttonBackground);
            final View progressBar = linearLayout.getChildAt(index).findViewById(R.id.buttonProgressBar);
            switch (MessageAction.Style.getByValue(contactCard.getJobTitle())) {
                case SUCCESS:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_green));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.teal_500));
                    break;
                case INFO:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_blue));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.light_blue_500));
                    break;
                case DANGER:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_red));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.red_500));
                    break;
                // Any style other than success, info or danger gets the gray look.
                default:
                    backgroundView.setBackground(getContext().getDrawable(R.drawable.shape_message_button_gray));
                    buttonTextView.setTextColor(getMainActivity().getColor(R.color.gray_500));
            }
            buttonTextView.setText(contactCard.getDisplayName());
            buttonTextView.setOnClickListener(new ActionClickHandler(this, contactCard, buttonTextView, progressBar, linearLayout, roomId));
            index++;
        }
    }

    private void showInputDialog(ContactCard menu) {
        final DateTimePickerSheet menuBottomSheetDialog = DateTimePickerSheet.newInstance(menu);
        menuBottomSheetDialog.setListener(new RequestSender(this, menu, menuBottomSheetDialog));
        menuBottomSheetDialog.show(getMainActivity().r(), menuBottomSheetDialog.getTag());
    }

    private void showDatePicker(View buttonTextView, ContactCard contactCard) {
        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only year, month and day are set, so the time of day stays the current one. The
                // date and the timezone strings are both taken from this same instant. DatePicker
                // and Calendar both count months from zero, so month passes through unchanged.
                final Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);
                final Params params = new Params();
                params.setDate(StringUtils.formatDate(calendar.getTime()));
                params.setTimezone(StringUtils.formatTimezone(calendar.getTime()));
                sendDateTimeAsync(buttonTextView, contactCard, params);
            }
        };
        final DatePickerFragment fragment = new DatePickerFragment(listener, contactCard.getInitialDate(), contactCard.getMinDate(), contactCard.getCompany(), contactCard.getMaxDate());
        fragment.show(getActivity().r(), fragment.getTag());
    }

    private void sendPostbackAsync(final View buttonTextView, final Spinner spinner, final ContactCard contactCard, final String store, final String roomId) {
        final io.reactivex.a sendPostbackCompletable = io.reactivex.a.g(new io.reactivex.s0.a() {
            @Override
            public void run() {
                // The clickable change goes through mainHandler, not straight to the view, so it
                // runs on the handler's thread whatever thread runs this body. The button is
                // disabled before the postback is submitted, so repeat taps are ignored until one
                // of the handlers below enables it again.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        buttonTextView.setClickable(false);
                    }
                });
                sendPostback(contactCard.getDepartment(), contactCard.getCity(), store, roomId);
            }
        });

        DisposableManager.add(sendPostbackCompletable
                .b(io.reactivex.w0.b_2.b())
                .a(io.reactivex.q0.d.a.a())
                .c(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner is null for plain buttons. For the drop-down,
                                // selection goes back to entry 0 on both success and failure.
                                if (spinner != null) {
                                    spinner.setSelection(0);
                                }
                                buttonTextView.setClickable(true);
                            }
                        });
                    }

                    @Override
                    public void onError(final Throwable e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (spinner != null) {
                                    spinner.setSelection(0);
                                }
                                buttonTextView.setClickable(true);
                            }
                        });
                        // The toast adds the throwable's message on a new line after the fixed
                        // error text.
                        ToastUtils.showErrorMessage(getMainActivity(), getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
                        LOG.error("POSTBACK failure", e);
                    }
                }));
    }

    /* Send postback to server */
    private void sendDateTimeAsync(final View buttonTextView, final ContactCard contactCard, final Params params) {
        DisposableManager.add(io.reactivex.a.g(new io.reactivex.s0.a() {
            @Override
            public void run() {
                buttonTextView.setClickable(false);
                sendPostbackWithParams(contactCard, params);
            }
        })
                .b(io.reactivex.w0.b_2.b())
                .a(io.reactivex.q0.d.a.a())
                .c(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        buttonTextView.setClickable(true);
                        ToastUtils.showInfo(getContext(), R.string.toast_info_message_send_datetime_success);
                    }

                    @Override
                    public void onError(Throwable t) {
                        buttonTextView.setClickable(true);
                        ToastUtils.showError(getContext(), R.string.toast_error_send_data);
                    }
                }));
    }

    private void addDropDownButton(LinearLayout linearLayout, List<ContactCard> contactCards, String roomId, final CustomSpinner customSpinner) {
        customSpinner.setAdapter(new SpinnerTextAdapter(getMainActivity(), R.layout.row_spinner, contactCards,
                getString(R.string.message_drop_down_button_place_holder)));
        // The listener fires even when the same entry is picked again, so one option can be sent
        // repeatedly.
        customSpinner.setFocusable(false);
        customSpinner.setOnItemSelectedEvenIfUnchangedListener(new TalkMenuItemSelectListener(this, linearLayout, roomId));
        linearLayout.addView(customSpinner);
    }

    private void setupRecyclerView(RecyclerView recyclerView, String messageId) {
        final List<UrlRecord> urlRecords = getStorageService().findUrlRecords(messageId);
        recyclerView.setAdapter(new CarouselAdapter(urlRecords));
        recyclerView.a(new RecyclerView.s() {
            // Both positions start at -1, so the first scroll with any visible items passes the
            // check below.
            int firstVisibleItemPosition = -1;
            int lastVisibleItemPosition = -1;

            @Override
            public synchronized void a(RecyclerView recyclerView, int dx, int dy) {
                super.a(recyclerView, dx, dy);
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int totalVisibleItemCount = recyclerView.getChildCount();
                final int currentFirstVisibleItem = layoutManager.N();
                final int currentLastVisibleItem = layoutManager.P();

                // Re-layout the first and last child once the visible range has moved
                if (firstVisibleItemPosition != currentFirstVisibleItem && lastVisibleItemPosition != currentLastVisibleItem) {
                    firstVisibleItemPosition = currentFirstVisibleItem;
                    lastVisibleItemPosition = currentLastVisibleItem;
                    layoutManager.d(0).requestLayout();
                    layoutManager.d(totalVisibleItemCount - 1).requestLayout();
                }
            }
        });
    }

    /* Send postback to server */
    private void sendPostback(String store, String character, String storeName, String roomId) {
        final Postback postback = new Postback();
        postback.setUrl(store);
        postback.setToken(character);
        postback.setData(storeName);
        postback.setMessageId(roomId);
        postback.setUserJid(getLoginId());
        final Message2 loginUser = getSessionManager().findUser(getLoginId());
        postback.setUserName(loginUser.getSubject());
        postback.setUserKana(loginUser.getPreview());
        postback.setReplyToJid(getLoginId());
        getMessageService().submitPostback(postback);
    }

    /* Send datetime picker value as postback to server */
    private void sendPostbackWithParams(ContactCard contactCard, Params params) {
        final Postback postback = new Postback();
        postback.setUrl(contactCard.getDepartment());
        postback.setToken(contactCard.getCity());
        postback.setData(contactCard.getRegion());
        postback.setMessageId(contactCard.getFirstName());
        postback.setUserJid(getLoginId());
        final Message2 loginUser = getSessionManager().findUser(getLoginId());
        postback.setUserName(loginUser.getSubject());
        postback.setUserKana(loginUser.getPreview());
        postback.setReplyToJid(getLoginId());
        postback.setParams(params);
        getMessageService().submitPostback(postback);
    }

    private ContactCard createButtonFromDao(Profile2 profile) {
        final ContactCard buttonItem = new ContactCard();
        buttonItem.setLastName(profile.getMiddleName());
        buttonItem.setCompany(profile.getNickname());
        buttonItem.setDepartment(profile.getEmail());
        buttonItem.setCity(profile.getFax());
        buttonItem.setRegion(profile.getAddress());
        buttonItem.setFirstName(profile.getLastName());
        buttonItem.setCountry(profile.getCity());
        buttonItem.setPostalCode(profile.getRegion());
        buttonItem.setWebsite(profile.getPostalCode());
        return buttonItem;
    }

    /**
     * This writes the new state to storage first, then reloads the whole message list, so the view
     * shows the stored result.
     */
    public void updateMessage(Conversation conversation) {
        getStorageService().updateMessageState(conversation.getSender(), conversation.getSummary(), conversation.getRecordId());
        loadMessages();
    }

    private void openProfile(String userId, TalkType talkType) {
        EditProfileFragment profileFragment = EditProfileFragment.newInstance(userId, talkType);
        ((MainActivity) getActivity()).showFragment(profileFragment, 1);
    }

    /**
     * On success the profile id becomes the user's room id. On failure only a debug line is logged
     * and the room id stays as it was.
     */
    private void loadProfile(final UserItem user) {
        getAsyncQueue().submit(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                return getProfileService().fetchProfile(user.getUserId());
            }
        }).addResultListener(new ResultListener<Profile>() {
            @Override
            public void onResult(Profile profile) {
                user.setRoomId(profile.getId());
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable t) {
                LOG.debug("Failed to get profile.");
            }
        });
    }

    /**
     * This is the caret position in the input, not a character count. Android gives -1 when there
     * is no selection.
     */
    @Override
    public int count() {
        return messageInput.getSelectionStart();
    }

    private void addMention(UserItem item, int position) {
        isAddingMention = true;
        // The span covers one leading character plus the name. For example, position 4 and the
        // name "Ann" give end 8, so the span is 4..8.
        final int end = position + item.getName().length() + 1;
        MentionSpan span[] = messageInput.getText().getSpans(position, end, MentionSpan.class);
        // If a mention span already covers this range, nothing is added and the selection does not
        // move.
        if (span.length > 0) {
            return;
        }
        int mentionEnd = end;
        // When the input is empty, the span end is forced to 0.
        if (messageInput.getText().length() == 0) {
            mentionEnd = 0;
        }
        messageInput.getText().setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), position, mentionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The caret goes one place past the span end.
        messageInput.setSelection(mentionEnd + 1);
        messageInput.requestFocus();
        isAddingMention = false;
    }

    private Spannable applySelfMention(Spannable spannable) {
        // Empty input returns null, not an empty spannable.
        if (StringUtils.isEmpty(spannable)) {
            return null;
        }
        mentionBuilder.clear();
        mentionBuilder.append(spannable);
        Matcher mentionMatcher = StringUtils.MENTION_NAME_PATTERN.matcher(spannable);
        Matcher selfMentionMatcher = StringUtils.SELF_MENTION_TRIGGER_PATTERN.matcher(spannable);

        // Only the first self-mention trigger is examined.
        if (selfMentionMatcher.find()) {
            // The name search starts at the trigger's last character, so that character can begin
            // the mention match.
            if (mentionMatcher.find(selfMentionMatcher.end() - 1)) {
                int start = mentionMatcher.start();
                // The name leaves out the first character of the match.
                String name = spannable.subSequence(start + 1, mentionMatcher.end()).toString();
                // This is a prefix match, so a longer name that starts with the talk user's
                // subject also counts as a self-mention.
                if (name.startsWith(loadTalkUser().getSubject())) {
                    /* Add self to mention collection */
                    UserItem self = new UserItem(currentUser);
                    if (expandedMessages == null) {
                        expandedMessages = new HashSet<UserItem>();
                    }
                    expandedMessages.add(self);

                    /* Apply span */
                    mentionBuilder.setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), start, currentUser.getSubject().length() + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return mentionBuilder;
    }

    public Spannable applyMentionSpans(Context context, Spannable spannable, List<Person> mentionsList) {
        // Empty input returns null. Otherwise the result is the shared builder.
        if (StringUtils.isEmpty(spannable)) {
            return null;
        }
        mentionBuilder.clear();
        mentionBuilder.append(spannable);
        Matcher mentionMatcher = StringUtils.MENTION_NAME_PATTERN.matcher(spannable);
        Matcher matcher = StringUtils.MENTION_TRIGGER_PATTERN.matcher(spannable);

        // Unlike the self-mention case, every trigger in the text is processed.
        while (matcher.find()) {
            if (mentionMatcher.find(matcher.end() - 1)) {
                int start = mentionMatcher.start();
                String name = spannable.subSequence(start + 1, mentionMatcher.end()).toString();
                // The first person whose address is a prefix of the name wins, so the order of
                // mentionsList decides between overlapping addresses.
                for (final Person target : mentionsList) {
                    if (name.startsWith(target.getAddress())) {
                        // The clickable span and the label style span cover the same range: the
                        // leading character plus the address.
                        mentionBuilder.setSpan(new PostbackClickableSpan(TalkFragment.this, target), start, target.getAddress().length() + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mentionBuilder.setSpan(new MentionSpan(context, R.style.MentionLabelStyle), start, target.getAddress().length() + start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
            }
        }
        return mentionBuilder;
    }
}
