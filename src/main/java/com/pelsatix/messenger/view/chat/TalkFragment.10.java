package com.pelsatix.messenger.view.chat;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.HtmlEscaper;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.Emoticons;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.ThrottleGuard;
import com.pelsatix.messenger.view.ViewPreference;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.chat.panel.TalkPanel;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import org.springframework.util.CollectionUtils;

public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener,
        UserService.UserListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        PresenceService.PresenceListener, MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    private static final String TALK_JID_KEY = "talkJid";

    private ViewPager2 bottomPager;
    private ConstraintLayout bottomPanel;
    private TabLayout bottomTabs;
    private com.google.android.material.tabs.d_2 bottomTabMediator;
    private StampAdapter stampAdapter;
    private ViewPager2 stampPager;
    private ConstraintLayout stampPanel;
    private TabLayout stampTabs;
    private String selectedStampSetId;
    private com.google.android.material.tabs.d_2 stampTabMediator;
    private ImageButton stampButton;
    private com.google.android.material.tabs.d_2 menuTabMediator;
    private RelativeLayout headerLayout;
    private TextView lastMessageView;
    private TalkDateFormatter loadingDialog;
    private String talkJid;
    private String talkName;
    private TalkPanel talkPanel;
    private String targetMessageId;
    private String highlightedMessageId;
    private ThrottleGuard throttleGuard;
    private ViewPreference viewPreference;
    private com.google.android.gms.location.k locationClient;
    private boolean keyboardVisible;
    private boolean panelVisible;
    private Animation panelAnimation;
    String selectedText;
    private List<String> contactIds;
    String language;
    private InlineMediaSettings settingFragment;
    private Pattern highlightPattern;
    private boolean stampPanelShown = false;
    private RecyclerView messageList = null;
    private MessageAdapter messageAdapter = new MessageAdapter();
    private boolean initialized = false;
    private boolean firstLoad = true;
    private boolean autoLoad = true;
    private boolean downloadEnabled = false;
    private Map<String, String> downloadPaths = new HashMap<>();
    private HashMap<String, Boolean> gifCache = new HashMap<>();
    private HashMap<String, Boolean> gifLoaded = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> previewLayouts = new HashMap<>();
    private boolean canReply = false;
    private boolean hasGroupOwner = false;
    /**
     * A shared listener, so each bind only swaps the reference and no new object is created per
     * row.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TalkFragment.this.resetInputPanels();
        }
    };
    final Handler handler;
    private boolean paused;

    /**
     * Binds one conversation row. Each branch sets visibility for the views it uses, because
     * holders keep whatever the previous bind left.
     */
    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        private List<Conversation> messages;

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            // Holders are recycled, so every bind sets the row's state again. Tapping anywhere on
            // a row runs resetInputPanels(), which closes the keyboard and stamp panels.
            holder.rootView.setOnClickListener(clickListener);

            final Conversation conversation = messages.get(position);

            boolean pinned = conversation.isPinned();

            CharSequence displayName = getAppContainer().getNameFormatter()
                    .format(getActivity(), conversation.getSender());
            String body = conversation.getSummary();

            // The stamp layout starts hidden on every bind. Only the stamp, inline-image and
            // blank-body branches below show it again, so a recycled holder never keeps a stale
            // stamp.
            if (holder.stampLayout != null) {
                holder.stampLayout.setVisibility(View.GONE);
            }

            if (pinned) {
                displayName = getAppContainer().getSummaryFormatter()
                        .format(getActivity(), conversation.getSender());
            } else if (highlightedMessageId != null && conversation.getTitle().equals(highlightedMessageId)) {
                holder.highlightIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.highlightIndicator.setVisibility(View.GONE);
            }

            if (!pinned) {
                // getSummary() holds the sender's id. Matching the login id puts the row on the
                // own side (END) with the own avatar, otherwise on START with the other avatar.
                if (conversation.getSummary().equals(getLoginId())) {
                    holder.otherAvatar.setVisibility(View.GONE);
                    holder.ownAvatar.setVisibility(View.VISIBLE);
                    holder.avatarRow.setGravity(Gravity.END | Gravity.BOTTOM);
                    TalkFragment.this.loadAvatar(
                            conversation.getSummary(), holder.ownAvatar, ProfileImage.Size.SMALL.getValue(), R.drawable.ic_person);
                    holder.ownAvatar.setOnClickListener(new ShowDetailClickListener(conversation));
                } else {

                    holder.otherAvatar.setVisibility(View.VISIBLE);
                    holder.ownAvatar.setVisibility(View.GONE);
                    holder.avatarRow.setGravity(Gravity.START | Gravity.BOTTOM);

                    TalkFragment.this.loadAvatar(
                            conversation.getSummary(), holder.otherAvatar, ProfileImage.Size.SMALL.getValue(),
                            getDefaultAvatar(loadTalkUser().isStarred()));

                    holder.otherAvatar.setOnClickListener(new ClickGuardListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            KeyboardUtils.hideKeyboard(getActivity());

                            // The profile dialog needs a server connection. Offline, the tap only
                            // hides the keyboard.
                            NetworkStatus.State state = getNetworkState();
                            if (state != NetworkStatus.State.SERVER_CONNECTED) {
                                return;
                            }

                            Message2 message = getSessionManager().findMessage(conversation.getSummary());

                            String surname = message.getSenderName();
                            String displayName = message.getSubject();

                            View view = showProfileDialog(surname, displayName);

                            dialog = new androidx.appcompat.app.d_2.a(getActivity())
                                    .b(view)
                                    .c();
                            // The window is sized after the dialog is built: full width, content
                            // height.
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    });
                }
            }

            // Stamp messages have no bubble, so bubble and reply styling is skipped for them.
            if (holder.bubble != null && !MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(conversation.getColor())) {
                holder.bubble.setVisibility(View.VISIBLE);
                if (body.equals(getLoginId())) {
                    holder.bubble.setBackgroundResource(R.drawable.message_view_myself);
                    holder.replyLayout.setBackgroundResource(R.drawable.message_reply_view_myself);
                } else {
                    holder.bubble.setBackgroundResource(R.drawable.message_view_other);
                    holder.replyLayout.setBackgroundResource(R.drawable.message_reply_view_other);
                }

                // A stored credential for this message id marks the message as a reply. The quoted
                // block gets a 400 px minimum width and starts at 3 lines.
                final Credential credential = getStorageService().findCredential(conversation.getTitle());
                if (credential != null) {
                    holder.bubble.setMinimumWidth(400);
                    holder.replyText.setLines(3);
                    holder.replyLayout.setVisibility(View.VISIBLE);
                    holder.replyName.setText(credential.getKeyPem());

                    String url = credential.getSalt();
                    if (StringUtils.isNotBlank(url)) {
                        // The quoted item is shown as an image only when downloads are enabled and
                        // its type is in contactIds. Otherwise getIv() is shown as text.
                        if (downloadEnabled && contactIds != null && contactIds.contains(credential.getAlgorithm())) {
                            TalkFragment.this.loadImage(url, credential.getIv(), holder.replyImage);
                            holder.replyText.setVisibility(View.GONE);
                            holder.replyImage.setVisibility(View.VISIBLE);
                        } else {
                            holder.replyText.setText(credential.getIv());
                            holder.replyText.setVisibility(View.VISIBLE);
                            holder.replyImage.setVisibility(View.GONE);
                        }
                    } else {
                        String text = credential.getSecret();

                        // emoji
                        Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), text, "xsmall");

                        // keywords
                        if (highlightPattern != null) {
                            spannable = StringUtils.highlight(spannable, highlightPattern);
                        }
                        holder.replyText.setText(spannable);
                        holder.replyText.setVisibility(View.VISIBLE);
                        holder.replyImage.setVisibility(View.GONE);
                    }
                    if (holder.replyText.getVisibility() == View.VISIBLE) {
                        // getLineCount() is only valid after layout, so the check runs in a posted
                        // task. A reply of 1 or 2 lines shrinks the box to that height. A count of
                        // 0 (not yet laid out) or 3 or more keeps 3 lines.
                        holder.replyText.post(new Runnable() {
                            @Override
                            public void run() {
                                int lineCount = holder.replyText.getLineCount();
                                if (lineCount > 0 && lineCount < 3) {
                                    holder.replyText.setLines(lineCount);
                                } else {
                                    holder.replyText.setLines(3);
                                }
                            }
                        });
                    }

                    holder.replyLayout.setOnClickListener(new ClickGuardAltListener() {
                        @Override
                        protected void onGuardedClick(View v) {
                            // The 300 ms delay lets the keyboard and the tap feedback settle
                            // first. Connectivity is checked when the task runs, not at tap time,
                            // so going offline in between cancels the jump.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    KeyboardUtils.hideKeyboard(getActivity());

                                    NetworkStatus.State state = getNetworkState();
                                    if (state != NetworkStatus.State.SERVER_CONNECTED) {
                                        return;
                                    }
                                    showReferenceMessage(talkJid, credential);
                                }
                            }, 300L);
                        }
                    });
                } else {
                    holder.bubble.setMinimumWidth(0);
                    holder.replyLayout.setVisibility(View.GONE);
                }
            }

            if (holder.previewContainer != null) {
                // Previews from the previous bind are removed. Loaders add new ones later into
                // this container.
                holder.previewContainer.removeAllViews();
                holder.previewContainer.setVisibility(View.GONE);
            }

            if (holder.translateLayout != null && holder.translateButton != null) {
                holder.translateLayout.setVisibility(View.GONE);
                holder.translateIcon.setVisibility(View.GONE);
                holder.translateLabel.setVisibility(View.GONE);
                holder.translateButton.setVisibility(View.GONE);
            }

            // Each bind gives the holder a new id. Preview loads started below carry this id, so a
            // result for an earlier bind of a recycled holder has a different id from the one the
            // holder now has.
            final UUID previewId = holder.previewId = UUID.randomUUID();

            // Field mapping used below: receiver is the download code, status is the file path,
            // color is the MIME type, and payload is the stamp id.
            final String code = conversation.getReceiver();
            final String filePath = conversation.getStatus();
            final String mimeType = conversation.getColor();
            final String stampId = conversation.getPayload();
            boolean shouldShowLink;
            boolean showsImage;

            // Stamp images come from cached bytes when available, otherwise from an async load
            // with a progress bar. Without a stamp id the display name picks a built-in emoticon,
            // drawn as a square of emoticon_stamp_size.
            if (MimeTypeUtils.MimeType.TEXT_STAMP.getValue().equals(mimeType)) {
                holder.stampLayout.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.messageImage.setVisibility(View.GONE);
                holder.stampImage.setVisibility(View.GONE);
                holder.bubble.setVisibility(View.GONE);

                if (conversation.getSummary().equals(getLoginId())) {
                    holder.stampLayout.setGravity(Gravity.END);
                } else {
                    holder.stampLayout.setGravity(Gravity.START);
                }

                if (StringUtils.isNotBlank(stampId)) {
                    byte[] bytes = getNotificationService().getImageBytes(stampId);
                    if (bytes != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        holder.stampImage.setImageBitmap(bitmap);
                        ViewGroup.LayoutParams layoutParams = holder.stampLayout.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.stampImage.setLayoutParams(layoutParams);
                        holder.stampImage.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        loadStampImage(stampId, holder.stampLayout);
                    }
                } else {
                    // Emoticon
                    int resourceId = Emoticons.getResourceId(displayName.toString());
                    holder.stampImage.setImageResource(resourceId);
                    ViewGroup.LayoutParams layoutParams = holder.stampLayout.getLayoutParams();
                    layoutParams.width = getActivity().getResources().getDimensionPixelSize(R.dimen.emoticon_stamp_size);
                    layoutParams.height = layoutParams.width;
                    holder.stampImage.setLayoutParams(layoutParams);
                    holder.stampImage.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
                shouldShowLink = false;
                showsImage = false;

            } else if (StringUtils.isNotBlank(code) && StringUtils.isNotBlank(filePath)) {
                if (autoLoad) {
                    // contactIds is filled here on demand through the network service. The
                    // quoted-image check above and the inline-image check below both use it.
                    if (CollectionUtils.c(contactIds)) {
                        contactIds = getNetworkService().loadContactIds();
                    }
                    MimeTypeUtils.MimeType type = MimeTypeUtils.getMimeTypeByExtension(filePath);
                    // Inline image: a file already downloaded is reused if its Uri path still
                    // exists on disk. Otherwise it is downloaded with a progress bar.
                    if (downloadEnabled && contactIds != null && contactIds.contains(mimeType)) {
                        holder.stampLayout.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.messageImage.setVisibility(View.GONE);
                        holder.stampImage.setVisibility(View.GONE);
                        holder.bubble.setVisibility(View.GONE);

                        if (conversation.getSummary().equals(getLoginId())) {
                            holder.stampLayout.setGravity(Gravity.END);
                        } else {
                            holder.stampLayout.setGravity(Gravity.START);
                        }
                        String localPath = downloadPaths.get(code);
                        boolean file_missing = true;

                        if (localPath != null) {
                            String path = Uri.parse(localPath).getPath();
                            if (new File(path).exists()) {
                                showImageFile(holder.stampLayout, holder.messageImage, localPath);
                                holder.stampLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                holder.messageImage.setVisibility(View.VISIBLE);
                                file_missing = false;
                            }
                        }

                        if (file_missing) {
                            loadImageWithProgress(code, filePath, holder.stampLayout);
                        }
                        shouldShowLink = false;
                        showsImage = true;
                    } else if ((contactIds != null && contactIds.contains(mimeType))
                            || MimeTypeUtils.MimeType.TEXT_PLAIN.equals(type)
                            || MimeTypeUtils.MimeType.PDF.equals(type)
                            || MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(mimeType) && getDeviceService().isSupported()) {
                        // The file name is HTML-escaped before it goes into the markup, so names
                        // containing < or & show as written and do not become tags.
                        displayName = Html.fromHtml("<a href=\"\">" + HtmlEscaper.escape(filePath) + "</>");
                        showsImage = false;
                        shouldShowLink = true;
                    } else {
                        shouldShowLink = false;
                        showsImage = false;
                        displayName = filePath;
                    }
                } else {
                    shouldShowLink = false;
                    showsImage = false;
                    displayName = filePath;
                }
                // displayName may be a plain String here, so it is wrapped in a builder before
                // highlighting.
                if (highlightPattern != null && displayName != null) {
                    Spannable spannable = StringUtils.highlight(new SpannableStringBuilder().append(displayName), highlightPattern);
                    holder.messageText.setText(spannable);
                } else {
                    holder.messageText.setText(displayName);
                }
            } else {
                // A blank body is shown as pending content: a stamp-style spinner, with no bubble
                // or image.
                if (StringUtils.isBlank(displayName)) {
                    if (conversation.getSummary().equals(getLoginId())) {
                        holder.stampLayout.setGravity(Gravity.END);
                    } else {
                        holder.stampLayout.setGravity(Gravity.START);
                    }
                    holder.stampLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.bubble.setVisibility(View.GONE);
                    holder.messageImage.setVisibility(View.GONE);
                    holder.stampImage.setVisibility(View.GONE);
                } else if (pinned) {
                    holder.messageText.setText(displayName);
                } else {
                    Spannable spannable;
                    if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(conversation.getColor())) {
                        spannable = new SpannableStringBuilder().append(displayName);
                    } else {
                        spannable = EmoticonHelper.applyEmoticons(getActivity(), displayName, "medium");
                    }
                    // Each keyword gets a fixed slot index in the preview container. The index
                    // grows for every keyword, even when its cache entry is false and nothing is
                    // added, so previews keep their text order whatever order async loads finish
                    // in. gifCache true gives an Open Graph card, gifLoaded true gives an image
                    // preview, and an unknown word starts a load.
                    if (settingFragment.isImagePreviewEnabled() || settingFragment.isLinkPreviewEnabled()) {
                        int index = 0;
                        for (String word : getRegistrationService().extractKeywords(spannable, settingFragment.getPattern())) {
                            if (gifCache.containsKey(word)) {
                                if (gifCache.get(word)) {
                                    Document document = getRegistrationService().findDocument(word);
                                    addOpenGraphPreview(document, holder.previewContainer, index, false);
                                }
                            } else if (gifLoaded.containsKey(word)) {
                                if (gifLoaded.get(word)) {
                                    Document document = getRegistrationService().findDocument(word);
                                    // A preview counts as a GIF when its title contains image/gif
                                    // anywhere.
                                    boolean isGif = document.getTitle().matches(".*image/gif.*");
                                    addUrlImagePreview(document, holder.previewContainer, index, false, isGif);
                                }
                            } else {
                                loadHolderPreviews(word, holder, index, previewId);
                            }
                            index++;
                        }
                    }

                    // apply mention spans
                    List<Person> persons = getStorageService().findMentions(conversation.getTitle());
                    if (!CollectionUtils.c(persons)) {
                        spannable = applyMentionSpans(getContext(), spannable, persons);
                    }

                    // Span order matters: emoticons first, then mentions, then links, with
                    // highlighting last so it covers the final text. Without LinkMovementMethod
                    // the link spans would not respond to taps.
                    spannable = StringUtils.linkify(getContext(), spannable, holder.messageText);

                    if (highlightPattern != null) {
                        spannable = StringUtils.highlight(spannable, highlightPattern);
                    }

                    holder.messageText.setText(spannable);
                    holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());

                    // offer a translation for messages from others in a detected foreign language
                    if (holder.translateLayout != null && holder.translateButton != null
                            && !conversation.getSummary().equals(getLoginId()) && conversation.getIcon() != null
                            && canReply && hasGroupOwner && !language.equals(conversation.getIcon())
                            && !conversation.getIcon().equals("undetectable")) {
                        String translatedDisplayName = conversation.getUrl();
                        if (translatedDisplayName != null) {
                            holder.translateLayout.setVisibility(View.VISIBLE);
                            holder.translateLabel.setVisibility(View.VISIBLE);
                            Spannable translated;
                            if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(conversation.getColor())) {
                                translated = new SpannableStringBuilder().append(translatedDisplayName);
                            } else {
                                translated = EmoticonHelper.applyEmoticons(getActivity(), translatedDisplayName, "medium");
                            }
                            holder.translatedText.setText(translated);
                            holder.translatedText.setVisibility(View.VISIBLE);
                        } else {
                            holder.translateButton.setVisibility(View.VISIBLE);
                            holder.translateButton.setOnClickListener(new TranslateClickListener(holder, conversation));
                        }
                    }
                }
                shouldShowLink = false;
                showsImage = false;
            }

            Date date = conversation.getCreatedAt();
            String timeText = loadingDialog.format(date);
            holder.timeText.setText(timeText);

            // The unread count field encodes the send status of the message.
            SendStatus status = SendStatus.toSendStatus(conversation.getUnreadCount());

            if (holder.statusRow != null) {
                if (conversation.getSummary().equals(getLoginId())) {
                    holder.statusRow.setGravity(Gravity.END);
                } else {
                    holder.statusRow.setGravity(Gravity.START);
                }
            }

            // The read label appears only on the user's own messages that were sent successfully.
            // Its text is set only when isMuted() is true.
            if (holder.readText != null) {
                if (conversation.getSummary().equals(getLoginId())) {
                    if (SendStatus.SUCCEEDED == status) {
                        holder.readText.setVisibility(View.VISIBLE);
                    } else {
                        holder.readText.setVisibility(View.GONE);
                    }
                    boolean muted = conversation.isMuted();
                    if (muted) {
                        holder.readText.setText(R.string.message_read);
                    } else {
                        holder.readText.setText(null);
                    }
                } else {
                    holder.readText.setVisibility(View.GONE);
                }
            }

            ProgressBar progressBar = holder.progressBar;
            if (progressBar != null) {
                if (SendStatus.SENDING == status) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            ImageView failedIcon = holder.failedIcon;
            if (failedIcon != null) {
                if (SendStatus.FAILED == status) {
                    failedIcon.setVisibility(View.VISIBLE);
                    holder.failedIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag hands this message to the context-menu handler, which is
                            // opened directly for the resend choice.
                            holder.failedIcon.setTag(R.id.TAG_KEY_RESEND_MESSAGE, conversation);
                            getActivity().openContextMenu(holder.failedIcon);
                        }
                    });
                } else {
                    failedIcon.setVisibility(View.GONE);
                }
                // Long-press menus are enabled only after a successful send. This toggle runs only
                // for holders that have a failed icon.
                if (SendStatus.SUCCEEDED == status) {
                    holder.messageText.setLongClickable(true);
                    holder.messageImage.setLongClickable(true);
                    holder.stampImage.setLongClickable(true);
                } else {
                    holder.messageText.setLongClickable(false);
                    holder.messageImage.setLongClickable(false);
                    holder.stampImage.setLongClickable(false);
                }
            }

            TextView timeView = holder.timeText;
            if (timeView != null) {
                if (SendStatus.SUCCEEDED == status) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.GONE);
                }
            }

            if (holder.primaryButtons != null && holder.secondaryButtons != null) {
                // Interactive types draw their own controls and hide both choice buttons. For
                // other types, no stored choices shows the primary button and some choices show
                // the secondary one. Both open the same selection list.
                switch (MimeTypeUtils.MimeType.getByValue(conversation.getColor())) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_DROP_DOWN_BUTTON:
                    case TEXT_CAROUSEL:
                    case TEXT_STAMP:
                        holder.primaryButtons.setVisibility(View.GONE);
                        holder.secondaryButtons.setVisibility(View.GONE);
                        break;
                    default:
                        final List choices = getCacheService().findChoices(conversation.getTitle());
                        if (choices.size() == 0) {
                            holder.secondaryButtons.setVisibility(View.GONE);
                            holder.primaryButtons.setVisibility(View.VISIBLE);
                            holder.primaryButtons.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSelectionList(conversation.getTitle(), choices);
                                }
                            });
                        } else {
                            holder.primaryButtons.setVisibility(View.GONE);
                            holder.secondaryButtons.setVisibility(View.VISIBLE);
                            holder.secondaryButtons.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSelectionList(conversation.getTitle(), choices);
                                }
                            });
                        }
                        break;
                }
            }

            if (!pinned) {
                if (showsImage) {
                    holder.messageImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showStampPreview(code, filePath, mimeType);
                        }
                    });
                    // Tags let context-menu handlers find the message behind the pressed view.
                    holder.messageImage.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                } else {
                    if (shouldShowLink) {
                        holder.messageText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showStampPreview(code, filePath, mimeType);
                            }
                        });
                    }
                    holder.messageText.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                    holder.replyLayout.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                    holder.stampImage.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, conversation);
                }

                // Button-type messages stretch the bubble to full width for the spinner row. Every
                // other type returns to wrap content, so recycled holders reset.
                ViewGroup.LayoutParams layoutParams = holder.bubble.getLayoutParams();
                switch (MimeTypeUtils.MimeType.getByValue(conversation.getColor())) {
                    case TEXT_BUTTON_HORIZONTAL:
                    case TEXT_BUTTON_VERTICAL:
                    case TEXT_DROP_DOWN_BUTTON:
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.bubble.setLayoutParams(layoutParams);
                        holder.buttonRow.setVisibility(View.VISIBLE);
                        addSpinnerRow(holder.buttonRow, holder.spinner, conversation.getColor(), conversation.getTitle());
                        break;
                    default:
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.bubble.setLayoutParams(layoutParams);
                        holder.buttonRow.setVisibility(View.GONE);
                        break;
                }

                switch (MimeTypeUtils.MimeType.getByValue(conversation.getColor())) {
                    case TEXT_CAROUSEL:
                        setupRecyclerView(holder.carouselList, conversation.getTitle());
                        holder.carouselList.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.carouselList.setVisibility(View.GONE);
                        // Clearing the adapter stops a recycled holder from showing and holding an
                        // earlier carousel.
                        holder.carouselList.setAdapter(null);
                        break;
                }

                // Message views get context menus only once sent. The failed icon is always
                // registered because its tap opens a context menu directly.
                if (SendStatus.SUCCEEDED == status) {
                    registerForContextMenu(holder.messageText);
                    registerForContextMenu(holder.replyLayout);
                    registerForContextMenu(holder.translatedText);
                    registerForContextMenu(holder.messageImage);
                    registerForContextMenu(holder.stampImage);
                }
                registerForContextMenu(holder.failedIcon);
            }
        }
    }

}
