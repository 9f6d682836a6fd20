package com.pelsatix.messenger.view.fragment.muc;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SendStatus;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.HtmlUtils;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.MimeTypeUtils.MimeType;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.Emoticons;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.base.row.RowItem;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.util.CollectionUtils;

/**
 * Chat-room screen that renders a room's messages and reacts to person, message, read-state,
 * summary, room and keyboard-visibility events from MucMessageService.
 */
public final class MucFragment extends BaseFragment implements MucMessageService.PersonListener,
        MucMessageService.MessageListener, MucMessageService.ReadStateListener, MucMessageService.SummaryListener,
        KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.RoomListener {

    static final TaggedLogger LOG = TaggedLogger.forClass(MucFragment.class);
    private ConstraintLayout stampPanel;
    private TabLayout stampTabLayout;
    private com.google.android.material.tabs.d_2 stampTabMediator;
    private StampAdapter stampAdapter;
    private ViewPager2 stampViewPager;
    private ConstraintLayout optionPanel;
    private TabLayout optionTabLayout;
    private String optionTabKey;
    private com.google.android.material.tabs.d_2 optionTabMediator;
    private RelativeLayout noticeLayout;
    private TextView noticeText;
    private TalkDateFormatter bannerHelper;
    private Transfer room;
    private List<Member2> members;
    Map<String, Member2> memberMap;
    private Map<String, RowItem> rowItemMap;
    private List<RowItem> rowItems;
    private HashSet<RowItem> selectedRowItems;
    private String anchorMessageId;
    private String highlightedMessageId;
    private ThrottleGuard throttleGuard;
    private ViewPreference viewPreference;
    private boolean loading;
    private boolean reloadPending;
    private Animation fadeAnimation;
    private List<String> allowedFileTypes;
    String languageCode;
    private InlineMediaSettings settingFragment;
    private Pattern mentionPattern;
    private boolean tabsInitialized = false;
    private RecyclerView messageList = null;
    private MessageAdapter messageAdapter = new MessageAdapter();
    private List<MentionSpan> mentionSpans = new ArrayList<>();
    private boolean initialLoad = true;
    private boolean fileSendingEnabled = true;
    private boolean imageLoadEnabled = false;
    private Map<String, String> downloadPaths = new HashMap<>();
    private HashMap<String, Boolean> htmlLoaded = new HashMap<>();
    private HashMap<String, Boolean> gifFlags = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> previewViews = new HashMap<>();
    private boolean isMentionSupported = false;
    private boolean atBottom = false;
    /**
     * Despite its name, this listener only closes the emoticon panel. Every message row gets it as
     * its click listener, so tapping any row dismisses the panel.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeEmoticonPanel();
        }
    };
    private final int previewSize;
    final Handler uiHandler;

    /**
     * Binds Conversation entries to recycled row holders. Each bind has to set or reset every view
     * it touches, or state from the row's previous message stays visible.
     */
    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        private List<Conversation> entries;

        /**
         * Three content branches follow: stamp, file (receiver and status both non-empty), and
         * text. Shared status, tag, button and context-menu handling comes after them.
         */
        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {

            holder.itemView.setOnClickListener(reloadClickListener);

            final Conversation entry = entries.get(position);
            // Pinned entries are treated as system messages. They get no cooperator, no avatar, no
            // name, and none of the click listeners, tags or context menus near the end.
            final boolean isSystemMessage = entry.isPinned();
            final CharSequence content = getAppContainer().getTextFormatter().format(getActivity(), entry.getSender());
            final String talkId = entry.getSummary();
            Member2 cooperator = null;
            final CharSequence displayText;

            if (isSystemMessage) {

                displayText = getAppContainer().getStampFormatter().format(getActivity(), entry.getSender());
                cooperator = null;

            } else {

                displayText = content;
                // On a cache miss the member list is reloaded and the lookup retried once. Members
                // missing after the reload leave cooperator null, so the name line below is not
                // updated.
                cooperator = memberMap.get(talkId);
                if (cooperator == null) {
                    loadMembers2();
                    cooperator = memberMap.get(talkId);
                }
            }

            final LinearLayout imageParent = holder.imageViewParent;
            if (imageParent != null) {
                // Hidden up front so only the stamp, thumbnail and emoticon-only branches make the
                // image area visible.
                imageParent.setVisibility(View.GONE);
            }

            if (!isSystemMessage) {
                // The new-messages divider sits above the single row whose title equals
                // highlightedMessageId. With no highlight set, every row hides it.
                if (highlightedMessageId != null && entry.getTitle().equals(highlightedMessageId)) {
                    holder.newMessagesBorderline.setVisibility(View.VISIBLE);
                } else {
                    holder.newMessagesBorderline.setVisibility(View.GONE);
                }
            }

            if (!isSystemMessage) {
                // The user's own messages align to the end with the right-hand avatar. Everyone
                // else's align to the start with the left avatar, which opens a talk instead of
                // the user dialog.
                if (entry.getSummary().equals(getLoginId())) {

                    holder.avatarIcon.setVisibility(View.GONE);
                    holder.avatarIconRight.setVisibility(View.VISIBLE);
                    holder.messageParent.setGravity(Gravity.END | Gravity.BOTTOM);

                    loadAvatar(entry.getSummary(), holder.avatarIconRight, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(cooperator.isActive()));
                    holder.avatarIconRight.setOnClickListener(new ShowUserDialogClick(entry));

                } else {

                    holder.avatarIcon.setVisibility(View.VISIBLE);
                    holder.avatarIconRight.setVisibility(View.GONE);
                    holder.messageParent.setGravity(Gravity.START | Gravity.BOTTOM);

                    loadAvatar(entry.getSummary(), holder.avatarIcon, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(cooperator.isActive()));
                    holder.avatarIcon.setOnClickListener(new OpenTalkClick(entry));
                }
            }

            // Stamps have no bubble, so bubble background and reply quote are skipped for them.
            if (holder.messageBody != null && !MimeType.TEXT_STAMP.getValue().equals(entry.getColor())) {
                holder.messageBody.setVisibility(View.VISIBLE);
                if (talkId.equals(getLoginId())) {
                    holder.messageBody.setBackgroundResource(R.drawable.message_view_myself);
                    holder.replyArea.setBackgroundResource(R.drawable.message_reply_view_myself);
                } else {
                    holder.messageBody.setBackgroundResource(R.drawable.message_view_other);
                    holder.replyArea.setBackgroundResource(R.drawable.message_reply_view_other);
                }

                // A credential found for this title makes the row a reply. Without one, the
                // minimum width is reset to 0 and the quote hidden, since a recycled holder may
                // still carry the 400 px reply width.
                final Credential ref = getSettingsService().findCredential(entry.getTitle());
                if (ref == null) {
                    holder.messageBody.setMinimumWidth(0);
                    holder.replyArea.setVisibility(View.GONE);

                } else {
                    holder.messageBody.setMinimumWidth(400);

                    // Reset to 3 before the text changes. The posted runnable then shrinks it to
                    // the laid-out count: a 2-line quote gets 2 lines. A count of 0 (not laid out
                    // yet) or 3 and more keeps 3.
                    holder.rowRefMessageText.setLines(3);

                    holder.replyArea.setVisibility(View.VISIBLE);
                    holder.rowRefMessageName.setText(ref.getRecordId());
                    // A non-empty salt switches the quote to file form. It shows a thumbnail only
                    // when image loading is on and getAlgorithm() is an allowed type; otherwise
                    // getIv() is shown as text.
                    if (StringUtils.hasText(ref.getSalt())) {
                        if (imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(ref.getAlgorithm())) {

                            loadImageInto(ref.getSalt(), ref.getIv(), holder.rowRefFileThumbnail);
                            holder.rowRefMessageText.setVisibility(View.GONE);
                            holder.rowRefFileThumbnail.setVisibility(View.VISIBLE);
                        } else {
                            holder.rowRefMessageText.setText(ref.getIv());
                            holder.rowRefMessageText.setVisibility(View.VISIBLE);
                            holder.rowRefFileThumbnail.setVisibility(View.GONE);
                        }
                    } else {
                        final String body = ref.getSecret();
                        Spannable result = EmoticonHelper.applyEmoticons(getActivity(), body, "xsmall");
                        if (mentionPattern != null) {
                            result = StringUtils.highlight(result, mentionPattern);
                        }
                        holder.rowRefMessageText.setText(result);
                        holder.rowRefMessageText.setVisibility(View.VISIBLE);
                        holder.rowRefFileThumbnail.setVisibility(View.GONE);
                    }
                    if (holder.rowRefMessageText.getVisibility() == View.VISIBLE) {
                        // Fit the line count once the text has been laid out.
                        holder.rowRefMessageText.post(new Runnable() {
                            @Override
                            public void run() {
                                int line = holder.rowRefMessageText.getLineCount();
                                if (line > 0 && line < 3) {
                                    holder.rowRefMessageText.setLines(line);
                                } else {
                                    holder.rowRefMessageText.setLines(3);
                                }
                            }
                        });
                    }
                    // The guarded click waits 300 ms, hides the keyboard and opens the quoted
                    // message. Without a server connection it does nothing.
                    holder.replyArea.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    KeyboardUtils.hideKeyboard(getActivity());
                                    if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                        return;
                                    }
                                    showReferenceMessage(room.getPath(), ref);
                                }
                            }, 300L);
                        }
                    });
                }
            }

            final LinearLayout openGraphListParent = holder.openGraphListParent;
            if (openGraphListParent != null) {
                // Cleared on every bind because preview rows are added per message. Otherwise a
                // recycled holder would show the previous message's previews.
                openGraphListParent.removeAllViews();
                openGraphListParent.setVisibility(View.GONE);
            }

            final LinearLayout rowTranslationParent = holder.rowTranslationParent;
            if (rowTranslationParent != null && holder.rowTranslationButton != null) {
                // Translation views start hidden. Only the text branch re-shows them, when every
                // translation condition holds.
                rowTranslationParent.setVisibility(View.GONE);
                holder.translationProgressBar.setVisibility(View.GONE);
                holder.rowTranslationIndent.setVisibility(View.GONE);
                holder.rowTranslationButton.setVisibility(View.GONE);

            }

            // A new UUID is created on every bind and stored in the holder. The value handed to
            // registerHolder below therefore differs from any earlier bind of the same holder.
            final UUID messageUuid = UUID.randomUUID();
            holder.messageUuid = messageUuid; // save this uuid to the ViewHolder.

            final String receiver = entry.getReceiver();
            final String body = entry.getStatus();
            final boolean isLink ;
            final boolean isFile;

            final String mimeType = entry.getColor();
            final String payload = entry.getPayload();

            if (MimeType.TEXT_STAMP.getValue().equals(mimeType)) {

                holder.imageViewParent.setVisibility(View.VISIBLE);

                holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                holder.imageViewContent.setVisibility(View.GONE);
                holder.stampViewContent.setVisibility(View.GONE);
                holder.messageBody.setVisibility(View.GONE);

                if (entry.getSummary().equals(getLoginId())) {
                    holder.imageViewParent.setGravity(Gravity.END);
                } else {
                    holder.imageViewParent.setGravity(Gravity.START);
                }

                // A non-empty payload names a stamp image. Locally held bytes are decoded at once;
                // otherwise loadStamp fetches it while the progress bar stays visible.
                if (StringUtils.hasText(payload)) {
                    byte[] stamp = getNotificationService().getStampData(payload);
                    if (stamp != null) {
                        Bitmap bms = BitmapFactory.decodeByteArray(stamp, 0, stamp.length);
                        holder.stampViewContent.setImageBitmap(bms);
                        ViewGroup.LayoutParams params = holder.imageViewParent.getLayoutParams();

                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        holder.stampViewContent.setLayoutParams(params);

                        holder.stampViewContent.setVisibility(View.VISIBLE);
                        holder.rowSucMessageMyselfProgressBar.setVisibility(View.GONE);

                    } else {
                        loadStamp(payload, holder.imageViewParent);
                    }

                } else {
                    // Emoji stamp
                    int id = Emoticons.getResourceId(displayText.toString());
                    // Without a payload the stamp is an emoji, looked up from the formatted text
                    // and drawn as a fixed square of emoticon_stamp_size.
                    holder.stampViewContent.setImageResource(id);

                    ViewGroup.LayoutParams params = holder.imageViewParent.getLayoutParams();
                    params.height = params.width = getActivity().getResources()
                            .getDimensionPixelSize(R.dimen.emoticon_stamp_size);
                    holder.stampViewContent.setLayoutParams(params);

                    holder.stampViewContent.setVisibility(View.VISIBLE);
                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.GONE);
                }

                isLink = false;
                isFile = false;

            } else if (StringUtils.hasText(receiver) && StringUtils.hasText(body)) {

                // Null means nothing extra to show. The chosen text is highlighted for mentions
                // below.
                final CharSequence bodyOrNull;

                // With file sending off, the status text is shown as plain text and no file
                // handling happens.
                if (fileSendingEnabled) {

                    // The allowed-type list is fetched lazily. A null or empty result means it is
                    // fetched again on every bind.
                    if (CollectionUtils.isEmpty(allowedFileTypes)) {
                        allowedFileTypes = getNetworkService().getAllowedFileTypes();
                    }

                    // In the second condition below, && binds tighter than ||: MP4 counts only
                    // when the device can play video, while an allowed type, plain text or PDF
                    // counts on its own.
                    MimeType type = MimeTypeUtils.getMimeTypeByExtension(body);

                    // Thumbnails need both image loading enabled and this entry's MIME type in the
                    // allowed list.
                    if (imageLoadEnabled && allowedFileTypes != null && allowedFileTypes.contains(mimeType)) {

                        // The allowed image files are shown as a thumbnail.
                        holder.imageViewParent.setVisibility(View.VISIBLE);

                        holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                        holder.imageViewContent.setVisibility(View.GONE);
                        holder.stampViewContent.setVisibility(View.GONE);
                        holder.messageBody.setVisibility(View.GONE);

                        if (entry.getSummary().equals(getLoginId())) {
                            holder.imageViewParent.setGravity(Gravity.END);
                        } else {
                            holder.imageViewParent.setGravity(Gravity.START);
                        }

                        // Despite its name, this stays true when the image still has to be fetched
                        // over the network.
                        boolean isLoadedFile = true;
                        // downloadPaths holds URI strings keyed by receiver. The path part is
                        // checked on disk, and a missing file falls back to a network load.
                        String downloadedPath = downloadPaths.get(receiver);
                        if (downloadedPath != null) {
                            downloadedPath = Uri.parse(downloadedPath).getPath();
                            File dlFile = new File(downloadedPath);
                            if (dlFile.exists()) {
                                // The file is downloaded already, set as local file.
                                setImageFromPath(holder.imageViewParent, holder.imageViewContent, downloadPaths.get(receiver));
                                holder.imageViewParent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                holder.imageViewContent.setVisibility(View.VISIBLE);
                                isLoadedFile = false;
                            }
                        }
                        if (isLoadedFile) {
                            loadImageInto(receiver, body, holder.imageViewParent);
                        }

                        bodyOrNull = displayText;
                        isLink = false;
                        isFile = true;

                    } else if (allowedFileTypes != null && allowedFileTypes.contains(mimeType)
                            || MimeType.TEXT_PLAIN.equals(type)
                            || MimeType.PDF.equals(type)
                            || MimeType.VIDEO_MP4.getValue().equals(mimeType) && getDeviceService().canPlayVideo()) {

                        // May be PDF, etc.. other files
                        bodyOrNull = Html.fromHtml("<a href=\"\">" + HtmlUtils.escape(body) + "</>");
                        // The link above has an empty href and an HTML-escaped file name. Opening
                        // the file is done by the click listener set further down, not by the
                        // href.
                        isLink = true;
                        isFile = false;

                    } else {

                        // Show as plain file path. Can not open it.
                        bodyOrNull = body;
                        isLink = false;
                        isFile = false;
                    }

                } else {
                    // File sending is off, so the body stays plain text even for known types.
                    bodyOrNull = body;
                    isLink = false;
                    isFile = false;
                }

                if (mentionPattern != null && bodyOrNull != null) {
                    Spannable txt = StringUtils.highlight(new SpannableStringBuilder().append(bodyOrNull), mentionPattern);
                    holder.rowMessageText.setText(txt);
                } else {
                    holder.rowMessageText.setText(bodyOrNull);
                }

            } else {

                // Text made only of emoticons is shown in the image area instead of the bubble.
                isLink = false;
                isFile = false;

                // set emoticon stamp
                if (StringUtils.isEmoticonOnly(displayText)) {
                    if (entry.getSummary().equals(getLoginId())) {
                        holder.imageViewParent.setGravity(Gravity.END);
                    } else {
                        holder.imageViewParent.setGravity(Gravity.START);
                    }
                    holder.imageViewParent.setVisibility(View.VISIBLE);

                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                    holder.messageBody.setVisibility(View.GONE);
                    holder.imageViewContent.setVisibility(View.GONE);
                    holder.stampViewContent.setVisibility(View.GONE);

                } else if (isSystemMessage) {
                    // System text gets no emoticons, previews, mention links or translation.
                    holder.rowMessageText.setText(displayText);
                } else {
                    Spannable bodyElement = null;
                    // Plain-text messages skip emoticon substitution; every other type converts
                    // emoticons at medium size.
                    if (MimeType.TEXT_PLAIN.getValue().equals(entry.getColor())) {
                        bodyElement = new SpannableStringBuilder().append(displayText);
                    } else {
                        bodyElement = EmoticonHelper.applyEmoticons(getActivity(), displayText, "medium");
                    }
                    // Preview lookups run only when image or link previews are enabled. URLs come
                    // from the settings fragment's pattern.
                    if (settingFragment.isImagePreviewEnabled() || settingFragment.isLinkPreviewEnabled()) {
                        final List<String> urls = getRegistrationService().extractUrls(bodyElement, settingFragment.getPattern());
                        int i = 0;

                        for (String url : urls) {
                            // A URL key in htmlLoaded or gifFlags means it was checked before:
                            // true builds the row from the fetched document, false shows nothing.
                            // Unknown URLs are handed to registerHolder.
                            if (htmlLoaded.containsKey(url)) {
                                if (htmlLoaded.get(url)) {
                                    Document doc = getRegistrationService().fetchDocument(url);
                                    addOpenGraphRow(doc, openGraphListParent, i, false);
                                }

                            } else if (gifFlags.containsKey(url)) {
                                if (gifFlags.get(url)) {
                                    Document doc = getRegistrationService().fetchDocument(url);
                                    // The document title is matched against "image/gif" to decide
                                    // whether the preview animates.
                                    final boolean isAnimeGif =  doc.getTitle().matches(".*image/gif.*");
                                    addUrlImageRow(doc, openGraphListParent, i, false, isAnimeGif);
                                }
                            } else {
                                registerHolder(url, holder, i, messageUuid);
                            }
                            // The index counts every URL, including ones that produce no row, so
                            // it always tracks the URL's position in the message.
                            i++;
                        }
                    }

                    // Check if there are names to be linked to the member's profile
                    List<Person> persons = getSettingsService().findPersons(entry.getTitle());
                    // Mentioned persons are linked before URL linkify and mention highlighting, so
                    // those spans are built on top of the profile links.
                    if (!CollectionUtils.isEmpty(persons)) {
                        bodyElement = linkifyMentions(getContext(), bodyElement, persons);
                    }

                    final Spannable spannableString =
                            StringUtils.linkify(getContext(), bodyElement, holder.rowMessageText);

                    if (mentionPattern != null) {
                        Spannable result = StringUtils.highlight(spannableString, mentionPattern);
                        holder.rowMessageText.setText(result);
                    } else {
                        holder.rowMessageText.setText(spannableString);
                    }
                    holder.rowMessageText.setMovementMethod(LinkMovementMethod.getInstance());

                    // Offer a translation only for others' messages in a detected language other than the user's.
                    if (rowTranslationParent != null && holder.rowTranslationButton != null) {
                        // A translation is offered only for others' messages, with a non-null
                        // getIcon() that differs from languageCode and is not "undetectable", and
                        // only while isMentionSupported and atBottom both hold.
                        if (entry.getSummary().equals(getLoginId())
                                || entry.getIcon() == null
                                || !isMentionSupported
                                || !atBottom
                                || languageCode.equals(entry.getIcon())
                                || entry.getIcon().equals("undetectable")) {
                            // nothing to do
                        } else {
                            // A non-null getUrl() is shown directly as the translated text, with
                            // the same emoticon rule as the body. Otherwise the button lets the
                            // user request a translation.
                            final String url = entry.getUrl();
                            if (url != null) {
                                // has already translated
                                rowTranslationParent.setVisibility(View.VISIBLE);
                                holder.rowTranslationIndent.setVisibility(View.VISIBLE);

                                Spannable translatedSpanString;
                                if (MimeType.TEXT_PLAIN.getValue().equals(entry.getColor())) {
                                    translatedSpanString = new SpannableStringBuilder().append(url);
                                } else {
                                    translatedSpanString = EmoticonHelper.applyEmoticons(getActivity(), url, "medium");
                                }
                                holder.rowTranslationText.setText(translatedSpanString);
                                holder.rowTranslationText.setVisibility(View.VISIBLE);

                            } else {

                                holder.rowTranslationButton.setVisibility(View.VISIBLE);

                                holder.rowTranslationButton.setOnClickListener(new TranslateClick(holder, entry));
                            }
                        }
                    }
                }
            }

            // -- Common

            final Date date = entry.getCreatedAt();
            // The timestamp is set for every row, but is visible only once sending has succeeded.
            final String timestampStr = bannerHelper.format2(date);
            holder.rowMessageTimestamp.setText(timestampStr);

            // The send state is derived from the entry's unread count.
            final SendStatus status = SendStatus.toSendStatus(entry.getUnreadCount());
            // The sender name is shown only on others' messages, and left untouched when no member
            // was found.
            if (cooperator != null && holder.rowMessageName != null) {
                if (entry.getSummary().equals(getLoginId())) {
                    holder.rowMessageName.setVisibility(View.GONE);
                    holder.messageInfoArea.setGravity(Gravity.END);
                } else {
                    holder.rowMessageName.setVisibility(View.VISIBLE);
                    holder.rowMessageName.setText(cooperator.getName());
                    holder.messageInfoArea.setGravity(Gravity.START);
                }
            }

            if (holder.rowSucMessageMyselfProgressBar != null) {
                if (SendStatus.SENDING == status) {
                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.rowSucMessageMyselfProgressBar.setVisibility(View.GONE);
                }
            }

            // The entry is stored on the resend icon before the context menu opens, so the menu
            // handler can tell which message to resend.
            if (holder.rowResendIcon != null) {
                if (SendStatus.FAILED == status) {
                    holder.rowResendIcon.setVisibility(View.VISIBLE);
                    holder.rowResendIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.rowResendIcon.setTag(R.id.TAG_KEY_RESEND_MESSAGE, entry);
                            getActivity().openContextMenu(holder.rowResendIcon);
                        }
                    });
                } else {
                    holder.rowResendIcon.setVisibility(View.GONE);
                }

                // Long press, and so the message menu, is allowed only after a successful send.
                if (SendStatus.SUCCEEDED == status) {
                    holder.rowMessageText.setLongClickable(true);
                    holder.imageViewContent.setLongClickable(true);
                    holder.stampViewContent.setLongClickable(true);
                } else {
                    holder.rowMessageText.setLongClickable(false);
                    holder.imageViewContent.setLongClickable(false);
                    holder.stampViewContent.setLongClickable(false);
                }
            }

            if (holder.rowMessageTimestamp != null) {
                if (SendStatus.SUCCEEDED == status) {
                    holder.rowMessageTimestamp.setVisibility(View.VISIBLE);
                } else {
                    holder.rowMessageTimestamp.setVisibility(View.GONE);
                }
            }

            if (holder.rowTagIcon != null && holder.rowTaggedIcon != null) {
                MimeType mime = MimeType.getByValue(entry.getColor());
                // Button, carousel and stamp messages never show tag icons.
                switch (mime) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_CAROUSEL:
                    case TEXT_DROP_DOWN_BUTTON:
                    case TEXT_STAMP:
                        holder.rowTagIcon.setVisibility(View.GONE);
                        holder.rowTaggedIcon.setVisibility(View.GONE);
                        break;
                    default:
                        final List roomMembers =
                                getCacheService().getRoomMembers(entry.getTitle());
                        // With members present, the tagged icon shows; otherwise the plain tag
                        // icon shows. Both open the same member list.
                        if (roomMembers.size() != 0) {
                            holder.rowTagIcon.setVisibility(View.GONE);
                            holder.rowTaggedIcon.setVisibility(View.VISIBLE);
                            holder.rowTaggedIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMembers(entry.getTitle(), roomMembers);
                                }
                            });
                        } else {
                            holder.rowTaggedIcon.setVisibility(View.GONE);
                            holder.rowTagIcon.setVisibility(View.VISIBLE);
                            holder.rowTagIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMembers(entry.getTitle(), roomMembers);
                                }
                            });
                        }
                        break;
                }
            }

            // System messages skip all of the following: click listeners, message tags, buttons,
            // carousel and context menus.
            if (!isSystemMessage) {

                // Add OnClickListener to open a file detail.
                if (isFile) {
                    // Thumbnails open the file detail. Non-file rows instead tag their text, quote
                    // and stamp views with the entry for the context menu.
                    holder.imageViewContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openMucDetail(receiver, body, mimeType);
                        }
                    });
                    holder.imageViewContent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                } else {
                    if (isLink) {
                        holder.rowMessageText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMucDetail(receiver, body, mimeType);
                            }
                        });
                    }
                    holder.rowMessageText.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                    holder.replyArea.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                    holder.stampViewContent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, entry);
                }

                // Add buttons for BUTTON message
                final ViewGroup.LayoutParams layoutParam = holder.messageBody.getLayoutParams();
                // Button messages stretch the bubble to full width; every other type resets it to
                // wrap content.
                MimeType mime = MimeType.getByValue(entry.getColor());
                switch (mime) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_DROP_DOWN_BUTTON:
                        layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.messageBody.setLayoutParams(layoutParam);
                        holder.buttonArea.setVisibility(View.VISIBLE);
                        addButtons(holder.buttonArea, holder.spinner, entry.getColor(), entry.getTitle());
                        break;
                    default:
                        layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.messageBody.setLayoutParams(layoutParam);
                        holder.buttonArea.setVisibility(View.GONE);
                        break;
                }

                // Add carousel for CAROUSEL message
                switch (mime) {
                    // Other types clear the carousel adapter, so a recycled row drops the previous
                    // carousel's items.
                    case TEXT_CAROUSEL:
                        setupCarousel(holder.carouselArea, entry.getTitle());
                        holder.carouselArea.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.carouselArea.setVisibility(View.GONE);
                        holder.carouselArea.setAdapter(null);
                        break;
                }

                // Message context menus are registered only after a successful send.
                if (SendStatus.SUCCEEDED == status) {
                    registerForContextMenu(holder.rowMessageText);
                    registerForContextMenu(holder.replyArea);
                    registerForContextMenu(holder.rowTranslationText);
                    registerForContextMenu(holder.imageViewContent);
                    registerForContextMenu(holder.stampViewContent);
                }

                // Always registered, so the openContextMenu call in the resend click has a menu to
                // open.
                registerForContextMenu(holder.rowResendIcon);
            }
        }
    }

    }
