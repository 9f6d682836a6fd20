/*
 * Shows the messages filed under one tag as a list and lets the user open, preview, re-tag and
 * delete them. newInstance stores the tag id and name as arguments, onCreateView reads them, and
 * onViewCreated computes image limits and file capabilities. Each onResume refreshes the list from
 * the room service and reloads link-preview settings and caches. TagMessageAdapter binds every
 * row, and async results are matched to the row by a per-bind UUID or a view tag, so recycled rows
 * drop stale results. Shared maps cache thumbnail paths and per-URL preview outcomes across list
 * rows and the reference dialog that createReferenceView builds for a replied-to message.
 */
package com.pelsatix.messenger.view.tag.message;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.MailMessage;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.service.FileDisabledException;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.BitmapUtils;
import android.text.TextUtils;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.chat.TalkFragment;
import com.pelsatix.messenger.view.fragment.profile.EditProfileFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.helper.ClipboardHelper;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.chat.PreviewFragment;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.CollectionUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class TagMessageFragment extends BaseFragment2 {

    /**
     * Menu group for the items this fragment adds in onCreateContextMenu. onContextItemSelected
     * handles only items in this group and passes the rest to the superclass.
     */
    private static final int CONTEXT_GROUP_ID = 0;

    private static final TaggedLogger LOG = TaggedLogger.forClass(TagMessageFragment.class);
    private static final String ARG_TAG_ID = "tagId";
    private static final String ARG_TAG_NAME = "tagName";
    /**
     * Size keys passed to EmoticonHelper.applyEmoticons: medium for row text, small for the
     * reference dialog text and xsmall for the reply preview inside a row.
     */
    private static final String SIZE_SMALL = "small";
    private static final String SIZE_MEDIUM = "medium";
    private static final String SIZE_XSMALL = "xsmall";
    private static final String EMPTY = "";
    /**
     * Lower bound in pixels used by resizeImageView. An image whose width and height are both
     * under half of this, such as 20x10, is scaled up so its shorter side becomes 60.
     */
    private static final int MIN_IMAGE_SIZE = 60;

    private String tagId;
    private String tagName;

    private TalkDateFormatter timeFormatter;
    private InlineMediaSettings filterSettings;

    private AppPreferences dataSource;

    /**
     * Pixel sizes handed to loadUrlPreview. The two OpenGraph sizes come from dimension resources
     * in onCreateView. maxImageSize is half the screen width, set in onViewCreated: for example
     * 540 on a 1080-pixel-wide display.
     */
    private int ogImageSize;
    private int ogFaviconSize;
    private int maxImageSize;

    /**
     * Progress area shown while loadTagMessages refreshes tagged messages from the server, and
     * hidden again when that request completes.
     */
    private View loadingArea;
    /**
     * Message whose view was long-pressed, read from the view tag in onCreateContextMenu and used
     * when the tagging item is chosen.
     */
    private MailMessage selectedMessage;

    private String fileId;
    private String fileName;
    /**
     * Download info fetched by downloadFile. startDownloadSave reads it, so it must be set before
     * a save starts.
     */
    private FileRestService.FileContent fileDownload;
    /**
     * Content types for which file previews are offered. It is filled in loadFileCapabilities only
     * when server-side download is on, and lazily in createReferenceView when empty.
     */
    private List<String> allowedIds;
    /**
     * Reference-message dialog built by createReferenceView. Only one is tracked at a time, and
     * onPause, the failure path and the file click handlers dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Capability flags. fileEnabled is false when checkFileEnabled throws FileDisabledException,
     * and serverSideDownload mirrors isMessageHistoryEnabled. needsLoad stays true until the first
     * refresh completes, so only early loads show the locally stored list before the server
     * refresh.
     */
    private boolean fileEnabled = true;
    private boolean serverSideDownload = false;
    private boolean needsLoad = true;

    /**
     * Maps a file message id to the local URI string of its downloaded thumbnail, or to EMPTY
     * after a failed download. Any entry, even EMPTY, stops a list row from downloading that
     * thumbnail again.
     */
    private Map<String, String> resolvedImagePaths = new HashMap<>();
    /**
     * Per-URL queues of link-preview requests that wait on one metadata fetch, keyed by the bind
     * UUID of the requesting row or dialog. They hold the row holder, the dialog card list and the
     * link's index in the message text. requestOpenGraph and requestOpenGraphInLayout fill them,
     * and the fetch result drains them.
     */
    private HashMap<String, HashMap<UUID, TalkMessageRowHolder>> pendingOgViewHolders = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> pendingOgLayouts = new HashMap<>();
    private HashMap<String, HashMap<UUID, Integer>> pendingOgPositions = new HashMap<>();
    /**
     * URLs whose metadata fetch is running for row holders. requestOpenGraphInLayout keeps its own
     * set, dialogMetadataInFlight, for dialog layouts.
     */
    private HashSet<String> metadataInFlight = new HashSet<>();
    private HashSet<String> dialogMetadataInFlight = new HashSet<>();

    /**
     * Single adapter reused for the fragment's list; refreshMessages replaces its items.
     */
    private TagMessageAdapter messageAdapter = new TagMessageAdapter();
    /**
     * Per-URL preview outcomes shared by rows and the reference dialog. True means a card can be
     * drawn from the stored preview. False means the fetch finished but the preview was not
     * allowed. A missing key means a fetch is still needed. onResume replaces both maps from the
     * contact list service.
     */
    private HashMap<String, Boolean> openGraphLoaded = new HashMap<>();
    private HashMap<String, Boolean> imageLoaded = new HashMap<>();

    private static final int ANIMATION_DURATION_MS = 100;
    /**
     * Text of the last long-pressed TextView, keyed by view id. onCreateContextMenu captures it so
     * that onContextItemSelected can copy it after the menu closes.
     */
    private final SparseArray<String> copyableTexts = new SparseArray<>();

    /**
     * Fetches download info for fileId in the background, then builds the create-document intent.
     * A 404 shows a not-found toast and other errors go to the default handler; the loading
     * message is hidden on every path.
     */
    private void downloadFile() {
        showLoadingMessage();

        getAsyncManager().submitRunnable(() -> {
            fileDownload = getChatService().getDownloadInfo(fileId);
        }).addResultListener(v -> {
            hideLoadingMessage();
            startCreateDocumentIntent();
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            public void handleError(Throwable t) {
                if (t instanceof NotFoundRestException) {
                    ToastUtils.showError(getContext(), R.string.toast_error_download_file_not_found);
                } else {
                    super.handleError(t);
                }
                hideLoadingMessage();
            }
        });
    }

    /**
     * Decides which file previews rows may offer. It is called from onViewCreated, before onResume
     * binds any rows, so the flags are set when createItemView reads them. Results go to local
     * variables first and are copied to the fields together at the end.
     */
    private void loadFileCapabilities() {
        boolean fileEnabled;
        try {
            getNetworkService().checkFileEnabled();
            fileEnabled = true;
        } catch (FileDisabledException e) {
            fileEnabled = false;
        }

        boolean isServerSideDownload = getDeviceService().isMessageHistoryEnabled();

        this.fileEnabled = fileEnabled;
        serverSideDownload = isServerSideDownload;

        // allowedIds is loaded here only when server-side download is on. Otherwise it keeps its
        // previous value, which is null on first use.
        if (isServerSideDownload) {
            this.allowedIds = getNetworkService().getAllowedDomains();
        }
    }

    /**
     * Builds an ACTION_CREATE_DOCUMENT intent for a PKCS#12 file, with fileName as the suggested
     * title.
     */
    private void startCreateDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/x-pkcs12");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
    }

    /**
     * Deletes the tag on the server, then leaves the screen. A NotFoundRestException is handled
     * like success, because the tag is already gone; other errors keep the user here with an error
     * toast.
     */
    private void removeTag() {
        getAsyncManager().submitRunnable(() -> {
            getRoomService().deleteTag(tagId);
        }).addResultListener(v -> {
            ToastUtils.show(getActivity(), R.string.toast_info_tag_removed);
            getActivity().getSupportFragmentManager().popBackStack();
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                if (t instanceof NotFoundRestException) {
                    ToastUtils.show(getActivity(), R.string.toast_info_tag_removed);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ToastUtils.showError(getActivity(), R.string.toast_error_filter_delete);
                }
            }
        });
    }

    /**
     * Shows the stored tagged messages at once while needsLoad is still true, then refreshes them
     * from the server and re-reads the local list on success. If the server reports the tag as not
     * found, the tag is removed locally and the fragment pops itself off the back stack.
     */
    private void loadTagMessages() {
        if (needsLoad) {
            refreshMessages();
        }

        loadingArea.setVisibility(View.VISIBLE);

        getAsyncManager().submitRunnable(() -> {
            getRoomService().refreshTaggedMessages(tagId);
        }).addResultListener(v -> {
            refreshMessages();
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                if (t instanceof NotFoundRestException) {
                    getRoomService().removeTag(tagId);
                    ToastUtils.showError(getActivity(), R.string.toast_error_tag_removed);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ToastUtils.showError(getActivity(), R.string.toast_error_unknown);
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Hides the loading area and clears needsLoad. Later resumes then skip the
                // immediate local refresh and update only after the server round trip.
                loadingArea.setVisibility(View.GONE);
                needsLoad = false;
            }
        });
    }

    /**
     * Reads the tagged messages for tagId from the room service and hands them to the adapter,
     * replacing the previous list.
     */
    private void refreshMessages() {
        List<MailMessage> items = getRoomService().getTaggedMessages(tagId);
        messageAdapter.setItems(items);
    }

    /**
     * Asks for confirmation before deleting the tag. The listener set with setNegativeListener
     * closes the dialog and starts removeTag.
     */
    private void confirmDeleteTag() {
        loadingView = new ConfirmDialog(this, R.string.dialog_message_confirm_delete_tag);
        ((ConfirmDialog) loadingView).setNegativeListener(dialog -> {
            loadingView.dismiss2();
            removeTag();
            return null;
        });
        ((ConfirmDialog) loadingView).show2();
    }

    /**
     * Asks the user to confirm a download. Its listener closes the dialog and calls downloadFile,
     * which relies on fileId and fileName being set.
     */
    public void getSession() {
        loadingView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_download_message);
        ((ConfirmDialog) loadingView).setNegativeListener(dialog -> {
            loadingView.dismiss2();
            downloadFile();
            return null;
        });
        ((ConfirmDialog) loadingView).show2();
    }

    /**
     * List adapter over MailMessage items. createItemView fully rebinds a row each time and resets
     * every part a previous message could have changed, because convertView may still carry
     * another message's state.
     */
    final class TagMessageAdapter extends ItemListAdapter<MailMessage> {

        private TagMessageAdapter() {
        }

        @Override
        public long getItemId(int position) {
            // Uses the record id as the stable item id.
            MailMessage item = getItems().get(position);
            return item.getRecordId();
        }

        @Override
        protected View createItemView(int position, MailMessage item, View convertView, ViewGroup parent) {
            View view = convertView;
            // The row reads these MailMessage fields as they stand. The recipient is used as a
            // user id for the avatar lookup, the profile dialog and the own-message check. The
            // thread id and MIME type identify and name an attached file, and the URI value is
            // compared with allowed and known content types.
            final String threadId = item.getRecipient();
            CharSequence displayText = getAppContainer().getUserSettings().parse(getActivity(), item.getLabel());
            final String message = item.getThreadId();
            final String fileText = item.getMimeType();
            final String replyText = item.getUri();

            // A recycled view is reused only if it has rowMessageText; any other recycled view is
            // replaced by a freshly inflated row_message.
            TextView rowMessageText = view != null ? view.findViewById(R.id.rowMessageText) : null;
            if (view == null || rowMessageText == null) {
                int layout = R.layout.row_message;
                view = getLayoutInflater().inflate(layout, parent, false);
            }

            TalkMessageRowHolder holder = TalkMessageRowHolder.get(getActivity(), view, R.layout.row_message);
            // Hides the image area and clears its tag. A pending bindFileMessage for a previous
            // message compares this tag with its own id, so clearing the tag makes that stale
            // result get dropped instead of drawn here.
            if (view.findViewById(R.id.imageViewParent) != null) {
                view.findViewById(R.id.imageViewParent).setVisibility(View.GONE);
                view.findViewById(R.id.imageViewParent).setTag(R.id.TAG_KEY_SELECTED_MESSAGE, null);
            }
            holder.avatarIcon.setVisibility(View.VISIBLE);
            holder.avatarIconRight.setVisibility(View.GONE);
            holder.messageParent.setGravity(Gravity.START | Gravity.TOP);

            boolean imagePreviewEnabled = false;
            boolean textPreviewEnabled = false;

            // A fresh UUID per bind, stored in holder.messageId below. Async callbacks compare it
            // with the holder's current id by reference and stop if the row has been rebound
            // since.
            UUID randomMessageId = UUID.randomUUID();
            // When the user is not stored locally, the user is fetched first and the avatar is
            // drawn only if the holder still shows this bind. Otherwise the avatar loads right
            // away.
            if (getSmartDeviceService().findLocalUser(threadId) == null) {
                getAsyncManager().submitRunnable(() -> {
                    getSmartDeviceService().fetchUser(threadId);
                }).addResultListener(result -> {
                    if (holder.messageId != randomMessageId) {
                        return;
                    }
                    loadProfileImage(threadId, holder.avatarIcon,
                            ProfileImage.Size.SMALL.getValue(),
                            getAvatarDrawableRes(getSmartDeviceService().findLocalUser(threadId).isStarred()));
                });
            } else {
                loadProfileImage(threadId, holder.avatarIcon,
                        ProfileImage.Size.SMALL.getValue(),
                        getAvatarDrawableRes(getSmartDeviceService().findLocalUser(threadId).isStarred()));
            }

            // Avatar taps differ by author. For the current user the profile is read locally and
            // the dialog may show an edit area. For others the user is fetched again and the
            // dialog may offer to open a talk.
            if (threadId.equals(getCurrentUserId())) {
                holder.avatarIcon.setOnClickListener(new ClickGuardListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        KeyboardUtils.hideKeyboard(getActivity());

                        // Taps while not connected to the server are ignored without feedback.
                        if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) return;

                        Message2 message = getSmartDeviceService().findLocalUser(threadId);
                        View profileView = createProfileDialog(message.getSenderName(), message.getSubject());
                        // The edit area is shown only when the device service reports a required
                        // password change.
                        if (getDeviceService().isPasswordChangeRequired() && threadId.equals(getCurrentUserId())) {
                            profileView.findViewById(R.id.editArea).setVisibility(View.VISIBLE);
                            profileView.findViewById(R.id.editArea).setOnClickListener(new ClickGuardAltListener() {
                                @Override
                                protected void onGuardedClick(View v) {
                                    // The action runs 300 ms after the tap. Connectivity is
                                    // checked again at that point, and the dialog is dismissed
                                    // only after the profile fragment has been shown.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                                ToastUtils.showError(getContext(), R.string.network_state_network_disconnected);
                                                return;
                                            }
                                            openProfile(threadId, TalkType.SUC);
                                            dismissAlertDialog();
                                        }
                                    }, 300);
                                }
                            });
                        }
                        // The shown dialog is stretched to the full window width, with its height
                        // wrapped to the content.
                        alertDialog = new android.app.AlertDialog.Builder(getActivity())
                                .setView(profileView)
                                .show();
                        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });
            } else {
                holder.avatarIcon.setOnClickListener(new ClickGuardListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        KeyboardUtils.hideKeyboard(getActivity());

                        if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) return;

                        getAsyncManager().submit(() -> getSmartDeviceService().fetchUser(threadId))
                                .addResultListener(new ResultListener<Message2>() {
                        @Override
                        public void onResult(Message2 message) {
                        View profileView = createProfileDialog(message.getSenderName(), message.getSubject());
                        // openTalk appears only when SUC is enabled and the author is someone
                        // other than the current user.
                        if (getNetworkService().isSucEnabled() && !threadId.equals(getCurrentUserId())) {
                            profileView.findViewById(R.id.openTalk).setVisibility(View.VISIBLE);
                            profileView.findViewById(R.id.openTalk).setOnClickListener(new ClickGuardAltListener() {
                                @Override
                                protected void onGuardedClick(View v) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            openMessageDetail(message.getSenderName(), message.getSubject());
                                            dismissAlertDialog();
                                        }
                                    }, 300);
                                }
                            });
                        }
                        alertDialog = new android.app.AlertDialog.Builder(getActivity())
                                .setView(profileView)
                                .show();
                        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        });
                    }
                });
            }

            // Resets the body, the backgrounds and the link-card list that a previous message may
            // have changed, then stamps the holder with this bind's id.
            holder.messageBody.setVisibility(View.VISIBLE);
            holder.messageBody.setBackgroundResource(R.drawable.message_view_other);
            holder.replyArea.setBackgroundResource(R.drawable.message_reply_view_other);
            holder.openGraphListParent.removeAllViews();
            holder.openGraphListParent.setVisibility(View.GONE);
            holder.messageId = randomMessageId;

            // The file branch runs only when both message and fileText are non-empty. Otherwise
            // the row shows displayText as text with emoticons and link previews.
            if (StringUtils.isNotEmpty(message) && StringUtils.isNotEmpty(fileText)) {
                if (fileEnabled) {
                    MimeTypeUtils.MimeType mimeType = MimeTypeUtils.getMimeTypeByExtension(fileText);

                    // There are three ways to show a file. An inline thumbnail appears when
                    // server-side download is on and the content type is allowed. A tappable link
                    // appears for allowed types, plain text by extension, PDF, or MP4 with
                    // presence sync enabled. Otherwise only the plain file name is shown. With
                    // server-side download off, an allowed type still gets the link form.
                    if (serverSideDownload && allowedIds != null && allowedIds.contains(replyText)) {
                        imagePreviewEnabled = true;

                        LinearLayout imageViewParent = view.findViewById(R.id.imageViewParent);
                        imageViewParent.setVisibility(View.VISIBLE);
                        imageViewParent.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        holder.imageContent.setVisibility(View.GONE);
                        holder.messageBody.setVisibility(View.GONE);
                        imageViewParent.setGravity(Gravity.START);

                        boolean needsBind;
                        // If the id is cached, an existing file is drawn from the cached path;
                        // otherwise loadThumbnail gets EMPTY. Either way no new download starts,
                        // and only ids absent from resolvedImagePaths are bound.
                        String cachedImagePath = resolvedImagePaths.get(message);
                        if (cachedImagePath != null) {
                            final Uri imageUri = Uri.parse(cachedImagePath);
                            String path = imageUri.getPath();
                            if (!new File(path).exists()) {
                                loadThumbnail(imageViewParent, holder.imageContent, EMPTY);
                                imageViewParent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                holder.imageContent.setVisibility(View.VISIBLE);
                                needsBind = false;
                            } else {
                                loadThumbnail(imageViewParent, holder.imageContent, cachedImagePath);
                                imageViewParent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                holder.imageContent.setVisibility(View.VISIBLE);
                                needsBind = false;
                            }
                        } else {
                            needsBind = true;
                        }

                        if (needsBind) {
                            bindFileMessage(message, fileText, imageViewParent);
                        }
                    } else if ((allowedIds != null && allowedIds.contains(replyText))
                            || MimeTypeUtils.MimeType.TEXT_PLAIN.equals(mimeType)
                            || MimeTypeUtils.MimeType.PDF.getValue().equals(replyText)
                            || (MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(replyText)
                            && getDeviceService().isPresenceSyncEnabled())) {
                        textPreviewEnabled = true;
                        // htmlEncode escapes the file name so that it shows as the anchor's text
                        // instead of being parsed as markup. The empty href only gives link
                        // styling; taps go to the click listener set further down.
                        displayText = Html.fromHtml("<a href=\"\">" + TextUtils.htmlEncode(fileText) + "</>");
                    } else {
                        displayText = fileText;
                    }
                } else {
                    displayText = fileText;
                }

                holder.messageText.setText(displayText);
            } else {
                Spannable emoticonText;
                // Plain-text content skips emoticon conversion and is copied into a spannable as
                // is.
                if (MimeTypeUtils.MimeType.TEXT_PLAIN.getValue().equals(replyText)) {
                    emoticonText = new SpannableStringBuilder().append(displayText);
                } else {
                    emoticonText = EmoticonHelper.applyEmoticons(getActivity(), displayText, SIZE_MEDIUM);
                }
                // linkPosition counts every extracted link, drawn or not, so cards keep link
                // order. Example: links A and B are fetched and B's card arrives first, so it is
                // appended at index 0. A's card then comes with position 0 and is inserted before
                // it, because the list already has one child.
                if (filterSettings.isImagePreviewEnabled() || filterSettings.isLinkPreviewEnabled()) {
                    List<String> links = new java.util.ArrayList<>(getContactListService().extractUrls(emoticonText, filterSettings.getPattern()));
                    int linkPosition = 0;
                    for (final String link : links) {
                        // Cached outcomes draw at once without animation; unknown links are queued
                        // with requestOpenGraph under this bind's UUID.
                        if (openGraphLoaded.containsKey(link)) {
                            if (openGraphLoaded.get(link)) {
                                final Document m = getContactListService().findUrlPreview(link);
                                addOpenGraphCard(m, holder.openGraphListParent, linkPosition, false);
                            }
                        } else if (imageLoaded.containsKey(link)) {
                            if (imageLoaded.get(link)) {
                                final Document m = getContactListService().findUrlPreview(link);
                                // The stored preview's title carries the content type, so a GIF
                                // match picks the animated card.
                                boolean isGif = m.getTitle().matches(".*image/gif.*");
                                addUrlImageCard(m, holder.openGraphListParent, linkPosition, false, isGif);
                            }
                        } else {
                            requestOpenGraph(link, holder, linkPosition, randomMessageId);
                        }
                        linkPosition++;
                    }
                }
                // linkify runs after the URLs were extracted from the emoticon text, so it does
                // not affect which previews are requested.
                emoticonText = StringUtils.linkify(getContext(), emoticonText, holder.messageText);
                holder.messageText.setText(emoticonText);
            }

            // A Credential from getTagInfo marks a reply. The row shows getKeyPem as the name and
            // then a thumbnail, a file text or emoticon text. Tapping the reply area opens
            // createReferenceView after the same 300 ms delay and connectivity check as the
            // avatar.
            Credential replyMessage = getRoomService().getTagInfo(item.getBody());
            if (replyMessage != null) {
                // Rows with a reply get a 400-pixel minimum body width. The else branch resets it
                // to 0, so a recycled row does not keep it.
                holder.messageBody.setMinimumWidth(400);
                holder.replyArea.setVisibility(View.VISIBLE);
                holder.refMessageName.setText(replyMessage.getKeyPem());
                // A non-empty salt marks a file reference. Its thumbnail is fetched by
                // bindImageMessage with the salt and IV when the algorithm value is an allowed
                // type under server-side download; otherwise the IV is shown as text.
                if (StringUtils.isNotEmpty(replyMessage.getSalt())) {
                    if (serverSideDownload && allowedIds != null && allowedIds.contains(replyMessage.getAlgorithm())) {
                        bindImageMessage(replyMessage.getSalt(), replyMessage.getIv(), holder.refFileThumbnail);
                        holder.refMessageText.setVisibility(View.GONE);
                        holder.refFileThumbnail.setVisibility(View.VISIBLE);
                    } else {
                        holder.refFileThumbnail.setVisibility(View.GONE);
                        holder.refMessageText.setText(replyMessage.getIv());
                        holder.refMessageText.setVisibility(View.VISIBLE);
                    }
                } else {
                    String replyString = replyMessage.getSecret();
                    Spannable emoticonText = EmoticonHelper.applyEmoticons(getActivity(), replyString, SIZE_XSMALL);
                    holder.refMessageText.setText(emoticonText);
                    holder.refMessageText.setVisibility(View.VISIBLE);
                    holder.refFileThumbnail.setVisibility(View.GONE);
                }
                holder.replyArea.setOnClickListener(new ClickGuardAltListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                KeyboardUtils.hideKeyboard(getActivity());
                                if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
                                    return;
                                }
                                createReferenceView(item.getSender(), replyMessage);
                            }
                        }, 300);
                    }
                });
            } else {
                holder.messageBody.setMinimumWidth(0);
                holder.replyArea.setVisibility(View.GONE);
            }

            holder.messageInfo.setGravity(Gravity.START);
            String timestamp = timeFormatter.format2(item.getReceivedAt());
            holder.messageTimestamp.setText(timestamp);
            holder.messageTimestamp.setVisibility(View.VISIBLE);
            // The author name is hidden for the current user's own messages and otherwise filled
            // from getFolder.
            if (threadId.equals(getCurrentUserId())) {
                holder.messageName.setVisibility(View.GONE);
            } else {
                holder.messageName.setVisibility(View.VISIBLE);
                holder.messageName.setText(item.getFolder());
            }

            // Both icons open TaggingFragment with the message's current categories. taggedIcon
            // replaces tagIcon when that list is non-empty.
            List<Category> messageFilters = getRoomService().getTaggedMessageList(item.getBody());
            if (messageFilters.size() != 0) {
                holder.tagIcon.setVisibility(View.GONE);
                holder.taggedIcon.setVisibility(View.VISIBLE);
                holder.taggedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageTags(item.getBody(), messageFilters);
                    }
                });
            } else {
                holder.taggedIcon.setVisibility(View.GONE);
                holder.tagIcon.setVisibility(View.VISIBLE);
                holder.tagIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageTags(item.getBody(), messageFilters);
                    }
                });
            }

            // Only one view receives the message tag per bind: imageContent for inline thumbnails,
            // messageText otherwise. onCreateContextMenu reads the tag from the long-pressed view,
            // so only that view offers the tagging item.
            if (imagePreviewEnabled) {
                holder.imageContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFileViewer(message, fileText, replyText);
                    }
                });
                holder.imageContent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, item);
            } else {
                if (textPreviewEnabled) {
                    holder.messageText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFileViewer(message, fileText, replyText);
                        }
                    });
                } else {
                    // Clearing the listener stops a recycled row from opening the previous
                    // message's file.
                    holder.messageText.setOnClickListener(null);
                }
                holder.messageText.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, item);
            }

            registerForContextMenu(holder.messageText);
            registerForContextMenu(holder.imageContent);
            return view;
        }
    }

    /**
     * Draws a local image into imageView and sizes both it and messageParent to the result. The
     * file is decoded once to learn its size, then again through decodeSampledFile; if that throws
     * IOException, the first bitmap is kept and the error logged. With no file, the no_image
     * drawable starts at maxImageSize / 4 (135 when the max is 540). resizeImageView doubles that
     * to 270x270, and clicks and long clicks are turned off.
     */
    private void loadThumbnail(final View messageParent, final ImageView imageView, final String path) {
        Uri imageUri = Uri.parse(path);
        String imagePath = imageUri.getPath();

        if (new File(imagePath).exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
            int imageWidth = myBitmap.getWidth();
            int imageHeight = myBitmap.getHeight();

            try {
                myBitmap = BitmapUtils.decodeSampledFile(imagePath, imageWidth, imageHeight);
                imageWidth = myBitmap.getWidth();
                imageHeight = myBitmap.getHeight();
            } catch (IOException e) {
                LOG.error("Failed to read ExifInterface.", e);
            }

            imageView.setImageBitmap(myBitmap);
            resizeImageView(imageWidth, imageHeight, imageView);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
            resizeImageView(maxImageSize / 4, maxImageSize / 4, imageView);
            imageView.setOnClickListener(null);
            imageView.setLongClickable(false);
        }

        // The parent takes the image view's computed size, so the image area matches the
        // thumbnail.
        ViewGroup.LayoutParams viewParams = imageView.getLayoutParams();
        ViewGroup.LayoutParams params = messageParent.getLayoutParams();
        params.width = viewParams.width;
        params.height = viewParams.height;
        messageParent.setLayoutParams(params);
    }

    /**
     * Maps an image size to a view size, preferring double the size within limits. Both sides
     * under 30 scale up so the shorter becomes MIN_IMAGE_SIZE: 20x10 gives 120x60. Both doubled
     * sides over maxImageSize fit the longer side to it: 400x300 with max 540 gives 540x405. One
     * doubled side over the limit fits that side: 300x100 gives 540x180. Otherwise the size
     * doubles: 100x80 gives 200x160.
     */
    private void resizeImageView(int imageWidth, int imageHeight, ImageView imageView) {
        int newWidth, newHeight;

        if (((imageWidth * 2) < MIN_IMAGE_SIZE) && ((imageHeight * 2) < MIN_IMAGE_SIZE)) {
            if (imageWidth > imageHeight) {
                newHeight = MIN_IMAGE_SIZE;
                newWidth = ((imageWidth * MIN_IMAGE_SIZE) / imageHeight);
            } else {
                newWidth = MIN_IMAGE_SIZE;
                newHeight = ((imageHeight * MIN_IMAGE_SIZE) / imageWidth);
            }
        } else if (((imageWidth * 2) > maxImageSize) && ((imageHeight * 2) > maxImageSize)) {
            if (imageWidth > imageHeight) {
                newWidth = maxImageSize;
                newHeight = ((imageHeight * maxImageSize) / imageWidth);
            } else {
                newHeight = maxImageSize;
                newWidth = ((imageWidth * maxImageSize) / imageHeight);
            }
        } else if ((imageWidth * 2) > maxImageSize) {
            newWidth = maxImageSize;
            newHeight = ((imageHeight * maxImageSize) / imageWidth);
        } else if ((imageHeight * 2) > maxImageSize) {
            newHeight = maxImageSize;
            newWidth = ((imageWidth * maxImageSize) / imageHeight);
        } else {
            newWidth = imageWidth * 2;
            newHeight = imageHeight * 2;
        }

        // Integer division can round a side to zero: 1000x1 with max 540 gives a height of 0. Both
        // sizes are therefore clamped to at least 1 pixel.
        if (newWidth <= 0) {
            newWidth = 1;
        }

        if (newHeight <= 0) {
            newHeight = 1;
        }

        ViewGroup.LayoutParams viewParams = imageView.getLayoutParams();
        viewParams.width = newWidth;
        viewParams.height = newHeight;
        imageView.setLayoutParams(viewParams);
    }

    /**
     * Downloads a thumbnail and draws it into messageParent's image view, which is tagged with
     * threadId first. The failure handler and the completion step check the same tag, so a view
     * rebound to another message is left alone. Success caches the resolved path. A
     * NumberFormatException from getFileUri, or a failed download, caches EMPTY, so list rows do
     * not download that id again.
     */
    private void bindFileMessage(String threadId, String mimeType, final View messageParent) {
        final ImageView imageView = messageParent.findViewById(R.id.imageViewContent);
        messageParent.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, threadId);

        getAsyncManager().submit(() -> getChatService().downloadThumbnail(threadId, mimeType))
                .addResultListener(file -> {
                    // After the fragment has paused, or once the area shows another message, the
                    // result is dropped without drawing or caching.
                    if (!isResumed() || !threadId.equals(messageParent.getTag(R.id.TAG_KEY_SELECTED_MESSAGE))) {
                        return;
                    }

                    try {
                        String imagePath = SystemServices.getFileUri(getActivity(), file.getTitle()).toString();
                        loadThumbnail(messageParent, imageView, imagePath);
                        resolvedImagePaths.put(threadId, imagePath);
                    } catch (NumberFormatException ignored) {
                        loadThumbnail(messageParent, imageView, EMPTY);
                        resolvedImagePaths.put(threadId, EMPTY);
                    }
                }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                if (!threadId.equals(messageParent.getTag(R.id.TAG_KEY_SELECTED_MESSAGE))) {
                    return;
                }
                loadThumbnail(messageParent, imageView, EMPTY);
                resolvedImagePaths.put(threadId, EMPTY);
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // The progress bar is hidden and the image shown only for the message the area
                // still belongs to.
                if (!threadId.equals(messageParent.getTag(R.id.TAG_KEY_SELECTED_MESSAGE))) {
                    return;
                }
                messageParent.findViewById(R.id.progressBar).setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Writes the previously fetched fileDownload to the Uri chosen by the user, in the background.
     * Success and failure both hide the loading message and show a toast.
     */
    private void startDownloadSave(Uri data) {
        showLoadingMessage();

        getAsyncManager().submitRunnable(() -> {
            getChatService().saveDownloadedFile(getContext(), fileDownload, data);
        }).addResultListener(v -> {
            hideLoadingMessage();
            ToastUtils.show(getContext(), R.string.toast_info_download_success);
        }).addFailureListener((FailureListener) e -> {
            ToastUtils.showError(getContext(), R.string.toast_error_download_file);
            hideLoadingMessage();
        });
    }

    /**
     * Pushes a TalkFragment through MainActivity.showFragment with 1 as its second argument;
     * showMessageTags and openProfile push their fragments the same way.
     */
    final void openMessageDetail(String threadId, String mimeType) {
        final TalkFragment talkFragment = TalkFragment.newInstance(threadId, mimeType);
        ((MainActivity) getActivity()).showFragment(talkFragment, 1);
    }

    private void showMessageTags(String mimeType, List<Category> filters) {
        final TaggingFragment taggingFragment = TaggingFragment.newInstance(mimeType, filters);
        ((MainActivity) getActivity()).showFragment(taggingFragment, 1);
    }

    /**
     * Thumbnail loader for reply previews. It works like bindFileMessage, but the tag sits on the
     * ImageView itself and setImageFromPath draws without resizing the view. There is no
     * completion step, because setImageFromPath already makes the view visible.
     */
    private void bindImageMessage(String threadId, String mimeType, final ImageView imageView) {
        imageView.setTag(R.id.TAG_KEY_SELECTED_MESSAGE, threadId);
        getAsyncManager().submit(() -> getChatService().downloadThumbnail(threadId, mimeType))
                .addResultListener(file -> {
                    if (!isResumed() || !threadId.equals(imageView.getTag(R.id.TAG_KEY_SELECTED_MESSAGE))) {
                        return;
                    }

                    try {
                        String imagePath = SystemServices.getFileUri(getActivity(), file.getTitle()).toString();
                        setImageFromPath(imageView, imagePath);
                        resolvedImagePaths.put(threadId, imagePath);
                    } catch (NumberFormatException ignored) {
                        setImageFromPath(imageView, EMPTY);
                        resolvedImagePaths.put(threadId, EMPTY);
                    }
                }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
                    @Override
                    protected void handleError(Throwable t) {
                        if (!threadId.equals(imageView.getTag(R.id.TAG_KEY_SELECTED_MESSAGE))) {
                            return;
                        }
                        setImageFromPath(imageView, EMPTY);
                        resolvedImagePaths.put(threadId, EMPTY);
                    }
                });
    }

    /**
     * Draws a local file, or the no_image placeholder, without changing the view size, and makes
     * the view visible on both paths. The file is decoded twice, as in loadThumbnail, and the
     * first bitmap is kept if the sampled decode fails.
     */
    private void setImageFromPath(ImageView imageView, String path) {
        Uri imageUri = Uri.parse(path);
        String imagePath = imageUri.getPath();
        if (new File(imagePath).exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
            int imageWidth = myBitmap.getWidth();
            int imageHeight = myBitmap.getHeight();

            try {
                myBitmap = BitmapUtils.decodeSampledFile(imagePath, imageWidth, imageHeight);
            } catch (IOException e) {
                LOG.error("Failed to read ExifInterface.", e);
            }

            imageView.setImageBitmap(myBitmap);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
        }

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Inserts a link-preview card at position, or appends it when the list has too few children.
     * Previews missing the author or language, used as title and site name, are skipped. Tapping
     * the card opens getUid in a browsable ACTION_VIEW activity. The thumbnail and content bytes
     * become the image and favicon, each hidden when empty. isImage animates the card height from
     * 0 to open_graph_image_size over 100 ms; callers pass true for fresh previews and false for
     * cached ones.
     */
    private void addOpenGraphCard(final Document m, final LinearLayout opGraphCardList,
                                  final int position, final boolean isImage) {
        if (m == null || StringUtils.isEmpty(m.getAuthor()) || StringUtils.isEmpty(m.getLanguage())) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.row_open_graph, null);
        if (opGraphCardList.getChildCount() > position) {
            opGraphCardList.addView(view, position);
        } else {
            opGraphCardList.addView(view);
        }
        opGraphCardList.setVisibility(View.VISIBLE);
        final LinearLayout opGraphParent = view.findViewById(R.id.openGraphParent);
        final View opGraphImageParent = view.findViewById(R.id.openGraphImageView);
        final ImageView opGraphImage = view.findViewById(R.id.openGraphImage);
        final ImageView opGraphFavicon = view.findViewById(R.id.openGraphFavicon);
        TextView title = view.findViewById(R.id.openGraphTitle);
        title.setText(m.getAuthor());

        if (StringUtils.isEmpty(m.getSummary())) {
            view.findViewById(R.id.openGraphDescription).setVisibility(View.GONE);
        } else {
            TextView description = view.findViewById(R.id.openGraphDescription);
            description.setText(m.getSummary());
        }

        TextView siteName = view.findViewById(R.id.openGraphSiteName);
        siteName.setText(m.getLanguage());

        opGraphParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(m.getUid()));
                startActivity(intent);
            }
        });

        byte[] imageData = m.getThumbnail();
        if (imageData != null && imageData.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            opGraphImage.setImageBitmap(bitmap);
            opGraphImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            opGraphImageParent.setVisibility(View.VISIBLE);
        } else {
            opGraphImageParent.setVisibility(View.GONE);
        }

        byte[] faviconData = m.getContent();
        if (faviconData != null && faviconData.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(faviconData, 0, faviconData.length);
            opGraphFavicon.setImageBitmap(bitmap);
            opGraphFavicon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            opGraphFavicon.setVisibility(View.VISIBLE);
        } else {
            opGraphFavicon.setVisibility(View.GONE);
        }

        opGraphParent.setVisibility(View.VISIBLE);

        if (isImage) {
            final ViewGroup.LayoutParams params = opGraphParent.getLayoutParams();
            params.height = 0;

            // getDimension returns pixels as a float, which is truncated here for the animator.
            int finalHeight = (int) getResources().getDimension(R.dimen.open_graph_image_size);
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, finalHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.height = (Integer) animation.getAnimatedValue();
                    opGraphParent.setLayoutParams(params);
                }
            });

            valueAnimator.setDuration(ANIMATION_DURATION_MS).start();
        }
    }

    /**
     * Adds a card that shows a previewed image and opens its URL on tap. GIF bytes become a
     * GifDrawable sized from its intrinsic size; other bytes are decoded with decodeSampledBytes,
     * bounded by maxImageSize. Both are then sized by resizeImageView. A GIF that fails to decode
     * is logged, and the method returns before the click handling and the animation.
     */
    private void addUrlImageCard(final Document document, final LinearLayout opGraphCardList, final int position,
                                 boolean isAnimate, boolean isGif) {
        opGraphCardList.setVisibility(View.VISIBLE);
        ViewGroup imageView = (ViewGroup) getLayoutInflater().inflate(R.layout.row_url_image, null);
        imageView.setVisibility(View.VISIBLE);

        if (opGraphCardList.getChildCount() > position) {
            opGraphCardList.addView(imageView, position);
        } else {
            opGraphCardList.addView(imageView);
        }

        ImageView opGraphImage = imageView.findViewById(R.id.urlImage);
        GifImageView opGraphGifImage = imageView.findViewById(R.id.gifImageView);
        final int imageHeight;
        if (isGif) {
            GifDrawable gifFromBytes;
            try {
                gifFromBytes = new GifDrawable(document.getThumbnail());
                opGraphGifImage.setImageDrawable(gifFromBytes);
                opGraphGifImage.setVisibility(View.VISIBLE);
                resizeImageView(gifFromBytes.getIntrinsicWidth(), gifFromBytes.getIntrinsicHeight(), opGraphGifImage);
                imageHeight = opGraphGifImage.getLayoutParams().height;
            } catch (IOException e) {
                LOG.error("Could not convert gif image to drawable.", e);
                return;
            }
        } else {
            byte[] imageData = document.getThumbnail();
            Bitmap bitmap = BitmapUtils.decodeSampledBytes(imageData, maxImageSize);
            int imageWidth = bitmap.getWidth();
            int imageHeightTemp = bitmap.getHeight();

            opGraphImage.setImageBitmap(bitmap);
            opGraphImage.setVisibility(View.VISIBLE);
            resizeImageView(imageWidth, imageHeightTemp, opGraphImage);
            imageHeight = opGraphImage.getLayoutParams().height;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(document.getUid()));
                startActivity(intent);
            }
        });

        if (isAnimate) {
            int borderSize = getResources().getDimensionPixelSize(R.dimen.open_graph_border);
            // The animation target is the resized image height plus one border above and one
            // below. Example: height 405 with a 2-pixel border animates the parent to 409.
            final int finalHeight = imageHeight + (2 * borderSize);
            final View urlImageParent = imageView.findViewById(R.id.urlImageParent);
            final ViewGroup.LayoutParams params = urlImageParent.getLayoutParams();
            params.height = 0;

            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, finalHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.height = (Integer) animation.getAnimatedValue();
                    urlImageParent.setLayoutParams(params);
                }
            });

            valueAnimator.setDuration(ANIMATION_DURATION_MS).start();
        }
    }

    /**
     * Queues a row for the preview of url and runs at most one fetch per URL at a time. The holder
     * and link index are stored under the bind UUID before the in-flight check. A second row that
     * asks for the same URL during a fetch is therefore served by that fetch, whose result reads
     * the queues only when it arrives.
     */
    private void requestOpenGraph(final String url, final TalkMessageRowHolder holder, final int linkPosition, UUID messageId) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        HashMap<UUID, TalkMessageRowHolder> pendingHolders = pendingOgViewHolders.get(url);
        if (pendingHolders == null) {
            pendingHolders = new HashMap<>();
        }
        pendingHolders.put(messageId, holder);
        pendingOgViewHolders.put(url, pendingHolders);
        HashMap<UUID, Integer> pendingPositions = pendingOgPositions.get(url);
        if (pendingPositions == null) {
            pendingPositions = new HashMap<>();
        }
        pendingPositions.put(messageId, linkPosition);
        pendingOgPositions.put(url, pendingPositions);

        if (metadataInFlight.contains(url)) {
            return;
        }

        metadataInFlight.add(url);

        // The offline state (no active network, or one that is not connected) is passed to
        // loadUrlPreview along with the OpenGraph image, favicon and maximum image sizes.
        getAsyncManager().submit(() -> {
            final ConnectivityManager connectivityManager = SystemServices.getConnectivityManager(getActivity());
            boolean isOffline = connectivityManager.getActiveNetworkInfo() == null ||
                    !connectivityManager.getActiveNetworkInfo().isConnected();
            return getContactListService().loadUrlPreview(url, ogImageSize, ogFaviconSize, maxImageSize, isOffline);
        }).addResultListener(new ResultListener<Document>() {
            @Override
            public void onResult(Document document) {
                // A null document or an empty type leaves the queues as they are, and a failure
                // leaves them too. Rows still waiting are then served by the next fetch for that
                // URL.
                if (document == null) {
                    return;
                }

                // The document title holds the content type, which picks the card. PNG or JPEG
                // gives an image card, HTML an OpenGraph card and GIF an animated image card.
                // Other types draw nothing and record no outcome, so later binds request them
                // again.
                String imageType = document.getTitle();

                if (StringUtils.isEmpty(imageType)) {
                    return;
                }

                HashMap<UUID, TalkMessageRowHolder> pendingHolders = pendingOgViewHolders.get(url);
                if (pendingHolders == null || pendingHolders.size() <= 0) {
                    return;
                }

                for (HashMap.Entry<UUID, TalkMessageRowHolder> pendingHolder : pendingHolders.entrySet()) {
                    TalkMessageRowHolder h = pendingHolder.getValue();

                    // skip holders that have been reused for another message meanwhile
                    if (pendingHolder.getKey() != h.messageId) {
                        continue;
                    }
                    // The position recorded for this bind decides where the card goes among the
                    // row's cards.
                    int cardPosition = pendingOgPositions.get(url).get(pendingHolder.getKey());

                    if (imageType.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                        // isOpenGraphAllowed consults the filter settings. A disallowed URL is
                        // cached as false, so later binds skip both the card and the fetch.
                        boolean imageAllowed = isOpenGraphAllowed(url, true);
                        if (imageAllowed) {
                            addUrlImageCard(document, h.openGraphListParent, cardPosition, true, false);
                            imageLoaded.put(url, true);
                        } else {
                            imageLoaded.put(url, false);
                        }
                    } else if (imageType.matches(".*text/html.*")) {
                        boolean opengraphAllowed = isOpenGraphAllowed(url, false);
                        if (opengraphAllowed) {
                            addOpenGraphCard(document, h.openGraphListParent, cardPosition, true);
                            openGraphLoaded.put(url, true);
                        } else {
                            openGraphLoaded.put(url, false);
                        }
                    } else if (imageType.matches(".*image/gif.*")) {
                        boolean opengraphAllowed = isOpenGraphAllowed(url, true);
                        if (opengraphAllowed) {
                            addUrlImageCard(document, h.openGraphListParent, cardPosition, true, true);
                            imageLoaded.put(url, true);
                        } else {
                            imageLoaded.put(url, false);
                        }
                    }
                }
                // Served entries are cleared after the loop, whether they were drawn or skipped as
                // stale; metadataInFlight is freed in the completion listener.
                pendingHolders.clear();
                pendingOgPositions.get(url).clear();
                pendingOgViewHolders.put(url, pendingHolders);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                LOG.error("Could not download metadata.", t);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                metadataInFlight.remove(url);
            }
        });
    }

    /**
     * Dialog counterpart of requestOpenGraph. Card lists are queued under a per-call UUID, and one
     * fetch per URL runs at a time, tracked in dialogMetadataInFlight. No rebind check is made,
     * since createReferenceView inflates a fresh dialog view on each call. Outcomes go to the same
     * openGraphLoaded and imageLoaded caches that the list rows use.
     */
    private void requestOpenGraphInLayout(final String url, final LinearLayout dialogOpenGraphCardList,
                                          final int linkPosition, UUID dialogOpenGraphId) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        HashMap<UUID, LinearLayout> pendingLayouts = pendingOgLayouts.get(url);
        if (pendingLayouts == null) {
            pendingLayouts = new HashMap<>();
        }
        pendingLayouts.put(dialogOpenGraphId, dialogOpenGraphCardList);
        pendingOgLayouts.put(url, pendingLayouts);

        if (dialogMetadataInFlight.contains(url)) {
            return;
        }
        dialogMetadataInFlight.add(url);

        getAsyncManager().submit(() -> {
            final ConnectivityManager connectivityManager = SystemServices.getConnectivityManager(getActivity());
            boolean isOffline = connectivityManager.getActiveNetworkInfo() == null ||
                    !connectivityManager.getActiveNetworkInfo().isConnected();
            return getContactListService().loadUrlPreview(url, ogImageSize, ogFaviconSize, maxImageSize, isOffline);
        }).addResultListener(new ResultListener<Document>() {
            @Override
            public void onResult(Document document) {
                if (document == null) {
                    return;
                }

                String imageType = document.getTitle();

                if (StringUtils.isEmpty(imageType)) {
                    return;
                }

                HashMap<UUID, LinearLayout> pendingLayouts = pendingOgLayouts.get(url);
                if (pendingLayouts == null || pendingLayouts.size() <= 0) {
                    return;
                }

                for (HashMap.Entry<UUID, LinearLayout> pendingLayout : pendingLayouts.entrySet()) {
                    LinearLayout d = pendingLayout.getValue();

                    if (imageType.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                        boolean imageAllowed = isOpenGraphAllowed(url, true);
                        if (imageAllowed) {
                            addUrlImageCard(document, d, linkPosition, true, false);
                            imageLoaded.put(url, true);
                        } else {
                            imageLoaded.put(url, false);
                        }
                    } else if (imageType.matches(".*text/html.*")) {
                        boolean opengraphAllowed = isOpenGraphAllowed(url, false);
                        if (opengraphAllowed) {
                            addOpenGraphCard(document, d, linkPosition, true);
                            openGraphLoaded.put(url, true);
                        } else {
                            openGraphLoaded.put(url, false);
                        }
                    } else if (imageType.matches(".*image/gif.*")) {
                        boolean opengraphAllowed = isOpenGraphAllowed(url, true);
                        if (opengraphAllowed) {
                            addUrlImageCard(document, d, linkPosition, true, true);
                            imageLoaded.put(url, true);
                        } else {
                            imageLoaded.put(url, false);
                        }
                    }
                }
                pendingLayouts.clear();
                pendingOgLayouts.put(url, pendingLayouts);
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                LOG.error("Could not download metadata.", t);
            }
        }).addCompletionListener(new CompletionListener() {
            @Override
            public void onComplete() {
                dialogMetadataInFlight.remove(url);
            }
        });
    }

    /**
     * Asks the contact list service whether a preview of url is allowed under the current filter
     * settings; isImage separates image previews from OpenGraph pages.
     */
    private boolean isOpenGraphAllowed(String url, boolean isImage) {
        return getContactListService().isPreviewAllowed(filterSettings, url, isImage);
    }

    public View createReferenceView(String threadId, Credential referenceMessage) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_reference_message, null);
        String referenceId = referenceMessage.getIssuer();

        getAsyncManager().submit(() -> {
            if (threadId.contains("@muc")) {
                Conversation message = getSettingsService().findMessage(threadId, referenceId);
                if (message == null) {
                    return getSettingsService().fetchMessage(threadId, referenceId);
                } else {
                    return message;
                }

            } else {
                Conversation message = getGroupService().getMessage(threadId, referenceId);
                if (message == null) {
                    return getGroupService().syncMessage(threadId, referenceId);
                } else {
                    return message;
                }
            }
        }).addResultListener(message -> {
            // A message whose isStarred is true is reported as deleted, and no dialog is shown.
            if (message.isStarred()) {
                ToastUtils.showError(getMainActivity(), R.string.toast_error_message_deleted);
                return;
            }

            String user = referenceMessage.getCertPem();

            LinearLayout dialogTextMessage = dialogView.findViewById(R.id.messageBody);
            LinearLayout imageViewParent = dialogView.findViewById(R.id.imageViewParent);
            ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
            ImageView dialogAvatarIcon = dialogView.findViewById(R.id.avatarIcon);
            TextView dialogMessageName = dialogView.findViewById(R.id.rowMessageName);
            TextView dialogMessageTimestamp = dialogView.findViewById(R.id.rowMessageTimestamp);
            RoundedImageView dialogImageContent = dialogView.findViewById(R.id.imageViewContent);
            TextView dialogMessageText = dialogView.findViewById(R.id.rowReferenceMessageText);
            LinearLayout dialogOpenGraphCardList = dialogView.findViewById(R.id.openGraphListParent);
            // The avatar falls back to ic_person when the user is not stored locally; otherwise
            // getAvatarDrawable picks one from the stored flag.
            int defaultAvatar = R.drawable.ic_person;
            Message2 messageUser = getSmartDeviceService().findLocalUser(user);
            if (messageUser != null) {
                defaultAvatar = getAvatarDrawable(messageUser.isStarred());
            }
            loadProfileImage(user, dialogAvatarIcon, ProfileImage.Size.SMALL.getValue(), defaultAvatar);

            dialogMessageName.setText(referenceMessage.getKeyPem());

            dialogMessageTimestamp.setText(timeFormatter.format2(message.getCreatedAt()));

            boolean isImagePreviewProcessed = false;

            // A non-empty receiver marks a file message. Its status, receiver and color values act
            // as file name, message id and content type, in the same three-way choice the list
            // rows make.
            if (StringUtils.isNotEmpty(message.getReceiver())) {
                progressBar.setVisibility(View.VISIBLE);

                final String fileId = message.getStatus();
                final String fileMessageId = message.getReceiver();
                final String fileType = message.getColor();

                if (fileEnabled) {
                    // allowedIds may still be null or empty if server-side download was off in
                    // loadFileCapabilities, so it is fetched here before the checks.
                    if (CollectionUtils.isEmpty(allowedIds)) {
                        allowedIds = getNetworkService().getAllowedDomains();
                    }

                    MimeTypeUtils.MimeType mimeType = MimeTypeUtils.getMimeTypeByExtension(fileId);

                    if (serverSideDownload && allowedIds != null && allowedIds.contains(fileType)) {
                        dialogTextMessage.setVisibility(View.GONE);
                        imageViewParent.setVisibility(View.VISIBLE);
                        dialogImageContent.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        isImagePreviewProcessed = true;

                        boolean needsBind;
                        String cachedImagePath = resolvedImagePaths.get(fileMessageId);
                        if (cachedImagePath != null) {
                            final Uri imageUri = Uri.parse(cachedImagePath);
                            String path = imageUri.getPath();
                            // Unlike list rows, a cached path whose file no longer exists triggers
                            // a new download here.
                            if (!new File(path).exists()) {
                                needsBind = true;
                            } else {
                                loadThumbnail(imageViewParent, dialogImageContent, cachedImagePath);
                                progressBar.setVisibility(View.GONE);
                                dialogImageContent.setVisibility(View.VISIBLE);
                                needsBind = false;
                            }
                        } else {
                            needsBind = true;
                        }

                        if (needsBind) {
                            bindFileMessage(fileMessageId, fileId, imageViewParent);
                        }

                        // The tracked dialog is dismissed before the viewer fragment is shown.
                        imageViewParent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                openFileViewer(fileMessageId, fileId, fileType);
                            }
                        });
                    } else if ((allowedIds != null && allowedIds.contains(fileType)) ||
                            MimeTypeUtils.MimeType.TEXT_PLAIN.equals(mimeType) ||
                            MimeTypeUtils.MimeType.PDF.equals(mimeType) ||
                            (MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(fileType) &&
                                    getDeviceService().isPresenceSyncEnabled())) {
                        dialogMessageText.setText(Html.fromHtml("<a href=\"\">" + TextUtils.htmlEncode(fileId) + "</>"));
                        dialogTextMessage.setVisibility(View.VISIBLE);
                        imageViewParent.setVisibility(View.GONE);

                        dialogTextMessage.setOnClickListener(new ClickGuardListener() {
                            @Override
                            protected void onGuardedClick(View v) {
                                dialog.dismiss();
                                openFileViewer(fileMessageId, fileId, fileType);
                            }
                        });
                    } else {
                        dialogMessageText.setText(fileId);
                        dialogTextMessage.setVisibility(View.VISIBLE);
                        imageViewParent.setVisibility(View.GONE);
                    }
                } else {
                    dialogMessageText.setText(fileId);
                    dialogTextMessage.setVisibility(View.VISIBLE);
                    imageViewParent.setVisibility(View.GONE);
                }

            } else {
                dialogTextMessage.setVisibility(View.VISIBLE);
                imageViewParent.setVisibility(View.GONE);
                String refMessage = message.getSender();
                Spannable emoticonText = EmoticonHelper.applyEmoticons(getActivity(), refMessage, SIZE_SMALL);

                // Link previews follow the row logic, but each unknown link queues the dialog's
                // card list under a fresh UUID.
                if (filterSettings.isImagePreviewEnabled() || filterSettings.isLinkPreviewEnabled()) {
                    List<String> links = new java.util.ArrayList<>(getContactListService().extractUrls(emoticonText, filterSettings.getPattern()));
                    int linkPosition = 0;
                    for (final String link : links) {
                        if (openGraphLoaded.containsKey(link)) { // cached open graph
                            if (openGraphLoaded.get(link)) {
                                final Document doc = getContactListService().findUrlPreview(link);
                                addOpenGraphCard(doc, dialogOpenGraphCardList, linkPosition, false);
                            }
                        } else if (imageLoaded.containsKey(link)) { // cached image
                            if (imageLoaded.get(link)) {
                                final Document doc = getContactListService().findUrlPreview(link);
                                boolean isGif = doc.getTitle().matches(".*image/gif.*");
                                addUrlImageCard(doc, dialogOpenGraphCardList, linkPosition, false, isGif);
                            }
                        } else { // metadata request
                            UUID dialogOpenGraphId = UUID.randomUUID();
                            requestOpenGraphInLayout(link, dialogOpenGraphCardList, linkPosition, dialogOpenGraphId);
                        }
                        linkPosition++;
                    }
                }

                emoticonText = StringUtils.linkify(getContext(), emoticonText, dialogMessageText);
                dialogMessageText.setText(emoticonText);
                dialogMessageText.setVisibility(View.VISIBLE);
                dialogMessageText.setMovementMethod(LinkMovementMethod.getInstance());
                // A long press copies the whole displayed text and confirms with a toast;
                // returning true consumes the long press.
                dialogMessageText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardHelper.copyTextToClipboard(dialogMessageText.getText().toString(),
                                getActivity());
                        ToastUtils.show(getContext(), R.string.toast_info_copied);
                        return true;
                    }
                });
            }

            // Image previews use DialogTheme, and both variants get the reply_dialog_background
            // window background after showing.
            if (isImagePreviewProcessed) {
                dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                        .setView(dialogView)
                        .show();
            } else {
                dialog = new AlertDialog.Builder(getActivity())
                        .setView(dialogView)
                        .show();
            }
            dialog.getWindow().
                    setBackgroundDrawable(getContext().
                            getDrawable(R.drawable.reply_dialog_background));
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable t) {
                // Any dialog tracked from an earlier call is dismissed before the error toast; a
                // not-found error is reported as a deleted message.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (t instanceof NotFoundRestException) {
                    ToastUtils.showError(getMainActivity(), R.string.toast_error_message_deleted);
                } else {
                    ToastUtils.showError(getMainActivity(), R.string.toast_error_unknown);
                }
                LOG.error("Cannot show the original message.", t);
            }
        });

        return dialogView;
    }

    private void openProfile(String threadId, TalkType talkType) {
        final EditProfileFragment editFragment = EditProfileFragment.newInstance(threadId, talkType);
        ((MainActivity) getActivity()).showFragment(editFragment, 1);
    }

    /**
     * Pushes a PreviewFragment for the file; this showFragment call has no second argument, unlike
     * the other navigation helpers.
     */
    private void openFileViewer(String messageId, String mimeType, String contentType) {
        PreviewFragment args = PreviewFragment.newInstance(messageId, mimeType, contentType);
        ((MainActivity) getActivity()).showFragment(args);
    }

    /**
     * Returns ic_bot when the flag is true and ic_person otherwise.
     */
    protected int getAvatarDrawable(boolean isBot) {
        int defaultAvatar;
        if (isBot) {
            defaultAvatar = R.drawable.ic_bot;
        } else {
            defaultAvatar = R.drawable.ic_person;
        }
        return defaultAvatar;
    }

    /**
     * The tagging item opens TaggingFragment for selectedMessage with its current categories. The
     * rowMessageText item copies the text captured for that view in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CONTEXT_GROUP_ID) {
            int itemId = item.getItemId();
            switch (itemId) {
                case R.id.contextItemTaggingMessage:
                    List<Category> filters = getRoomService().getTaggedMessageList(selectedMessage.getBody());
                    showMessageTags(selectedMessage.getBody(), filters);
                    return true;
                case R.id.rowMessageText:
                    String message = copyableTexts.get(R.id.rowMessageText);
                    ClipboardHelper.copyTextToClipboard(message, getContext());
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Captures the long-pressed TextView's text and its message tag before the menu shows. The
     * tagging item is added only for views that carry a message, and only while the server is
     * connected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        boolean networkAvailable = getNetworkState() == NetworkStatus.State.SERVER_CONNECTED;

        if (v instanceof TextView) {
            String copyableText = ((TextView) v).getText().toString();
            copyableTexts.put(v.getId(), copyableText);
        }

        selectedMessage = (MailMessage) v.getTag(R.id.TAG_KEY_SELECTED_MESSAGE);

        if (selectedMessage != null && networkAvailable) {
            menu.add(CONTEXT_GROUP_ID,
                    R.id.contextItemTaggingMessage,
                    0,
                    (String) getResources().getText((R.string.menu_tag)));
        }
    }

    /**
     * Clears whatever the superclass call added, then inflates the tag menu, so only its items
     * appear.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.tag, menu);
    }

    /**
     * Reads the arguments set by newInstance; the bundle is used without a null check, so the
     * fragment is expected to be created through newInstance. It also stores the OpenGraph image
     * and favicon sizes in pixels for loadUrlPreview.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        tagId = bundle.getString(ARG_TAG_ID);
        tagName = bundle.getString(ARG_TAG_NAME);

        View view = inflater.inflate(R.layout.fragment_tag, container, false);

        loadingArea = view.findViewById(R.id.latestTaggedMessageLoadingArea);

        this.ogImageSize = getResources().getDimensionPixelSize(R.dimen.open_graph_image_size);
        this.ogFaviconSize = getResources().getDimensionPixelSize(R.dimen.open_graph_favicon_size);

        return view;
    }

    /**
     * Home pops the back stack and returns true. tagDelete starts the confirmation but still falls
     * through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        } else if (itemId == R.id.tagDelete) {
            confirmDeleteTag();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses an open reference dialog so it is not left showing while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Refreshes the list, then reloads the filter settings and both preview caches from the
     * contact list service. This replaces any outcomes recorded since the last resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadTagMessages();
        filterSettings = getSyncService().loadSettings();
        openGraphLoaded = getContactListService().getDisabledUrlPreviews(filterSettings);
        imageLoaded = getContactListService().getEnabledUrlPreviews(filterSettings);
    }

    /**
     * maxImageSize is half the display width in pixels, for example 540 on a 1080-pixel display,
     * and resizeImageView uses it as the cap for thumbnails and link images. loadFileCapabilities
     * runs here, so its flags are ready before onResume leads to binding.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.maxImageSize = size.x / 2;

        loadFileCapabilities();

        getSupportActionBarCompat().setTitle(tagName);
        setListAdapter(messageAdapter);

        dataSource = getMainActivity().getAppPreferences();

        timeFormatter = new TalkDateFormatter(getActivity());
        timeFormatter.updateBoundaries();
    }

    /**
     * Creates the fragment with both values stored in its argument bundle. Each value is checked
     * with ArgumentValidator.checkNotNull before anything is built.
     */
    public static TagMessageFragment newInstance(String tagId, String tagName) {
        ArgumentValidator.checkNotNull(tagId, "tagId");
        ArgumentValidator.checkNotNull(tagName, "tagName");

        Bundle bundle = new Bundle();
        bundle.putString(ARG_TAG_ID, tagId);
        bundle.putString(ARG_TAG_NAME, tagName);
        TagMessageFragment fragment = new TagMessageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
