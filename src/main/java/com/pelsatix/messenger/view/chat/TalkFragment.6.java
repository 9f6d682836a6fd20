package com.pelsatix.messenger.view.chat;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.XMPPNotAuthorizedException;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Attachment;
import com.pelsatix.messenger.dao.Reminder;
import com.pelsatix.messenger.dao.Stamp;
import com.pelsatix.messenger.http.UploadLimitCountException;
import com.pelsatix.messenger.http.UploadLimitSizeException;
import com.pelsatix.messenger.rest.RestCallback;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Response.UseTimeMessage;
import com.pelsatix.messenger.rest.service.FileRestService;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.screen.group.MucDetailScreen;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

/**
 * Chat screen for the conversation with talkJid. It takes message, user, presence and keyboard
 * events, and menu clicks.
 */
public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener,
        UserService.UserListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener,
        PresenceService.PresenceListener, MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    static final TaggedLogger LOG = TaggedLogger.forClass(TalkFragment.class);

    private FileRestService.FileContent downloadTask;
    private StampAdapter stampAdapter;
    private ViewPager2 bottomPager;
    private ConstraintLayout stampContainer;
    private TabLayout bottomTabs;
    private String pendingStampId;
    private TabLayoutMediator mainTabListener;
    private String talkJid;
    private com.google.android.gms.location.k locationClient;
    private int lastVisibleItemPosition;
    private AppPreferences chatSession;
    String currentMediaId;
    private int halfScreenWidth;
    private String currentText;
    private boolean emoticonDrawerOpen = false;
    private boolean hasStampHistory = false;
    /**
     * Maps a message id to the image path found for it. The path is empty when the lookup failed.
     */
    private Map<String, String> downloadPaths = new HashMap<>();
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders = new HashMap<>();
    private boolean emoticonReady = false;
    private final int messageOffset;

    private void setupStampPanel(View view, int selectPostion) {
        // Nothing is bound while the drawer is closed, so the fields set below keep their earlier
        // values.
        if (!emoticonDrawerOpen) return;

        final List stamps = getNotificationService().getStamps();
        // An empty or null stamp list marks the emoticon panel as not ready and builds no tabs.
        if (CollectionUtils.isEmpty(stamps)) {
            emoticonReady = false;
            return;
        }

        stampContainer = view.findViewById(R.id.stampArea);
        bottomPager = view.findViewById(R.id.viewPagerStamp);
        bottomTabs = view.findViewById(R.id.stampTab);
        final ImageButton switchEmoticonBtn = view.findViewById(R.id.buttonSwitchEmoticon);
        final ImageButton switchStampBtn = view.findViewById(R.id.buttonSwitchStamp);

        switchStampBtn.setVisibility(View.VISIBLE);
        switchStampBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStampPanel();
                showStampPanel();
            }
        });

        switchEmoticonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStickerPanel();
                showEmoticonPanel();
            }
        });

        final StampAdapter.StampClickListener stampClickListener = new StampAdapter.StampClickListener() {
            @Override
            public void onStampTapped(Stamp stamp, StampImageAdapter.StampImageViewHolder viewHolder) {
                // A tap on the stamp whose id equals pendingStampId sends it. A tap on any other
                // stamp only shows it.
                if (stamp.getStampId().equals(pendingStampId)) {
                    sendStamp(stamp.getStampId(), viewHolder);
                } else {
                    showStamp(stamp, viewHolder);
                }
            }

            @Override
            public void onStampDoubleTapped(Stamp stamp, StampImageAdapter.StampImageViewHolder viewHolder) {
                // A double tap sends at once and drops any reply target and preview first.
                clearReply();
                clearPreview();
                sendStamp(stamp.getStampId(), viewHolder);
            }
        };

        stampAdapter = new StampAdapter(getContext(), stamps, stampClickListener);
        hasStampHistory = !CollectionUtils.isEmpty(getNotificationService().getHistoryStamps());
        bottomPager.setAdapter(stampAdapter);
        mainTabListener = new TabLayoutMediator(bottomTabs, bottomPager, (tab, position) -> {
            final LayoutInflater layoutInflater = getLayoutInflater();
            Bitmap bm = null;
            final View tabView = layoutInflater.inflate(R.layout.pager_stamp_tab, null);

            // With a history tab, tab 0 shows history and tab n shows stamps.get(n - 1), so tab 3
            // maps to stamps.get(2). Without history, tab n maps straight to stamps.get(n).
            if (this.hasStampHistory) {
                if (position > 0) {
                    Attachment stamp = (Attachment) stamps.get(position -1);
                    bm = BitmapFactory.decodeByteArray(stamp.getData(), 0, stamp.getData().length);
                }
            } else {
                Attachment stamp = (Attachment) stamps.get(position);
                bm = BitmapFactory.decodeByteArray(stamp.getData(), 0, stamp.getData().length);
            }

            // A null bitmap means tab 0 of a panel with history, or stamp data that failed to
            // decode. The history tab gets ic_history and every other fallback gets ic_emoticon.
            if (bm == null) {
                if (this.hasStampHistory && position == 0) {
                    ((ImageView) tabView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_history);
                } else {
                    ((ImageView) tabView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_emoticon);
                }
            } else {
                ((ImageView) tabView.findViewById(R.id.icon)).setImageBitmap(bm);
            }

            tab.setCustomView(tabView);
        });

        mainTabListener.attach();
        // getTabAt returns null for an index outside the tab range, so the caller must pass a
        // valid tab position or requireNonNull throws.
        Objects.requireNonNull(bottomTabs.getTabAt(selectPostion)).select();
    }

    /**
     * Publishes presence for jid off the main thread. The callback is told the result on the main
     * thread.
     */
    private void checkUseTime(final String jid, final RestCallback callback) {

        DisposableManager.addDisposable(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        TalkFragment.this.getPresenceService().publishPresence(jid);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver () {
                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // onError always reaches the callback first. On a 403 WARNING, the confirm
                        // dialog can then call onComplete on the same callback, so callers may get
                        // both.
                        callback.onError();
                        if (error instanceof RestErrorException) {
                            HttpStatus httpStatus = ((RestErrorException) error).getHttpStatus();
                            switch (httpStatus) {
                                case FORBIDDEN:
                                    try {
                                        String response = ((RestErrorException) error).getErrorResponseString();
                                        ObjectMapper mapper = new ObjectMapper();
                                        UseTimeMessage checkTimeWarn = mapper.readValue(response, UseTimeMessage.class);

                                        // The 403 body is read as a UseTimeMessage. WARNING lets
                                        // the user go on through a confirm dialog, ERROR only
                                        // shows the text, and any other type does nothing more.
                                        switch (checkTimeWarn.getEnumType()) {
                                            case WARNING:

                                                showConfirmDialog(new RestCallback() {
                                                    @Override
                                                    public void onComplete() {
                                                        callback.onComplete();
                                                    }

                                                    @Override
                                                    public void onError() {

                                                    }
                                                }, checkTimeWarn.getError().getMessage());
                                                break;
                                            case ERROR:
                                                showTextDialog(checkTimeWarn.getError().getMessage());
                                                break;
                                            default:
                                                break;
                                        }

                                    } catch (IOException e) {
                                        LOG.error("Failed to Check UseTime.", error);
                                        ToastUtils.showDefaultToast(activityContext);
                                    }
                                    break;
                                // Statuses other than 403, and errors that are not
                                // RestErrorException, go to the default handling of
                                // ErrorHandlingObserver.
                                default:
                                    super.onError(error);
                                    break;
                            }
                        } else {
                            super.onError(error);
                        }
                    }
                }.setActivityContext(this, getAppContainer())));
    }

    /**
     * Sends the stamp to talkJid off the main thread and updates the stamp panel on the main
     * thread once it is sent.
     */
    private void sendStamp(final String stampId, StampImageAdapter.StampImageViewHolder viewHolder) {
        // Clicks stay off while the send is in flight so repeated taps cannot queue duplicate
        // sends. Both onComplete and onError turn them back on.
        viewHolder.itemView.setClickable(false);
        DisposableManager.addDisposable(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() {
                        TalkFragment.this.getStorageService().sendStampMessage(talkJid, "", false, null, stampId);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver () {
                    @Override
                    public void onComplete() {
                        clearPreview();
                        getNotificationService().markSentAt(stampId, new Date());
                        // With a history tab, only item 0 is selected. Without one, the whole
                        // panel is rebuilt.
                        if (hasStampHistory) {
                            stampAdapter.selectItem(0);
                        } else {
                            // Rebuilding recomputes hasStampHistory. If a history tab now comes
                            // first, every stamp tab moves right by one, so the + 1 keeps the same
                            // set selected: tab 2 before the send is tab 3 after.
                            int currentPosition = bottomTabs.getSelectedTabPosition();
                            setupStampPanel(getView(), currentPosition + 1);
                        }
                        // Clearing the pending id means the next tap on this stamp shows it again
                        // instead of sending.
                        pendingStampId = null;
                        viewHolder.itemView.setClickable(true);
                    }

                    @Override
                    public void onError(Throwable error) {
                        clearPreview();
                        viewHolder.itemView.setClickable(true);
                        if (error instanceof XMPPNotAuthorizedException) {
                            ToastUtils.showErrorToast(getActivity(), R.string.toast_error_resend);
                        } else {
                            super.onError(error);
                        }
                    }
                }));
    }

    private void showInputDialog(String description, String hint, final String prefix) {
        dialog = new InputDialog(getMainActivity(), false);

        ((InputDialog) dialog).setMessage(description);
        if (StringUtils.isNotEmpty(hint)) {
            ((InputDialog) dialog).getInputLayout().setHint(hint);
        }

        ((InputDialog) dialog).setPositiveAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                // Input is trimmed. Blank input sends nothing, but the dialog still closes.
                String value = StringUtils.trim(((InputDialog) TalkFragment.this.dialog).getText());
                if (StringUtils.isNotEmpty(value)) {
                    // The prefix and the value are joined by one space, e.g. prefix "p" and input
                    // " hi " send "p hi".
                    sendMessage(prefix + " " + value);
                }
                TalkFragment.this.dialog.dismiss();
                KeyboardUtils.hideKeyboard(getMainActivity());
                return null;
            }
        }, R.string.button_send_message);

        ((InputDialog) dialog).setNegativeAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                TalkFragment.this.dialog.dismiss();
                return null;
            }
        });
        ((InputDialog) dialog).show();
        // The keyboard is opened after show so the input field can take it. The positive action
        // hides it again.
        KeyboardUtils.showKeyboard(getMainActivity());
    }

    private void showAlertDialog(String title, String message, Spinner _spinner) {
        final Spinner spinner = _spinner;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.setTitle(title);

        TextView tv = new TextView(getContext());
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(message);
        tv.setText(com.pelsatix.messenger.util.StringUtils.buildSpannedText(getContext(), spannableBuilder, tv));
        tv.setTextSize(16);
        tv.setTextColor(getContext().getColor(R.color.textcolor));
        tv.setPadding(60, 20, 60, 40);
        builder.setView(tv);
        builder.setPositiveButton(
                R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public
                    void onClick(DialogInterface dialog, int which) {
                        // OK button pressed
                        dialog.dismiss();
                        // The spinner is optional. When one is given, OK resets it to its first
                        // entry.
                        if (spinner != null) {
                            spinner.setSelection(0);
                        }
                    }
                });
        alertDialog = builder.create();
        // A touch outside closes the dialog without resetting the spinner.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

    }

    private void showConfirmDialog(final RestCallback callback, CharSequence message) {
        dialog = new ConfirmDialog(getActivity(), message);
        ((ConfirmDialog) dialog).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                TalkFragment.this.dialog.dismiss();
                callback.onComplete();
                return null;
            }
        }, R.string.button_send_message);
        ((ConfirmDialog) dialog).show();
    }

    /**
     * Streams the content at uri to talkJid under the holder's file name and type, and shows a
     * toast for each kind of failure.
     */
    private void sendFile(final MucDetailScreen.MemberHolder holder, Uri uri) {

        holder.getDescription();
        String fileName = holder.getFileName();
        String type = holder.getType();

        DisposableManager.addDisposable(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        InputStream is = null;

                        try {
                            is = new BufferedInputStream(getContext().getContentResolver().openInputStream(uri));
                            getStorageService().sendFileMessage(talkJid, fileName, type, is);
                        } catch (RuntimeException e) {
                            // Runtime exceptions pass through unchanged, so they reach the generic
                            // branch of onError and get logged. Checked errors become IOException
                            // and show the load-file toast.
                            throw e;
                        } catch (FileNotFoundException e) {
                            throw new IOException("File Not Found.", e);
                        } catch (IOException e) {
                            throw new IOException("Can not load the image: name=temp.bitmap", e);
                        } finally {
                            // The stream is closed on every path. A close failure is only logged,
                            // so it cannot replace the outcome of the send.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    LOG.error("Closing the stream failed.", e);
                                }
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof UploadLimitCountException) {
                            ToastUtils.showErrorToast(getActivity(), R.string.toast_error_file_policy_file_upload_limit_exceeded);
                        } else if (e instanceof UploadLimitSizeException) {
                            ToastUtils.showErrorToast(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                        } else if (e instanceof OutOfMemoryError) {
                            ToastUtils.showErrorToast(getActivity(), R.string.toast_error_file_policy_file_size_limit_exceeded);
                        } else if (e instanceof IOException) {
                            ToastUtils.showErrorToast(getActivity(), R.string.toast_error_load_file);
                        } else {
                            LOG.error("Failed to send the file", e);
                            ToastUtils.showErrorToast(getActivity(), R.string.toast_error_send_file);
                        }
                    }

                    // Success shows nothing. Only failures give feedback.
                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private CharSequence buildNameText(String userName, CharSequence message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // There is no space after the colon, e.g. "u1" and "hi" give "u1:hi".
        builder.append(userName).append(":").append(message);
        return builder;
    }

    private void downloadFile(final Uri uri) {
        // The main menu is hidden on both success and failure.
        showLoadingDialog();
        getAsyncQueue().submit(new Runnable() {
            @Override
            public void run() {
                getGroupService().downloadToFile(getContext(), downloadTask, uri);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                hideMainMenu();
                ToastUtils.showInfoToast(getContext(), R.string.toast_info_download_success);
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable error) {
                ToastUtils.showErrorToast(getContext(), R.string.toast_error_download_file);
                hideMainMenu();
            }
        });
    }

    /**
     * Looks up the stored file for a message and shows it in the container, replacing the progress
     * bar.
     */
    private void loadImageWithProgress(final String talkJid, final String messageId, final View container) {
        final ImageView imageView = container.findViewById(R.id.imageViewContent);
        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getGroupService().findRecord(talkJid, messageId);
            }
        }).addResultListener(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder record) {
                // A result that arrives while the fragment is not resumed is dropped, and no entry
                // is added to downloadPaths.
                if (!isResumed()) return;

                String fullPath;
                try {
                    fullPath = SystemServices.getFileUri(getActivity(), record.getTitle()).toString();
                    showImageFile(container, imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                } catch (NumberFormatException e) {
                    fullPath = "";
                    showImageFile(container, imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                }
            }
        }).addErrorHandler(new FragmentErrorHandler(TalkFragment.this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                String fullPath = "";
                showImageFile(container, imageView, fullPath);
                downloadPaths.put(messageId, fullPath);
            }
        }).addResumedCallback(new FragmentResumedCallback(this) {
            // This runs on resume and swaps the progress bar for the image view.
            @Override
            protected void onResumed() {
                container.findViewById(R.id.progressBar).setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadImage(final String talkJid, final String messageId, final ImageView imageView) {
        getAsyncQueue().submit(new Callable<Reminder>() {
            @Override
            public Reminder call() throws Exception {
                return getGroupService().findRecord(talkJid, messageId);
            }
        }).addResultListener(new ResultListener<Reminder>() {
            @Override
            public void onResult(Reminder record) {
                if (!isResumed()) return;

                String fullPath;
                try {
                    fullPath = SystemServices.getFileUri(getActivity(), record.getTitle()).toString();
                    displayImage(imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                } catch (NumberFormatException e) {
                    fullPath = "";
                    displayImage(imageView, fullPath);
                    downloadPaths.put(messageId, fullPath);
                }
            }
        }).addErrorHandler(new FragmentErrorHandler(TalkFragment.this, getAppContainer()) {
            @Override
            protected void handleError(Throwable t) {
                String fullPath = "";
                displayImage(imageView, fullPath);
                downloadPaths.put(messageId, fullPath);
            }
        }).addResumedCallback(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {

            }
        });
    }

    /**
     * Downloads the stamp, then shows it in the container in place of the progress bar.
     */
    private void loadStampImage(final String stampId, final View container) {
        final ImageView imageView = container.findViewById(R.id.stampViewContent);
        final ProgressBar progressBar = container.findViewById(R.id.progressBar);

        DisposableManager.addDisposable(
                Completable.fromAction(new Action() {
                            @Override
                            public void run() throws Exception {
                                getNotificationService().downloadStamp(stampId);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ErrorHandlingObserver() {
                            @Override
                            public void onComplete() {
                                // The bytes are read back after the download finishes. Null bytes
                                // show ic_emoticon instead of a decoded bitmap.
                                final byte[] image = getNotificationService().getStampImage(stampId);
                                if (image != null) {
                                    Bitmap bm = BitmapFactory.decodeByteArray(image, 0, image.length);
                                    imageView.setImageBitmap(bm);
                                } else {
                                    imageView.setImageResource(R.drawable.ic_emoticon);
                                }

                                ViewGroup.LayoutParams thisLp = imageView.getLayoutParams();
                                ViewGroup.LayoutParams containerLp = container.getLayoutParams();
                                // The container's LayoutParams object is resized to the image's
                                // size and then given to the image view, so both views share one
                                // params object from here on. A later change to either one changes
                                // both.
                                containerLp.width = thisLp.width;
                                containerLp.height = thisLp.height;
                                imageView.setLayoutParams(containerLp);

                                progressBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                            }

                            // Any download failure shows no_image and still hides the progress
                            // bar.
                            @Override
                            public void onError(Throwable error) {
                                imageView.setImageResource(R.drawable.no_image);
                                progressBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                            }

                        }));

    }

    private void showImageFile(View container, ImageView imageView, String imagePath) {
        imagePath = Uri.parse(imagePath).getPath();
        if ((new File(imagePath)).exists()) {
            // The first full decode only supplies the size passed to decodeSampledFile. If the
            // sampled decode throws, the full bitmap and its size are kept.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            int imgWidth = bitmap.getWidth();
            int imgHeight = bitmap.getHeight();
            try {
                bitmap = BitmapUtils.decodeSampledFile(imagePath, imgWidth, imgHeight);
                imgWidth = bitmap.getWidth();
                imgHeight = bitmap.getHeight();
            } catch (IOException e) {
                LOG.error("Failed to read ExifInterface.", e);
            }
            imageView.setImageBitmap(bitmap);
            scaleImageView(imgWidth, imgHeight, imageView);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
            // A missing file shows no_image as a square a quarter of halfScreenWidth on each side,
            // e.g. 540 gives 135 x 135. Clicks are removed because there is nothing to open.
            scaleImageView(halfScreenWidth / 4, halfScreenWidth / 4, imageView);
            imageView.setOnClickListener(null);
            imageView.setLongClickable(false);
        }

        // Same sharing as in loadStampImage: the container and the image view end up holding one
        // params object.
        ViewGroup.LayoutParams thisLp = imageView.getLayoutParams();
        ViewGroup.LayoutParams containerLp = container.getLayoutParams();
        containerLp.width = thisLp.width;
        containerLp.height = thisLp.height;
        imageView.setLayoutParams(containerLp);
    }
}
