package com.pelsatix.messenger.view.fragment.muc;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.dao.Member2;
import com.pelsatix.messenger.dao.Reminder;
import com.pelsatix.messenger.http.UploadLimitCountException;
import com.pelsatix.messenger.http.UploadLimitSizeException;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.MentionAutoCompleteTextView;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.base.member.MemberAdapter;
import com.pelsatix.messenger.view.invite.UserItem;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.fragment.stamp.StampFragment;
import com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Fragment view for MUC room
 */

public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener, MucMessageService.SummaryListener, MucMessageService.RoomListener, MucMessageService.MessageListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {

    static final TaggedLogger LOG3 = TaggedLogger.forClass(MucFragment.class);

    /**
     * Shared by every highlightMentions call, which clears and refills it. A returned value is
     * overwritten by the next call, so use or copy it first.
     */
    private static SpannableStringBuilder EMPTY_BUILDER = new SpannableStringBuilder();

    private StampFragment stampFragment;
    private TabLayout stampTabs;
    private String imageUrl;
    private Transfer room;
    private Map<String, UserItem> candidatesById;
    private HashSet<UserItem> memberSet;
    private String currentJid;
    private int headerHeight;
    private int halfScreenWidth;
    private int menuWidth;
    private KeyboardEventLinearLayout keyboardLayout;
    private AppPreferences currentUser;
    private MentionAutoCompleteTextView messageInput;
    private View contentView;
    private int unreadCount;

    private static final String SMALL_SIZE = "small";


    private boolean dialogShown = false;
    private boolean autoScroll = true;
    /**
     * Maps each url to its resolved file path. An empty path marks a download that failed.
     */
    private Map<String, String> downloadPaths = new HashMap<>();
    private HashMap<String, Boolean> htmlLoaded = new HashMap<>();
    private HashMap<String, Boolean> gifFlags = new HashMap<>();
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> pendingHolders = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> openGraphLayouts = new HashMap<>();
    /**
     * Urls whose metadata fetch is in progress; entries are removed when the fetch completes.
     */
    private HashSet<String> loadedIds = new HashSet<>();
    private boolean fullscreenFlag = false;
    private boolean resumed;

    /**
     * Sends the content at uri to the room as a file for the given member. Errors become toasts
     * chosen by exception type.
     */
    private void uploadFile(final MemberAdapter.MemberHolder holder, final Uri uri) {
        holder.prepare();
        final String memberName = holder.getName();
        final String memberId = holder.getId();
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                InputStream stream = null;
                try {
                    stream = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri));
                    getChatService().sendFile(room.getPath(), memberName, memberId, stream);

                } catch (RuntimeException ex) {
                    throw ex;

                } catch (FileNotFoundException ex) {
                    // FileNotFoundException is an IOException, so this catch has to come before
                    // the next one. Both reach onError as IOException and show the load-file
                    // toast.
                    throw new IOException("File Not Found.", ex);

                } catch (IOException ex) {
                    throw new IOException("Can not load the image: name=temp.bitmap", ex);

                } finally {
                    // Null when openInputStream failed before a stream existed.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            LOG3.error("Closing the stream failed.", ex);
                        }
                    }
                }
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).c(new DisposableCompletableObserver() {
            @Override
            public void onError(Throwable ex) {
                if (ex instanceof UploadLimitCountException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_upload_limit_exceeded);
                } else if (ex instanceof UploadLimitSizeException || ex instanceof OutOfMemoryError) {
                    // Reached for the size-limit exception and also for running out of memory
                    // while reading the file.
                    ToastUtils.showError(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                } else if (ex instanceof IOException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_load_file);
                } else {
                    LOG3.error("Failed to send the file", ex);
                    ToastUtils.showError(getActivity(), R.string.toast_error_send_file);
                }
            }

            @Override
            public void onComplete() {
                //no-op
            }
        }));
    }

    private void sendStamp(final String stampId, final StampImageAdapter.StampImageViewHolder holder) {
        // Clicks are blocked until the send ends. Both onComplete and onError turn them back on,
        // so one tap sends at most one stamp.
        holder.button.setClickable(false);
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() {
                // A stamp goes out as a message with empty text and the stamp id.
                getChatService().sendMessage(room.getPath(), "", null, null, stampId);
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).c(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                clearImagePreview();
                // The last-used time is recorded only after a successful send.
                getNotificationService().markUsed(stampId, new Date());
                if (dialogShown) {
                    stampFragment.selectTab(0);
                } else {
                    int position = stampTabs.getSelectedTabPosition();
                    setupStampPanel(getView(), position + 1);
                }
                imageUrl = null;
                holder.button.setClickable(true);
            }

            @Override
            public void onError(Throwable e) {
                clearImagePreview();
                holder.button.setClickable(true);
                if (e instanceof XMPPNotAuthorizedException) {
                    ToastUtils.showError(getActivity(), R.string.toast_error_resend);
                } else {
                    super.onError(e);
                }
            }
        }));
    }

    private void showSendMessageDialog(String text, String placeHolder, final String messagePrefix) {
        activeDialog = new InputDialog(getMainActivity(), false);
        ((InputDialog) activeDialog).setTitle(text);
        if (StringUtils.isNotEmpty(placeHolder)) {
            ((InputDialog) activeDialog).getInputLayout().setHint(placeHolder);
        }
        ((InputDialog) activeDialog).setPositiveAction(
                new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        String message = StringUtils.normalize(((InputDialog) activeDialog).getText());
                        // Text that is empty after normalizing sends nothing, but the dialog still
                        // closes.
                        if (StringUtils.isNotEmpty(message)) {
                            // Prefix and text are joined with a single space, e.g. prefix "x" and
                            // text "y" send "x y".
                            sendMessage(messagePrefix + " " + message);
                        }

                        activeDialog.dismiss2();
                        KeyboardUtils.hideKeyboard(getMainActivity());
                        return null;
                    }
                },
                R.string.button_send_message);
        ((InputDialog) activeDialog).setNegativeAction(
                new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        activeDialog.dismiss2();
                        return null;
                    }
                });
        ((InputDialog) activeDialog).show5();
        KeyboardUtils.showKeyboard(getMainActivity());
    }

    private void showAlertWithSpinner(String title, String message, final Spinner spinner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.b(title);

        TextView view = new TextView(getContext());
        SpannableStringBuilder builder1 = new SpannableStringBuilder(message);
        view.setText(StringUtils.linkify(getContext(), builder1, view));

        // 16 is in sp, the TextView default unit. The padding below is in pixels.
        view.setTextSize(16);
        view.setTextColor(getContext().getColor(R.color.textcolor));
        view.setPadding(60, 20, 60, 40);

        builder.b(view);
        builder.d(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // OK resets the spinner to its first item. The spinner may be null when there is
                // nothing to reset.
                if (spinner != null) spinner.setSelection(0);
            }
        });

        progressDialog = builder.a();
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.show();
    }

    private void showConfirmDialog(final RestCallback callback, CharSequence message) {
        activeDialog = new ConfirmDialog(getActivity(), message);
        ((ConfirmDialog) activeDialog).setPositiveAction(
                new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog dialog) {
                        activeDialog.dismiss2();
                        // Dismissed before the callback runs. With no negative action set, only
                        // the positive button reaches the callback.
                        callback.onComplete();
                        return null;
                    }
                },
                R.string.button_send_message);

        ((ConfirmDialog) activeDialog).show2();
    }

    //Cursor position in the input window
    @Override
    public int getCount2() {
        // Returns -1 when the input has no cursor or selection.
        return messageInput.getSelectionStart();
    }

    //User auto-format when selected is done here, after user selects form suggestion window
    private void insertMention(UserItem item, int mentionEnd) {
        //Set flag, needed as having setSpan triggers a validateInputText event from input field
        fullscreenFlag = true;

        String userText = StringUtils.isNotEmpty(item.getNickname()) ? item.getNicknameLabel() : item.getNameLabel();
        // End of the mention span is one past mentionEnd plus the label length, e.g. a 4-character
        // label at 5 ends at 10 and puts the cursor at 11.
        int spancount = userText.length() + mentionEnd + 1;

        //Do not allow two mentions in same location
        if (messageInput.getText().getSpans(mentionEnd, spancount, MentionSpan.class).length > 0) {
            return;
        }
        //Set mention to value "0" if nothing has been previously typed in input field
        if (messageInput.getText().length() == 0) spancount = 0;

        messageInput.getText().setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), mentionEnd, spancount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageInput.setSelection(spancount + 1);
        messageInput.requestFocus();

        //Turn off flag from above
        fullscreenFlag = false;
    }


    //Styles message mentions
    private Spannable highlightMentions(Spannable message, java.util.List<Member2> memberList) {
        // An empty or null message returns null rather than the shared builder.
        if (StringUtils.isEmpty(message)) {
            return null;
        }
        EMPTY_BUILDER.clear();
        EMPTY_BUILDER.append(message);

        Matcher mention_start = StringUtils.MENTION_START.matcher(message);
        Matcher mention_end = StringUtils.MENTION_END.matcher(message);

        while (mention_end.find()) {
            // The start search restarts one character before each end match, so the two matches
            // may share that character.
            if (mention_start.find(mention_end.end() - 1)) {
                int mentionStart = mention_start.start();
                int mentionEnd = mention_start.end();
                // Drops the first matched character before comparing with member mention names.
                CharSequence mentionText = message.subSequence(mentionStart + 1, mentionEnd);
                String mentionString = mentionText.toString();

                UserItem mentionFound = null;
                for (Member2 member : memberList) {
                    // The first member whose mention name prefixes the text wins, so list order
                    // decides between names where one is a prefix of another.
                    if (mentionString.startsWith(member.getMentionName())) {
                        mentionFound = candidatesById.get(member.getUserId());
                        if (memberSet == null) {
                            memberSet = new HashSet<>();
                        }
                        memberSet.add(mentionFound);


                        // The span covers the marker character plus the mention name, e.g. a start
                        // at 3 and the name "ann" give 3 to 7.
                        EMPTY_BUILDER.setSpan(new MentionSpan(getContext(), R.style.MentionInputStyle), mentionStart, mentionStart + member.getMentionName().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }

            }
        }
        return EMPTY_BUILDER;
    }

    private CharSequence formatSender(String sender, CharSequence message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // No space after the colon, e.g. "ann" and "hi" give "ann:hi".
        builder.append(sender).append(":").append(message);
        return builder;
    }

    private void loadImageInto(final String url, final String id, View parentView) {
        final View view = parentView;
        final ImageView imageView = view.findViewById(R.id.imageViewContent);

        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getFileService().downloadFile(url, id);
            }
        }).done(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder value) {
                // A result arriving after the fragment left the resumed state is dropped without
                // recording a path.
                if (!isResumed()) {
                    return;
                }
                try {
                    String filePath = SystemServices.resolveFile(getActivity(), value.getFileId()).toString();
                    setImageFromPath(view, imageView, filePath);
                    downloadPaths.put(url, filePath);
                } catch (NumberFormatException e) {
                    // A file id that does not parse is handled like a failed download: the
                    // placeholder image is shown and an empty path is recorded for the url.
                    setImageFromPath(view, imageView, "");
                    downloadPaths.put(url, "");
                }
            }
        }).fail(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                setImageFromPath(view, imageView, "");
                downloadPaths.put(url, "");
            }
        }).always(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                View progressBar = view.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                view.findViewById(R.id.imageViewContent).setVisibility(View.VISIBLE);
            }
        });
    }


    private void loadImage(final String url, final String id, ImageView imageView) {
        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getFileService().downloadFile(url, id);
            }
        }).done(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder value) {
                if (!isResumed()) {
                    return;
                }
                try {
                    String filePath = SystemServices.resolveFile(getActivity(), value.getFileId()).toString();
                    setImagePath(imageView, filePath);
                    downloadPaths.put(url, filePath);
                } catch (NumberFormatException e) {
                    setImagePath(imageView, "");
                    downloadPaths.put(url, "");
                }
            }
        }).fail(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                setImagePath(imageView, "");
                downloadPaths.put(url, "");
            }
        });
    }

    private void setImageFromPath(View view, ImageView imageView, String filePath) {
        Uri uri = Uri.parse(filePath);
        File file = new File(uri.getPath());

        Bitmap drawBitmap;
        if (file.exists()) {
            // This first decode only supplies the dimensions passed to loadRotated.
            drawBitmap = BitmapFactory.decodeFile(uri.getPath());
            int width = drawBitmap.getWidth();
            int height = drawBitmap.getHeight();

            try

            {
                String path = uri.getPath();
                // On success the rotated bitmap and its own size replace the first decode. If
                // loading throws, the unrotated bitmap and size are kept.
                drawBitmap = BitmapUtils.loadRotated(path, width, height);
                width = drawBitmap.getWidth();
                height = drawBitmap.getHeight();

            } catch (IOException
                    e) {
                LOG3.error("Failed to read ExifInterface.", e);
            }
            imageView.setImageBitmap(drawBitmap);
            applyImageSize(width, height, imageView);
        } else {
            imageView.setImageDrawable(ContextCompat.c(getContext(), R.drawable.no_image));
            // The placeholder is a square a quarter of halfScreenWidth, e.g. 540 gives 135 by 135,
            // with clicks and long clicks removed.
            int size = halfScreenWidth / 4;
            applyImageSize(size, size, imageView);

            imageView.setOnClickListener(null);
            imageView.setLongClickable(false);
        }
        /*set the height of layout in order to display loading indicator*/
        ViewGroup.LayoutParams plp = imageView.getLayoutParams();
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        vlp.width = plp.width;
        vlp.height = plp.height;
        imageView.setLayoutParams(vlp);
    }

    // load the downloaded path
    private void setImagePath(ImageView imageView, String filePath) {
        Uri uri = Uri.parse(filePath);
        File file = new File(uri.getPath());

        Bitmap drawBitmap;
        if (file.exists()) {
            drawBitmap = BitmapFactory.decodeFile(uri.getPath());
            int width = drawBitmap.getWidth();
            int height = drawBitmap.getHeight();

            try {
                String path = uri.getPath();
                drawBitmap = BitmapUtils.loadRotated(path, width, height);

            } catch (IOException e) {
                LOG3.error("Failed to read ExifInterface.", e);
            }
            imageView.setImageBitmap(drawBitmap);
        } else {
            imageView.setImageDrawable(ContextCompat.c(getContext(), R.drawable.no_image));
        }

        // Made visible in every case, including when the placeholder is used.
        imageView.setVisibility(View.VISIBLE);

    }

    private void loadStamp(final String stampId, final View view) {
        final ImageView stampImage = view.findViewById(R.id.stampViewContent);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getNotificationService().fetchStamp(stampId);

            }
        }).b(Schedulers.b()).a(AndroidSchedulers.mainThread()).c(new ErrorHandlingObserver() {
            @Override
            public void onComplete() {
                // The bytes are read only after fetchStamp finished. Null falls back to the
                // emoticon icon, while a thrown error shows no_image.
                byte[] encodedByte = getNotificationService().getStampImage(stampId);
                if (encodedByte != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(encodedByte, 0, encodedByte.length);
                    stampImage.setImageBitmap(bitmap);
                } else {
                    stampImage.setImageResource(R.drawable.ic_emoticon);
                }
                /*set the height of layout in order to display loading indicator*/
                ViewGroup.LayoutParams vlp = view.getLayoutParams();
                vlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                stampImage.setLayoutParams(vlp);
                progressBar.setVisibility(View.GONE);
                stampImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Throwable e) {
                stampImage.setImageResource(R.drawable.no_image);
                progressBar.setVisibility(View.GONE);
                stampImage.setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * Fetches the metadata of the url once and adds preview rows to the holders registered for it.
     */
    private void registerHolder(final String url, MessageAdapter.MessageViewHolder holder, final int position, final UUID messageId) {
        // An empty url registers nothing and starts no fetch.
        if (StringUtils.isEmpty((CharSequence) url)) {
            return;
        }

        // Holders are kept per url and then per message id, so several messages sharing a url each
        // get a preview from one fetch.
        HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap = pendingHolders.get(url);
        if (holderMap == null) {
            holderMap = new HashMap<>();
        }

        holderMap.put(messageId, holder);
        pendingHolders.put(url, holderMap);
        // Only one metadata fetch per url runs at a time. Later holders for the same url just join
        // the map and are served by that fetch.
        if (loadedIds.contains(url)) {
            return;
        }

        loadedIds.add(url);
        getAsyncQueue().submit(new Callable<Document>() {
            @Override
            public Document call() throws Exception {

                ConnectivityManager cm = SystemServices.getConnectivityManager(getActivity());
                // No active network counts as offline. The null check keeps isConnected from being
                // called when there is no network.
                boolean offline = cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected();

                return getRegistrationService().fetchMetadata(url, headerHeight, menuWidth, halfScreenWidth, offline);
            }
        }).done(new ResultListener<Document>() {
            @Override
            public void onResult(Document result) {
                // A null result or a missing title ends here without touching the holders.
                if (result == null) return;

                String title = result.getTitle();
                if (StringUtils.isEmpty((CharSequence) title) == true) return;

                HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap = pendingHolders.get(url);
                if (holderMap == null || holderMap.size() <= 0) return;

                Set<Map.Entry<UUID, MessageAdapter.MessageViewHolder>> holderSet = holderMap.entrySet();
                for (Map.Entry<UUID, MessageAdapter.MessageViewHolder> entry : holderSet) {
                    MessageAdapter.MessageViewHolder holder = entry.getValue();
                    // Skips a holder whose messageUuid is no longer the very UUID it was
                    // registered under, as when the holder was rebound to another message.
                    if (entry.getKey() != holder.messageUuid) continue;

                    // PNG and JPEG are tested before HTML and GIF. A title matching none of them
                    // adds no row and sets no flag.
                    if (title.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                        if (canShowImage(url, true)) {
                            addUrlImageRow(result, holder.openGraphListParent, position, true, false);
                            gifFlags.put(url, true);
                        } else {
                            gifFlags.put(url, false);
                        }
                    } else if (title.matches(".*text/html.*")) {
                        if (canShowImage(url, false)) {
                            addOpenGraphRow(result, holder.openGraphListParent, position, true);
                            htmlLoaded.put(url, true);
                        } else {
                            htmlLoaded.put(url, false);
                        }
                    } else if (title.matches(".*image/gif.*")) {
                        if (canShowImage(url, true)) {
                            addUrlImageRow(result, holder.openGraphListParent, position, true, true);
                            gifFlags.put(url, true);
                        } else {
                            gifFlags.put(url, false);
                        }
                    }
                }
                // Emptied only after a usable result. A null result or empty title leaves the
                // holders registered.
                holderMap.clear();
                pendingHolders.put(url, holderMap);
            }
        }).fail(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable e) {
                LOG3.error("Could not download metadata.", e);
            }
        }).whenComplete(new CompletionListener() {
            @Override
            public void onComplete() {
                // Runs on success and failure alike, so a later registration for this url starts a
                // new fetch.
                loadedIds.remove(url);
            }
        });
    }

}
