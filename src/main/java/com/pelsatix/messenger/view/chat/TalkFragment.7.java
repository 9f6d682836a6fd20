package com.pelsatix.messenger.view.chat;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.MessageRecord2;
import com.pelsatix.messenger.dao.Profile3;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.MessageService;
import com.pelsatix.messenger.service.PresenceService;
import com.pelsatix.messenger.service.UserService;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.adapter.TalkMenuAdapter;
import com.pelsatix.messenger.view.dialog.InputDialog;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.MessageFormatter;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class TalkFragment extends BaseFragment implements MessageService.MessageServiceListener,
        UserService.UserListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, PresenceService.PresenceListener, MessageService.CountProvider, TalkMenuAdapter.MenuClickListener {

    static final TaggedLogger LOG = TaggedLogger.getLogger(TalkFragment.class);

    private InlineMediaSettings settingFragment;
    private List<String> contactIds;
    private int metadataOffset;
    String currentMediaId;
    String locationUrl;
    String locationAddress;
    String draftMessage;
    private String draftMessage2;
    private int mainTabPosition;
    private int halfScreenWidth;
    private String pendingStampId;
    private TabLayout stampTabLayout;
    private ConstraintLayout bottomLayout;

    /**
     * Null means no reply is pending.
     */
    private Reply replyTarget = null;

    private boolean autoScroll = true;
    private final int locationRequestCode;

    private HashMap<String, Boolean> gifCache = new HashMap<>();
    private HashMap<String, Boolean> gifLoaded = new HashMap<>();
    /**
     * url to (message id to holder), waiting for that url's metadata. Entries are cleared once
     * served.
     */
    private HashMap<String, HashMap<UUID, MessageAdapter.MessageViewHolder>> messageViewHolders
            = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> layoutsByUrl = new HashMap<>();
    /**
     * Holds the urls whose metadata fetch is in flight, shared by both preview loaders.
     */
    private HashSet<String> pendingMessageIds = new HashSet<>();
    private ImageView previewImageView;
    private String currentCategory;
    private com.google.android.material.tabs.d_2 emoticonTabMediator;
    final Handler mainHandler;
    private boolean active;

    /**
     * A missing file shows the no_image drawable. Either way, the view is made visible.
     */
    private void loadImage(ImageView imageView, String fileUri) {

        String path = Uri.parse(fileUri).getPath();

        if (new File(path).exists()) {
            // The first full decode only supplies the size for decodeSampledFile. If that call
            // throws, the full-size bitmap is shown instead.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            int decodedWidth = bitmap.getWidth();
            int decodedHeight = bitmap.getHeight();
            try {
                bitmap = BitmapUtils.decodeSampledFile(path, decodedWidth, decodedHeight);
            } catch (IOException exception) {
                LOG.error("Failed to read ExifInterface.", exception);
            }
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.no_image));
        }
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the holder under url and id, then starts at most one metadata fetch per url.
     * Holders registered while that fetch runs are served by its result, because the result
     * handler reads messageViewHolders only when it completes.
     */
    private void loadHolderPreviews(final String url, final MessageAdapter.MessageViewHolder
            holder, final int index, final UUID id) {
        if (StringUtils.isEmpty((CharSequence) url)) {
            return;
        }

        HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap = new HashMap<>();
        HashMap<UUID, MessageAdapter.MessageViewHolder> previousMap = messageViewHolders.get(url);
        if (previousMap != null) {
            holderMap = previousMap;
        }

        holderMap.put(id, holder);
        messageViewHolders.put(url, holderMap);

        // A fetch for this url is already running, so registering the holder above is all that is
        // needed.
        if (pendingMessageIds.contains(url)) {
            return;
        }

        // Marked before submitting. The always() callback removes the mark on success and on
        // failure, so a later call for the same url can fetch again.
        pendingMessageIds.add(url);

        getAsyncQueue().submit(new Callable<Document>() {
            @Override
            public Document call() throws Exception {

                ConnectivityManager manager = SystemServices.getConnectivityManager(getActivity());
                // A null active network counts as offline, the same as a network that is present
                // but not connected.
                boolean isOffline = manager.getActiveNetworkInfo() == null
                        || !manager.getActiveNetworkInfo().isConnected();

                return getRegistrationService().fetchUrlMetadata(url, metadataOffset, mainTabPosition,
                        halfScreenWidth, isOffline);
            }
        }).then(new ResultListener<Document>() {
            @Override
            public void onResult(Document document) {
                if (document == null) {
                    return;
                }
                // The content type comes from getTitle(). If it is empty, no preview is added and
                // the map is not cleared, so registered holders wait for the next fetch of this
                // url.
                String contentType = document.getTitle();

                if (StringUtils.isEmpty((CharSequence) contentType)) {
                    return;
                }

                HashMap<UUID, MessageAdapter.MessageViewHolder> holderMap
                        = messageViewHolders.get(url);
                if (holderMap != null && holderMap.size() > 0) {
                    for (Map.Entry<UUID, MessageAdapter.MessageViewHolder> entry : holderMap.entrySet()) {
                        MessageAdapter.MessageViewHolder holder = entry.getValue();

                        // Skip holders whose id no longer is the one they were registered under
                        if (entry.getKey() != holder.uuid) {
                            continue;
                        }

                        // matches() needs the whole string to match, so the leading and trailing
                        // .* let values such as "image/jpeg; charset=..." pass. JPEG/PNG is tested
                        // first, then HTML, then GIF. Any other type registers nothing and adds no
                        // preview.
                        if (contentType.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                            // The second argument is true for image previews and false for the
                            // HTML card, both here and in the GIF branch.
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holder.layout, index, true, false);
                                // Records per url whether the image preview was allowed. gifCache
                                // records the same for HTML previews.
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        } else if (contentType.matches(".*text/html.*")) {
                            if (isPreviewAllowed(url, false)) {
                                addOpenGraphPreview(document, holder.layout, index, true);
                                gifCache.put(url, true);
                            } else {
                                gifCache.put(url, false);
                            }
                        } else if (contentType.matches(".*image/gif.*")) {
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holder.layout, index, true, true);
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        }
                    }
                    // Each registered holder gets its preview once. A later call for this url
                    // registers again and fetches again.
                    holderMap.clear();

                    messageViewHolders.put(url, holderMap);
                }
            }
        }).fail(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                LOG.error("Could not download metadata.", throwable);
            }
        }).always(new CompletionListener() {
            @Override
            public void onComplete() {
                pendingMessageIds.remove(url);
            }
        });
    }

    /**
     * Same flow as loadHolderPreviews, but keyed by layout. It shares pendingMessageIds with it,
     * so only one fetch per url runs across both methods.
     */
    private void loadLayoutPreviews(final String url, final LinearLayout holderLayout, final int
            index, final UUID id) {
        if (StringUtils.isEmpty((CharSequence) url)) {
            return;
        }

        HashMap<UUID, LinearLayout> layoutMap = new HashMap<>();
        HashMap<UUID, LinearLayout> previousMap = layoutsByUrl.get(url);
        if (previousMap != null) {
            layoutMap = previousMap;
        }

        layoutMap.put(id, holderLayout);
        layoutsByUrl.put(url, layoutMap);

        if (pendingMessageIds.contains(url)) {
            return;
        }

        pendingMessageIds.add(url);

        getAsyncQueue().submit(new Callable<Document>() {
            @Override
            public Document call() throws Exception {

                ConnectivityManager manager = SystemServices.getConnectivityManager(getActivity());
                boolean isOffline = manager.getActiveNetworkInfo() == null
                        || !manager.getActiveNetworkInfo().isConnected();

                return getRegistrationService().fetchUrlMetadata(url, metadataOffset, mainTabPosition,
                        halfScreenWidth, isOffline);
            }
        }).then(new ResultListener<Document>() {
            @Override
            public void onResult(Document document) {
                if (document == null) {
                    return;
                }
                String contentType = document.getTitle();

                if (StringUtils.isEmpty((CharSequence) contentType)) {
                    return;
                }

                // Read at completion, so layouts registered during the fetch are included.
                HashMap<UUID, LinearLayout> layoutMap = layoutsByUrl.get(url);
                if (layoutMap != null && layoutMap.size() > 0) {
                    for (Map.Entry<UUID, LinearLayout> entry : layoutMap.entrySet()) {
                        LinearLayout holderLayout = entry.getValue();
                        if (contentType.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holderLayout, index, true, false);
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        } else if (contentType.matches(".*text/html.*")) {
                            if (isPreviewAllowed(url, false)) {
                                addOpenGraphPreview(document, holderLayout, index, true);
                                gifCache.put(url, true);
                            } else {
                                gifCache.put(url, false);
                            }
                        } else if (contentType.matches(".*image/gif.*")) {
                            if (isPreviewAllowed(url, true)) {
                                addUrlImagePreview(document, holderLayout, index, true, true);
                                gifLoaded.put(url, true);
                            } else {
                                gifLoaded.put(url, false);
                            }
                        }
                    }
                    // Each layout gets its preview once. A later call for this url fetches again.
                    layoutMap.clear();
                    layoutsByUrl.put(url, layoutMap);

                }
            }
        }).fail(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable throwable) {
                LOG.error("Could not download metadata.", throwable);
            }
        }).always(new CompletionListener() {
            @Override
            public void onComplete() {
                pendingMessageIds.remove(url);
            }
        });
    }

    /**
     * Needs non-empty getAuthor() and getLanguage(), which fill the title and site name. Without
     * them nothing is inflated or added.
     */
    private void addOpenGraphPreview(final Document document, LinearLayout holderLayout, final
    int index, boolean animated) {

        if (document == null || StringUtils.isEmpty((CharSequence) document.getAuthor()) ||
                StringUtils.isEmpty((CharSequence) document.getLanguage())) {
            return;
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View openGraphView = layoutInflater.inflate(R.layout.row_open_graph, null);

        // addView(view, index) needs index <= child count. Inserting only when the count is above
        // index keeps that true; otherwise the view is appended.
        if (holderLayout.getChildCount() > index) {
            holderLayout.addView(openGraphView, index);
        } else {
            holderLayout.addView(openGraphView);
        }

        holderLayout.setVisibility(View.VISIBLE);

        final LinearLayout openGraphParent = (LinearLayout) openGraphView.findViewById(R.id
                .openGraphParent);
        final View openGraphImageView = openGraphView.findViewById(R.id.openGraphImageView);
        final ImageView openGraphImage = (ImageView) openGraphView.findViewById(R.id
                .openGraphImage);
        final ImageView openGraphFavicon = (ImageView) openGraphView.findViewById(R.id
                .openGraphFavicon);
        final TextView openGraphTitle = (TextView) openGraphView.findViewById(R.id.openGraphTitle);
        openGraphTitle.setText(document.getAuthor());

        // An empty summary hides the description row instead of showing a blank line.
        if (StringUtils.isEmpty((CharSequence) document.getSummary())) {
            View descriptionView = openGraphView.findViewById(R.id.openGraphDescription);
            descriptionView.setVisibility(View.GONE);
        } else {
            TextView openGraphDescription = (TextView) openGraphView.findViewById(
                    R.id.openGraphDescription);
            openGraphDescription.setText(document.getSummary());
        }

        final TextView openGraphSiteName = (TextView) openGraphView.findViewById(R.id
                .openGraphSiteName);
        openGraphSiteName.setText(document.getLanguage());

        // Any progress dialog is dismissed before the browser opens, so it does not stay over the
        // chat on return. getUid() is the target URI.
        openGraphParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(document.getUid()));
                startActivity(intent);
            }
        });

        // The large image comes from getThumbnail() and the favicon from getContent(). When either
        // is absent or zero length, its view is hidden.
        byte[] thumbnailBytes = document.getThumbnail();
        if (thumbnailBytes != null && thumbnailBytes.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            openGraphImage.setImageBitmap(image);
            openGraphImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            openGraphImageView.setVisibility(View.VISIBLE);
        } else {
            openGraphImageView.setVisibility(View.GONE);
        }

        byte[] faviconBytes = document.getContent();
        if (faviconBytes != null && faviconBytes.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
            openGraphFavicon.setImageBitmap(image);
            openGraphFavicon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            openGraphFavicon.setVisibility(View.VISIBLE);
        } else {
            openGraphFavicon.setVisibility(View.GONE);
        }

        openGraphParent.setVisibility(View.VISIBLE);

        if (animated) {
            // The height is set to 0 before the listener captures the layout params, so the card
            // grows from nothing to open_graph_image_size in 100 ms.
            openGraphParent.getLayoutParams().height = 0;
            ValueAnimator animator = ValueAnimator.ofInt(0, (int) getResources().getDimension(R.dimen.open_graph_image_size));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.LayoutParams params = openGraphParent.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    openGraphParent.setLayoutParams(params);
                }
            });
            animator.setDuration(100).start();
        }
    }

    /**
     * The container is added to holderLayout before the image is decoded. The preview is inserted
     * at index only when that position already exists.
     */
    private void addUrlImagePreview(final Document document, LinearLayout holderLayout, final
    int index, boolean animated, boolean gif) {

        holderLayout.setVisibility(View.VISIBLE);

        ViewGroup container =
                (ViewGroup) getLayoutInflater().inflate(R.layout.row_url_image, null);
        container.setVisibility(View.VISIBLE);

        if (holderLayout.getChildCount() > index) {
            holderLayout.addView(container, index);
        } else {
            holderLayout.addView(container);
        }

        ImageView imageView = container.findViewById(R.id.urlImage);
        GifImageView gifImageView = container.findViewById(R.id.gifImageView);

        final int originalHeight;
        if (gif) {
            try {
                GifDrawable gifDrawable = new GifDrawable(document.getThumbnail());
                gifImageView.setImageDrawable(gifDrawable);
                gifImageView.setVisibility(View.VISIBLE);
                scaleImageView(gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight(), gifImageView);
                // Read after scaleImageView has set the layout height, so the animation targets
                // the scaled size, not the intrinsic one.
                originalHeight = gifImageView.getLayoutParams().height;
            } catch (IOException e) {
                LOG.error("Could not convert gif image to drawable.", e);
                return;
            }
        } else {
            // Decoded with halfScreenWidth as the sampling target, which is also the cap used by
            // scaleImageView.
            Bitmap bitmap = BitmapUtils.decodeSampledBytes(document.getThumbnail(), halfScreenWidth);
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            scaleImageView(bitmapWidth, bitmapHeight, imageView);
            originalHeight = imageView.getLayoutParams().height;
        }

        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(document.getUid()));
                startActivity(intent);
            }
        });

        if (animated) {
            // The border is added for top and bottom. For example, a scaled height of 200 with a 4
            // px border gives a target of 208.
            int targetHeight = originalHeight + (2 * getResources().getDimensionPixelSize(R.dimen.open_graph_border));
            final View imageParent = container.findViewById(R.id.urlImageParent);
            imageParent.getLayoutParams().height = 0;
            ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                ViewGroup.LayoutParams params = imageParent.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (Integer) valueAnimator.getAnimatedValue();
                    imageParent.setLayoutParams(params);
                }
            });
            animator.setDuration(100).start();
        }
    }

    // Shows the image at twice its size, scaled up to at least minSize or down to halfScreenWidth
    private void scaleImageView(int width, int height, ImageView imageView) {
        // Example with halfScreenWidth 540: a 20x10 image doubles to 40x20, both below 60. Width
        // is larger, so it becomes 20*60/10 = 120 wide and 60 high. The smaller side is raised to
        // 60.
        int minSize = 60;
        int scaledWidth = width * 2;
        int scaledHeight = height * 2;
        if (scaledWidth < minSize && scaledHeight < minSize) {
            if (scaledWidth > scaledHeight) {
                scaledWidth = width * minSize / height;
                scaledHeight = minSize;
            } else {
                scaledHeight = height * minSize / width;
                scaledWidth = minSize;
            }
        } else if (scaledWidth > halfScreenWidth && scaledHeight > halfScreenWidth) {
            if (scaledWidth <= scaledHeight) {
                scaledWidth = width * halfScreenWidth / height;
                scaledHeight = halfScreenWidth;
            } else {
                scaledHeight = height * halfScreenWidth / width;
                scaledWidth = halfScreenWidth;
            }
        } else if (scaledWidth <= halfScreenWidth) {
            if (scaledHeight > halfScreenWidth) {
                scaledWidth = width * halfScreenWidth / height;
                scaledHeight = halfScreenWidth;
            }
        } else {
            // Only the width exceeds the cap here, so width is capped and height is scaled by the
            // same ratio.
            scaledHeight = height * halfScreenWidth / width;
            scaledWidth = halfScreenWidth;
        }

        // Integer division can round a thin side down to 0. For example, 1000x1 gives height
        // 1*540/1000 = 0, so both sides are kept at least 1.
        scaledWidth = scaledWidth <= 0 ? 1 : scaledWidth;
        scaledHeight = scaledHeight <= 0 ? 1 : scaledHeight;

        ViewGroup.LayoutParams parameters = imageView.getLayoutParams();
        parameters.width = scaledWidth;
        parameters.height = scaledHeight;
        imageView.setLayoutParams(parameters);
    }

    /**
     * The decision is made by the registration service from settingFragment, the url and whether
     * the preview is an inline image.
     */
    private boolean isPreviewAllowed(String originalMessage, final boolean inline) {
        return getRegistrationService().isInlinePreviewEnabled(settingFragment, originalMessage, inline);
    }

    /**
     * A non-empty getReceiver() makes this a file reply, carrying file id, name and mime type.
     * Otherwise only the text body is set.
     */
    private void fillReplyFromMessage(Conversation message, final String fullName) {
        replyTarget = new Reply();
        replyTarget.setJid(message.getSummary());
        replyTarget.setName(fullName);
        replyTarget.setMessageId(message.getTitle());

        if (StringUtils.isNotEmpty(message.getReceiver())) {
            replyTarget.setFileId(message.getReceiver());
            replyTarget.setFileName(message.getStatus());
            replyTarget.setMimeType(message.getColor());
        } else {
            replyTarget.setBody(message.getSender());
        }
    }

    private void showStamp(final MessageRecord2 record, final
    StampImageAdapter.StampImageViewHolder holder) {
        // Any pending reply is cleared first, so a stamp preview and a reply are never pending
        // together.
        clearReply();

        byte[] notificationImage = getNotificationService().getImageBytes(record.getTalkJid());

        Bitmap bitmap = null;

        // With no stored image, the bitmap stays null and the preview is shown empty.
        if (notificationImage != null) {
            bitmap = BitmapFactory.decodeByteArray(notificationImage, 0, notificationImage.length);
        }

        pendingStampId = record.getTalkJid();

        previewImageView.setImageBitmap(bitmap);

        previewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the preview goes through checkUseTime with the same stamp id that was
                // stored in pendingStampId.
                checkUseTime(record.getTalkJid(), holder);
            }
        });

        bottomLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTalkMenuAction(Profile3 item, TalkMenuAdapter.TalkMenuViewHolder holder) {

        // Every menu action needs a server connection. While disconnected, only an error toast is
        // shown.
        if (getNetworkState() != NetworkStatus.State.SERVER_CONNECTED) {
            ToastUtils.showError(getContext(), R.string.toast_error_server_disconnected);
            return;
        }

        // The action type is looked up from item.getEmail(). Values that map to no handled type
        // reach the default branch.
        switch (MessageAction.Type.getByValue(item.getEmail())) {

            case MESSAGE:
                sendMessage(item.getCity());
                break;
            case MESSAGE_ARGUMENT:
                showInputDialog(item.getAddress(), item.getPostalCode(), item.getCity());
                break;
            case DIALOG:
                showAlertDialog(item.getAddress(), item.getCity(), (Spinner) null);
                break;
            case URL:

                Message2 message = getSessionManager().findByLoginId(getLoginId());

                AppPreferences preferences = getMainActivity().getAppPreferences();

                // Placeholders in the URL are filled from the session message for the current
                // login and from the app preferences.
                String url = MessageFormatter.assemblePlaceHolders(item.getCity(),
                        message, preferences, getMainActivity());

                IntentUtil.viewUri(getContext(), url);
                break;
            case POSTBACK:

                // The Action runs on the scheduler given to subscribeOn, so the progress bar and
                // button changes are posted to mainHandler. Errors and completion post the
                // reverse, and the button becomes clickable again either way.
                DisposableManager.add(Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.progressBar.setVisibility(View.VISIBLE);
                                holder.menuButton.setClickable(false);
                            }
                        });

                        // The button stays unclickable until this call completes or throws, which
                        // blocks a second postback from the same row.
                        sendPostback(item.getCity(), item.getCountry(), item.getWebsite(), null);
                    }
                }).subscribeOn(io.reactivex.w0.b_2.b())
                        .observeOn(io.reactivex.q0.d.a.a())
                        .subscribeWith(new ErrorHandlingObserver() {

                            @Override
                            public void onError(final Throwable throwable) {

                                ToastUtils.showErrorMessage(getMainActivity(), getString(R.string
                                        .toast_error_send_data) + "\n" + throwable.getMessage());
                                LOG.error("POSTBACK failure", throwable);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        holder.menuButton.setClickable(true);
                                    }
                                });
                            }

                            @Override
                            public void onComplete() {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.progressBar.setVisibility(View.INVISIBLE);
                                        holder.menuButton.setClickable(true);
                                    }
                                });
                            }
                        }));
                break;
            case POSTBACK_ARGUMENT:
                // This case and PASSWORD build the same dialog. They differ only in the
                // InputDialog flag and in the positive action class.
                this.inputDialog = new InputDialog(getMainActivity(), false);
                ((InputDialog) this.inputDialog).setMessage(item.getAddress());
                if (StringUtils.isNotEmpty(item.getPostalCode())) {
                    ((InputDialog) this.inputDialog).getInputLayout().setHint(item.getPostalCode());
                }

                ((InputDialog) this.inputDialog).setPositiveAction(new SendDialogAction(this, holder, item),
                        R.string.button_send_message);

                ((InputDialog) this.inputDialog).setNegativeAction(
                        new Function1<MaterialDialog, Unit>() {
                            @Override
                            public Unit invoke(MaterialDialog materialDialog) {
                                // Cancel only dismisses the dialog. Nothing is sent.
                                TalkFragment.this.inputDialog.dismiss();
                                return null;
                            }
                        });

                ((InputDialog) this.inputDialog).show();
                KeyboardUtils.showKeyboard(getMainActivity());
                break;
            case PASSWORD:
                this.inputDialog = new InputDialog(getMainActivity(), true);
                ((InputDialog) this.inputDialog).setMessage(item.getAddress());
                if (StringUtils.isNotEmpty(item.getPostalCode())) {
                    ((InputDialog) this.inputDialog).getInputLayout().setHint(item.getPostalCode());
                }

                ((InputDialog) this.inputDialog).setPositiveAction(new PlainSendDialogAction(this, holder, item),
                        R.string.button_send_message);

                ((InputDialog) this.inputDialog).setNegativeAction(new Function1<MaterialDialog, Unit>() {
                    @Override
                    public Unit invoke(MaterialDialog materialDialog) {
                        TalkFragment.this.inputDialog.dismiss();
                        return null;
                    }
                });

                ((InputDialog) this.inputDialog).show();
                KeyboardUtils.showKeyboard(getMainActivity());
                break;
            case LOCATION:
                // The text, address and url are kept in fields because requestLocation() finishes
                // later. currentMediaId is cleared so no earlier media id goes out with the
                // location.
                draftMessage = item.getCity();
                locationAddress = item.getCountry();
                locationUrl = item.getWebsite();
                currentMediaId = null;
                requestLocation();
                break;
            default:
                ToastUtils.showError(getMainActivity(), R.string
                        .toast_error_talk_menu_not_supported);

                break;
        }
    }

    private void addSpinnerRow(final LinearLayout buttonsLayout, final CustomSpinner spinnerLayout, String spinnerName, String spinnerVal) {

        // Passes null as the last argument of buildButtons.
        buildButtons(buttonsLayout, spinnerLayout, spinnerName, spinnerVal, null);
    }
}
