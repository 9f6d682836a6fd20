package com.pelsatix.messenger.view.chat;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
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
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.FailureCallback;
import com.pelsatix.messenger.async.SuccessCallback;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Profile2;
import com.pelsatix.messenger.dao.UrlRecord;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.HtmlUtils;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.fragment.muc.MessageViewItem;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.helper.ClipboardUtils;
import com.pelsatix.messenger.view.helper.EmoticonUtils;
import com.pelsatix.messenger.view.helper.ScreenUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.invite.UserItem;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.springframework.util.CollectionUtils;

/**
 * Chat screen fragment. It registers as the listener for messages, users, presence, keyboard
 * visibility and menu clicks, and supplies count() to MessageService.
 */
public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener,
        UserService.UserListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        PresenceService.PresenceListener, MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    private static final String TALK_JID_KEY = "talkJid";

    static final TaggedLogger LOG10 = TaggedLogger.forClass(TalkFragment.class);

    private InlineMediaSettings settingFragment;

    private String draftMessage;
    String talkJid;
    String talkLabel;
    private TalkDateFormatter loadingDialog;
    private UserItem attachmentHelper;

    private com.google.android.gms.location.k locationClient2;
    private Location lastLocation;
    private final int locationRequestCode;
    private boolean locationRequested;

    /**
     * Inflates the dialog that shows the message referenced by a reply, loads that message
     * (locally first, then from the server) and shows the dialog once it is available.
     */
    public View showReferenceMessage(String jid, Credential reference) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_reference_message, null);
        String messageId = reference.getMessageId();
        // Runs on the async executor, so the returned view is not inside a dialog yet.
        // referenceDialog is assigned only in the success callback.
        asyncExecutor().submit(new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                Conversation message = showMainScreen().findMessage(jid, messageId);
                // The local lookup runs first. The server is asked only when the message is not
                // stored locally.
                return message == null ? showMainScreen().fetchMessage(jid, messageId) : message;
            }
        }).done(new SuccessCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation message) {
                // A deleted original shows a toast and no dialog is built, so referenceDialog
                // keeps whatever it held before.
                if (message.isDeleted()) {
                    ToastUtils.showError(getSafeContext(), R.string.toast_error_message_deleted);
                    return;
                }
                String senderJid = reference.getSenderJid();
                LinearLayout messageBody = (LinearLayout) dialogView.findViewById(R.id.messageBody);
                LinearLayout imageParent = (LinearLayout) dialogView.findViewById(R.id.imageViewParent);
                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
                ImageView avatarIcon = (ImageView) dialogView.findViewById(R.id.avatarIcon);
                TextView nameView = (TextView) dialogView.findViewById(R.id.rowMessageName);
                TextView timestampView = (TextView) dialogView.findViewById(R.id.rowMessageTimestamp);
                ImageView contentImage = (RoundedImageView) dialogView.findViewById(R.id.imageViewContent);
                TextView messageText = (TextView) dialogView.findViewById(R.id.rowReferenceMessageText);
                LinearLayout openGraphParent = (LinearLayout) dialogView.findViewById(R.id.openGraphListParent);
                Message2 sender = userRepository().findByJid(senderJid);
                // An unknown sender falls back to the generic person icon. A known sender's
                // placeholder reflects whether they are active.
                int placeholder = sender != null ? getAvatarIconRes(sender.isActive()) : R.drawable.ic_person;
                loadAvatar(senderJid, avatarIcon, ProfileImage.Size.SMALL.getValue(), placeholder);
                nameView.setText(reference.getSenderName());
                timestampView.setText(loadingDialog.format(message.getTimestamp()));
                boolean hasFile = StringUtils.isNotEmpty(message.getFileId());
                // an inline image is shown in the themed dialog
                boolean useDialogTheme = false;
                if (hasFile) {
                    String fileName = message.getFileName();
                    String fileId = message.getFileId();
                    String mimeType = message.getMimeType();
                    if (autoLoad) {
                        // When CollectionUtils.c accepts contactIds, it is replaced by the server
                        // config's inline image MIME types. That list then decides which files
                        // render inline.
                        if (CollectionUtils.c(contactIds)) {
                            contactIds = getServerConfig().getInlineImageMimeTypes();
                        }
                        MimeTypeUtils.MimeType type = MimeTypeUtils.fromFileName(fileName);
                        // The image branch needs autoLoad, downloadEnabled and a listed MIME type.
                        // It is the only branch that sets useDialogTheme.
                        if (downloadEnabled && contactIds != null && contactIds.contains(mimeType)) {
                            messageBody.setVisibility(View.GONE);
                            imageParent.setVisibility(View.VISIBLE);
                            contentImage.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            boolean needsDownload = true;
                            // downloadPaths maps a file id to a URI string. The cached copy is
                            // used only while its file still exists on disk; otherwise the image
                            // is downloaded again.
                            String cachedUri = downloadPaths.get(fileId);
                            if (cachedUri != null) {
                                String path = Uri.parse(cachedUri).getPath();
                                if (new File(path).exists()) {
                                    showImage(imageParent, contentImage, cachedUri);
                                    progressBar.setVisibility(View.GONE);
                                    contentImage.setVisibility(View.VISIBLE);
                                    needsDownload = false;
                                }
                            }
                            if (needsDownload) {
                                downloadImage(message.getFileId(), fileName, imageParent);
                            }
                            imageParent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The dialog is dismissed before the file is opened, so the
                                    // viewer does not appear under it.
                                    referenceDialog.dismiss();
                                    openFile(message.getFileId(), message.getFileName(), message.getMimeType());
                                }
                            });
                            useDialogTheme = true;
                        } else if (contactIds != null && contactIds.contains(mimeType)
                                || MimeTypeUtils.MimeType.TEXT_PLAIN.equals(type)
                                || MimeTypeUtils.MimeType.PDF.equals(type)
                                || MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(mimeType)
                                && getFeatureFlags().isVideoPlaybackEnabled()) {
                            // Because && binds tighter than ||, the video feature flag applies
                            // only to the MP4 test. Listed MIME types, plain text and PDF qualify
                            // without it. The anchor has an empty href, so the listener on
                            // messageBody handles the click.
                            messageText.setText(Html.fromHtml("<a href=\"\">" + HtmlUtils.escape(fileName) + "</>"));
                            messageBody.setVisibility(View.VISIBLE);
                            imageParent.setVisibility(View.GONE);
                            messageBody.setOnClickListener(new ClickGuardListener() {
                                @Override
                                protected void onSingleClick(View view) {
                                    referenceDialog.dismiss();
                                    openFile(message.getFileId(), message.getFileName(), message.getMimeType());
                                }
                            });
                        } else {
                            // Any other file type shows only its name, with no click action.
                            messageText.setText(fileName);
                            messageBody.setVisibility(View.VISIBLE);
                            imageParent.setVisibility(View.GONE);
                        }
                    } else {
                        messageText.setText(fileName);
                        messageBody.setVisibility(View.VISIBLE);
                        imageParent.setVisibility(View.GONE);
                    }
                } else {
                    messageBody.setVisibility(View.VISIBLE);
                    imageParent.setVisibility(View.GONE);
                    String body = message.getBody();
                    Spannable spannable = EmoticonUtils.toSpannable(getActivity(), body, "small");
                    // Previews are looked up only when link or image previews are enabled in
                    // settingFragment.
                    if (settingFragment.isLinkPreviewEnabled() || settingFragment.isImagePreviewEnabled()) {
                        int index = 0;
                        // index is the slot in openGraphParent for each URL, in the order
                        // extractUrls returns them.
                        for (String url : linkPreviewService().extractUrls(spannable, settingFragment.getPreviewMode())) {
                            // gifCache is checked before gifLoaded. A stored true shows a link
                            // preview and a stored false shows nothing.
                            if (gifCache.containsKey(url)) {
                                if (gifCache.get(url)) {
                                    Document preview = linkPreviewService().findPreview(url);
                                    showLinkPreview(preview, openGraphParent, index, false);
                                }
                            } else if (gifLoaded.containsKey(url)) {
                                if (gifLoaded.get(url)) {
                                    Document preview = linkPreviewService().findPreview(url);
                                    boolean isGif = preview.getContentType().matches(".*image/gif.*");
                                    showImagePreview(preview, openGraphParent, index, false, isGif);
                                }
                            } else {
                                // A URL found in neither map starts a fresh load. The random UUID
                                // tells apart separate requests for the same URL.
                                UUID uuid = UUID.randomUUID();
                                loadLinkPreview(url, openGraphParent, index, uuid);
                            }
                            // index grows for skipped URLs too, so each URL keeps a fixed slot
                            // whether or not its preview is shown.
                            index++;
                        }
                    }
                    // Highlighting is applied on top of the linkified text, so search matches
                    // inside links are marked as well.
                    Spannable linked = StringUtils.linkify(getContext(), spannable, messageText);
                    messageText.setText(highlightPattern != null ? StringUtils.highlight(linked, highlightPattern) : linked);
                    messageText.setVisibility(View.VISIBLE);
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    // Returning true consumes the long press after the text is copied to the
                    // clipboard.
                    messageText.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            ClipboardUtils.copy(messageText.getText().toString(), getActivity());
                            ToastUtils.showInfo(getContext(), R.string.toast_info_copied);
                            return true;
                        }
                    });
                }
                // The themed dialog is used only when an inline image is shown.
                if (useDialogTheme) {
                    referenceDialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                            .b(dialogView).c();
                } else {
                    referenceDialog = new AlertDialog.Builder(getActivity()).b(dialogView).c();
                }
                // The window background can be set only after the dialog has been created.
                referenceDialog.getWindow()
                        .setBackgroundDrawable(getContext().getDrawable(R.drawable.reply_dialog_background));
            }
        }).fail(new FailureCallback() {
            @Override
            public void onFailure(Throwable error) {
                // This also closes a dialog still open from an earlier call, since referenceDialog
                // is a field.
                if (referenceDialog != null) {
                    referenceDialog.dismiss();
                }
                // A message the server no longer has gets the same toast as a deleted one.
                if (error instanceof NotFoundRestException) {
                    ToastUtils.showError(getSafeContext(), R.string.toast_error_message_deleted);
                } else {
                    ToastUtils.showError(getSafeContext(), R.string.toast_error_unknown);
                }
                LOG10.error("Cannot show the original message.", error);
            }
        });
        // Callers receive the inflated view immediately. Its contents are filled in later on
        // success.
        return dialogView;
    }

    @Override
    protected boolean isHomeUpEnabled() {
        return false;
    }

    @Override
    protected boolean isHomeButtonEnabled() {
        return true;
    }

    public class MentionAdapter extends ArrayAdapter<UserItem> implements Filterable {
        private List<UserItem> users;
        private MentionFilter filter;

        public void setMentionEnabled(boolean isRegulate) {
            isAddingMention = isRegulate;
        }

        public HashSet<UserItem> getSelectedUsers() {
            return expandedMessages;
        }

        @Override
        public UserItem getItem(int pos) {
            return users.get(pos);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new MentionFilter();
            }
            return filter;
        }

        public class MentionFilter extends Filter {
            public int matchStart;
            public int matchEnd;

            /**
             * 選択後、テキストに表示する文字を指定
             **/
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                UserItem user = (UserItem) resultValue;
                // The trailing space separates the inserted mention from the text typed after it.
                return String.format("@%s ", user.getName());
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                boolean isMatched = false;
                // The match bounds are reset on every run, so 0 and 0 mean no mention was found.
                matchStart = 0;
                matchEnd = 0;
                FilterResults filterResults = new FilterResults();

                // The same users list backs the adapter and is cleared before each filtering pass.
                users.clear();
                if (!StringUtils.isEmpty(constraint)) {
                    int maxMention = TalkFragment.this.count();

                    Matcher checkEmailPattern = StringUtils.MENTION_TRIGGER_PATTERN.matcher(constraint.toString());
                    int startIndex = 0;
                    while (checkEmailPattern.find()) {
                        // The loop keeps only the last trigger match. The search for a mention
                        // then starts at that trigger's final character, so only the most recent
                        // trigger is completed.
                        startIndex = checkEmailPattern.end() - 1;
                        isMatched = true;
                    }
                    if (!isMatched)
                        return filterResults;

                    Matcher m = StringUtils.MENTION_PATTERN.matcher(constraint.toString());
                    // A mention is used only when it starts before the value returned by count().
                    if (m.find(startIndex) && m.start() < maxMention) {
                        users.clear();
                        matchStart = m.start();
                        matchEnd = m.end();
                        // The first character of the match is dropped, and the rest is lowercased
                        // to form the prefix.
                        String pre = constraint.subSequence(m.start() + 1, m.end()).toString().toLowerCase();
                        // An empty prefix, as right after typing the trigger, offers
                        // attachmentHelper unconditionally.
                        if (StringUtils.isEmpty((CharSequence) pre)) {
                            users.add(attachmentHelper);
                        } else {
                            /* ・ユーザデータにpreにあてはまる物があれば候補に追加 */
                            String imageUrl = attachmentHelper.getAccountId();
                            String name = attachmentHelper.getName();
                            String uid = attachmentHelper.getUserId();
                            if (imageUrl.startsWith(pre) ||
                                    name.startsWith(pre) ||
                                    uid.startsWith(pre)) {
                                users.add(attachmentHelper);
                            }
                        }
                    }
                }
                /* 最終的にusersListを返す */
                filterResults.values = users;
                filterResults.count = users.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty result invalidates the list rather than refreshing it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = TalkFragment.this.getLayoutInflater().inflate(R.layout.row_mention_user, parent, false);
            }
            /* users列から取り出し */
            UserItem user = getItem(position);

            /* convertViewにセットしていく */
            TextView mentionUserName = convertView.findViewById(R.id.mentionUserName);
            TextView mentionUserOrg = convertView.findViewById(R.id.mentionUserOrganization);
            ImageView avatarImage = convertView.findViewById(R.id.mentionImage);
            // Rows show the display name with the user id in angle brackets.
            mentionUserName.setText(user.getName() + " <" + user.getUserId() + ">");
            loadAvatar(user.getAvatarUrl(), avatarImage, ProfileImage.Size.SMALL.getValue(), getAvatarIconRes(user.isActive()));
            if (StringUtils.isNotEmpty(user.getOrganization())) {
                mentionUserOrg.setText(user.getOrganization());
            } else {
                // A user with no organization shows the fixed label instead of an empty line.
                mentionUserOrg.setText("非公開");
            }
            return convertView;
        }

        public MentionAdapter(Context context, int resource, List<UserItem> objects) {
            super(context, resource, objects);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The adapter ignores the objects passed to super and serves only this internal list.
            this.users = new ArrayList<>(1);
        }
    }

    private boolean isAddingMention = false;

    /**
     * Copies geocoder fields into targetAdd and strips each one that is found from the first
     * address line. Whatever text is left can become the sub-locality.
     */
    private com.pelsatix.messenger.rest.json.Request.Address fillAddress(Address rawAddress, com.pelsatix.messenger.rest.json.Request.Address targetAdd) {
        int emptyFieldCount = 0;
        String concatenationString = rawAddress.getAddressLine(0);
        // The postal mark and commas are removed before matching, so fields match the plain text.
        concatenationString = concatenationString.replace("〒", "")
                .replace("、", "")
                .replace(",", "");
        // String.valueOf turns a null field into the text "null", so a missing field is normally
        // counted as not found. The field is still copied in both branches; only the count
        // differs.
        if (concatenationString.contains(String.valueOf(rawAddress.getCountryName()))) {
            targetAdd.setCountry(rawAddress.getCountryName());
            concatenationString = concatenationString.replace(rawAddress.getCountryName(), "");
        } else {
            targetAdd.setCountry(rawAddress.getCountryName());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getPostalCode()))) {
            targetAdd.setPostalCode(rawAddress.getPostalCode());
            concatenationString = concatenationString.replace(rawAddress.getPostalCode(), "");
        } else {
            targetAdd.setPostalCode(rawAddress.getPostalCode());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getAdminArea()))) {
            targetAdd.setAdministrativeArea(rawAddress.getAdminArea());
            concatenationString = concatenationString.replace(rawAddress.getAdminArea(), "");
        } else {
            targetAdd.setAdministrativeArea(rawAddress.getAdminArea());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getSubAdminArea()))) {
            targetAdd.setSubAdministrativeArea(rawAddress.getSubAdminArea());
            concatenationString = concatenationString.replace(rawAddress.getSubAdminArea(), "");
        } else {
            targetAdd.setSubAdministrativeArea(rawAddress.getSubAdminArea());
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getLocality()))) {
            targetAdd.setLocality(rawAddress.getLocality());
            concatenationString = concatenationString.replace(rawAddress.getLocality(), "");
        } else {
            targetAdd.setLocality(rawAddress.getLocality());
            emptyFieldCount++;
        }
        // A missing sub-locality is not counted, because the leftover text may fill it below.
        if (concatenationString.contains(String.valueOf(rawAddress.getSubLocality()))) {
            targetAdd.setSubLocality(rawAddress.getSubLocality());
            concatenationString = concatenationString.replace(rawAddress.getSubLocality(), "");
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getThoroughfare()))) {
            // Thoroughfare and sub-thoroughfare are stored in NFKD form, but matching uses the raw
            // text.
            targetAdd.setThoroughfare(Normalizer.normalize(rawAddress.getThoroughfare(), Normalizer.Form.NFKD));
            concatenationString = concatenationString.replace(rawAddress.getThoroughfare(), "");
        } else {
            if (rawAddress.getThoroughfare() != null)
                targetAdd.setThoroughfare(Normalizer.normalize(rawAddress.getThoroughfare(), Normalizer.Form.NFKD));
            emptyFieldCount++;
        }
        // With sub-thoroughfare "1" and premises "2", value is "1−2", joined by the exact "−"
        // character in the literal. It matches only address lines that use that same character.
        String value = null;
        if (rawAddress.getPremises() != null && rawAddress.getSubThoroughfare() != null)
            value = rawAddress.getSubThoroughfare() + "−" + rawAddress.getPremises();
        else if (rawAddress.getSubThoroughfare() != null)
            value = rawAddress.getSubThoroughfare();
        if (concatenationString.contains(String.valueOf(value))) {
            targetAdd.setSubThoroughfare(Normalizer.normalize(value, Normalizer.Form.NFKD));
            concatenationString = concatenationString.replace(value, "");
        } else {
            if (value != null)
                targetAdd.setSubThoroughfare(Normalizer.normalize(value, Normalizer.Form.NFKD));
            emptyFieldCount++;
        }
        if (concatenationString.contains(String.valueOf(rawAddress.getFeatureName())))
            concatenationString = concatenationString.replace(rawAddress.getFeatureName(), "");

        // Leftover text becomes the sub-locality only if the geocoder gave none and at most one
        // counted field was missing. All spaces are removed from it.
        if (targetAdd.getSubLocality() == null && emptyFieldCount <= 1) {
            targetAdd.setSubLocality(concatenationString.replaceAll(" ", ""));
        }
        return targetAdd;
    }

    public void setLocation(Location location) {
        lastLocation = location;
    }

    private ViewPager2 emoticonPager;

    private ConstraintLayout emoticonArea;
    private TabLayout stampTabLayout;
    private com.google.android.material.tabs.d_2 emoticonTabMediator;
    private StampAdapter stampAdapter;
    private ViewPager2 bottomPager;
    private ConstraintLayout stampContainer;

    private TabLayout bottomTabs;

    private HashSet<UserItem> expandedMessages;
    private Pattern highlightPattern;
    private int halfScreenWidth;
    @Override
    public void onMessageRemoved(String jid) {
    }

    @Override
    public void onMessageRead(String jid, String messageId) {
    }

    @Override
    public void onKeyboardShown() {
    }

    public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

        class CarouselViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout panel;
            TextView title;
            TextView body;
            ImageView image;
            View imageProgress;
            View postbackProgress;
            LinearLayout buttonArea;
            CustomSpinner spinner;

            CarouselViewHolder(View itemView) {
                super(itemView);

                panel = itemView.findViewById(R.id.carouselPanel);
                title = itemView.findViewById(R.id.carouselTitle);
                body = itemView.findViewById(R.id.carouselBody);
                image = itemView.findViewById(R.id.carouselImage);
                imageProgress = itemView.findViewById(R.id.imageLoadingProgressBar);
                postbackProgress = itemView.findViewById(R.id.postbackProgressBar);
                buttonArea = itemView.findViewById(R.id.buttonArea);
                spinner = itemView.findViewById(R.id.spinner);
            }
        }

        private List<UrlRecord> records;

        CarouselAdapter(List<UrlRecord> records) {
            this.records = records;
        }

        @Override
        public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_panel, parent, false);
            return new CarouselViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CarouselViewHolder holder, int position) {
            UrlRecord r = records.get(position);

            // The title row collapses when there is no text, so the body moves up.
            if (StringUtils.isNotEmpty(r.getUserInfo())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(r.getUserInfo());
            } else {
                holder.title.setVisibility(View.GONE);
            }

            if (StringUtils.isNotEmpty(r.getQuery())) {
                holder.body.setText(r.getQuery());
            }

            if (StringUtils.isNotEmpty(r.getFragment())) {
                holder.image.setVisibility(View.VISIBLE);

                // The image is resized to 256x144 dp, with a broken-image drawable on failure. The
                // spinner is hidden on both success and error.
                Picasso.f()
                        .b(r.getFragment())
                        .a(ScreenUtils.dpToPx(256), ScreenUtils.dpToPx(144))
                        .j()
                        .b()
                        .b(R.drawable.ic_broken_image)
                        .into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.imageProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.imageProgress.setVisibility(View.GONE);
                            }
                        });
            } else {
                holder.imageProgress.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
            }

            // A panel is clickable only when a profile is found for the record's host.
            final Profile2 profile2 = showMainScreen().findProfile(r.getHost());
            if (profile2 != null) {
                holder.panel.setOnClickListener(new MenuActionHandler(this, profile2, holder, r));
            } else {
                // The listener is cleared because recycled holders would otherwise keep a previous
                // record's handler.
                holder.panel.setOnClickListener(null);
            }

            buildButtons(holder.buttonArea, holder.spinner, r.getScheme(), r.getPath(), r.getHost());
        }

        @Override
        public int getItemCount() {
            // A null or empty record list shows no panels.
            return CollectionChecks.isNotEmpty(records) ? records.size() : 0;
        }
    }

    private List<String> contactIds;

    private boolean autoLoad = true;
    private boolean downloadEnabled = false;

    private Map<String, String> downloadPaths = new HashMap<>();
    /**
     * Per-URL preview results are kept here so previews are not fetched again. gifCache covers
     * link previews and gifLoaded covers image previews; false means show nothing.
     */
    private HashMap<String, Boolean> gifCache = new HashMap<>();
    private HashMap<String, Boolean> gifLoaded = new HashMap<>();
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders = new HashMap<>();

    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private List<Conversation> messages;

        public MessageAdapter() {
        }

        /**
         * The list is replaced whole, and every row is rebound.
         */
        public void setMessages(List<Conversation> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Conversation message = messages.get(position);
            // Pinned messages use the system-message row type instead of the normal one.
            if (message.isPinned()) {
                return MessageViewItem.Type.SYSTEM_MESSAGE.getValue();
            } else {
                return MessageViewItem.Type.MESSAGE.getValue();
            }
        }

        @Override
        public int getItemCount() {
            // When CollectionUtils.c accepts the list, the adapter reports no rows.
            if (CollectionUtils.c(messages)) {
                return 0;
            }
            return messages.size();
        }
        public Conversation getMessage2(int position) {
            return messages.get(position);
        }
    }

}
