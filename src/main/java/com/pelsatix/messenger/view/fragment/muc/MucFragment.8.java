package com.pelsatix.messenger.view.fragment.muc;

import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MessageAction;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.MessageRecord2;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.rest.json.Response.Reply;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.MentionSpan;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.custom.DateTimePickerSheet;
import com.pelsatix.messenger.view.custom.DatePickerFragment;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.fragment.stamp.StampImageAdapter;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.adapter.SpinnerTextAdapter;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Room chat screen. It reacts to read state, summary, room and message events from
 * MucMessageService and to keyboard visibility changes.
 */
public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener,
        MucMessageService.SummaryListener, MucMessageService.RoomListener, MucMessageService.MessageListener, KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {

    static final TaggedLogger LOG3 = TaggedLogger.forClass(MucFragment.class);

    private static final String SMALL_SIZE = "small";

    /**
     * Shared by every call of linkifyMentions and cleared at the start of each call.
     */
    private static SpannableStringBuilder EMPTY_BUILDER = new SpannableStringBuilder();

    final Handler uiHandler;

    String roomId;

    String roomName;

    private int unreadCount;

    private int menuWidth;

    private int halfScreenWidth;

    private int headerHeight;

    private String imageUrl;

    private ConstraintLayout bottomContainer;

    private ImageView emojiIcon;

    private Reply replyTarget = null;


    /**
     * URL to whether its HTML card was shown, as allowed by the inline media setting.
     */
    private HashMap<String, Boolean> htmlLoaded = new HashMap<>();

    /**
     * URL to whether its image or GIF was shown, as allowed by the inline media setting.
     */
    private HashMap<String, Boolean> gifFlags = new HashMap<>();

    /**
     * URL to the layouts waiting for that URL's metadata, keyed by authId.
     */
    private HashMap<String, HashMap<UUID, LinearLayout>> openGraphLayouts = new HashMap<>();

    /**
     * URLs whose metadata download is currently in flight.
     */
    private HashSet<String> loadedIds = new HashSet<>();

    private InlineMediaSettings settingFragment;

    private boolean resumed;


    private void loadUrlPreview(String url, LinearLayout openGraphLayout, int urlPosition,
                                UUID authId) {

        if (StringUtils.isEmpty(url)) {
            return;
        }
        HashMap<UUID, LinearLayout> layoutMap = openGraphLayouts.get(url);
        if (layoutMap == null) {
            layoutMap = new HashMap<>();
        }
        // One layout per authId and URL. Registering the same authId again replaces its layout
        // rather than adding a second one.
        layoutMap.put(authId, openGraphLayout);
        openGraphLayouts.put(url, layoutMap);
        // A download for this URL is already running; its result fills the registered layouts.
        if (loadedIds.contains(url)) {
            return;
        }
        loadedIds.add(url);
        getAsyncQueue().submit(new Callable<Document>() {

            @Override
            public Document call() throws Exception {
                ConnectivityManager connMgr = SystemServices.getConnectivityManager(getActivity());
                // Checked on the worker thread on every call, so the offline flag reflects
                // connectivity at download time.
                boolean offline = connMgr.getActiveNetworkInfo() == null ||
                        !connMgr.getActiveNetworkInfo().isConnected();
                return getRegistrationService().loadMetadata(url, headerHeight, menuWidth, halfScreenWidth, offline);
            }
        }).then(new ResultListener<Document>() {

            @Override
            public void onResult(Document metadata) {
                if (metadata == null) {
                    return;
                }
                // This value is matched against content-type patterns, not shown as a title.
                String type = metadata.getTitle();
                if (StringUtils.isEmpty(type)) {
                    return;
                }
                HashMap<UUID, LinearLayout> layouts = openGraphLayouts.get(url);
                if (layouts != null && layouts.size() > 0) {
                    Set<Map.Entry<UUID, LinearLayout>> layoutSet = layouts.entrySet();
                    for (Map.Entry<UUID, LinearLayout> param : layoutSet) {
                        LinearLayout paramLayout = param.getValue();
                        // PNG and JPEG are tested before HTML and GIF, so a value naming several
                        // types takes the first matching branch.
                        if (type.matches(".*(image/png|image/x-png|image/jpeg|image/jpg).*")) {
                            if (canShowImage(url, true)) {
                                addUrlImageRow(metadata, paramLayout, urlPosition, true, false);
                                gifFlags.put(url, true);
                            } else {
                                gifFlags.put(url, false);
                            }
                        } else if (type.matches(".*text/html.*")) {
                            if (canShowImage(url, false)) {
                                addOpenGraphRow(metadata, paramLayout, urlPosition, true);
                                htmlLoaded.put(url, true);
                            } else {
                                htmlLoaded.put(url, false);
                            }
                        } else if (type.matches(".*image/gif.*")) {
                            if (canShowImage(url, true)) {
                                addUrlImageRow(metadata, paramLayout, urlPosition, true, true);
                                gifFlags.put(url, true);
                            } else {
                                gifFlags.put(url, false);
                            }
                        }
                    }
                    // Filled layouts are dropped so a later download for this URL does not add a
                    // second row to them. A result with an unknown type or an empty type leaves
                    // them registered.
                    layouts.clear();
                    openGraphLayouts.put(url, layouts);
                }
            }
        }).onFailure(new FragmentErrorHandler(this, getAppContainer()) {

            @Override
            protected void handleError(Throwable e) {
                LOG3.error("Could not download metadata.", e);
            }
        }).onComplete(new CompletionListener() {

            @Override
            public void onComplete() {
                loadedIds.remove(url);
            }
        });
    }

    private void addOpenGraphRow(Document metadata, LinearLayout openGraphLayout, int urlPosition,
                                 boolean hasAnimation) {

        // A card is only built when both author and language are present. Otherwise the layout is
        // left untouched.
        if (metadata != null && !StringUtils.isEmpty(metadata.getAuthor()) && !StringUtils.isEmpty(metadata.getLanguage())) {
            View row = getLayoutInflater().inflate(R.layout.row_open_graph, null);
            // The row is inserted at urlPosition when that index exists, otherwise appended. This
            // keeps rows in URL order when results arrive out of order.
            if (openGraphLayout.getChildCount() > urlPosition) {
                openGraphLayout.addView(row, urlPosition);
            } else {
                openGraphLayout.addView(row);
            }
            openGraphLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            openGraphLayout.setVisibility(View.VISIBLE);

            final LinearLayout parentLayout = (LinearLayout) row.findViewById(R.id.openGraphParent);
            View imageView = row.findViewById(R.id.openGraphImageView);
            ImageView imageContainer = (ImageView) row.findViewById(R.id.openGraphImage);
            ImageView favicon = (ImageView) row.findViewById(R.id.openGraphFavicon);
            TextView title = (TextView) row.findViewById(R.id.openGraphTitle);
            title.setText(metadata.getAuthor());

            if (StringUtils.isEmpty(metadata.getSummary())) {
                row.findViewById(R.id.openGraphDescription).setVisibility(View.GONE);
            } else {
                TextView description = (TextView) row.findViewById(R.id.openGraphDescription);
                description.setText(metadata.getSummary());
            }

            TextView site = (TextView) row.findViewById(R.id.openGraphSiteName);
            site.setText(metadata.getLanguage());
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View openPage) {
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setData(Uri.parse(metadata.getUid()));
                    startActivity(browserIntent);
                }
            });

            // The thumbnail fills the image area and the content bytes fill the favicon. Each is
            // hidden when its bytes are null or empty.
            byte[] bytes = metadata.getThumbnail();
            if (bytes != null && bytes.length > 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                imageContainer.setImageBitmap(bmp);
                imageContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            byte[] iconBytes = metadata.getContent();
            if (iconBytes != null && iconBytes.length > 0) {
                Bitmap iconBmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                favicon.setImageBitmap(iconBmp);
                favicon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                favicon.setVisibility(View.VISIBLE);
            } else {
                favicon.setVisibility(View.GONE);
            }
            parentLayout.setVisibility(View.VISIBLE);
            if (hasAnimation) {
                // The row grows from 0 to open_graph_image_size over 100 ms. The params captured
                // by the listener are this same object.
                parentLayout.getLayoutParams().height = 0;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) getResources()
                        .getDimension(R.dimen.open_graph_image_size));
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    ViewGroup.LayoutParams layoutParams = parentLayout.getLayoutParams();

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                        layoutParams.height = (Integer) animation.getAnimatedValue();
                        parentLayout.setLayoutParams(layoutParams);
                    }
                });
                valueAnimator.setDuration(100).start();
            }
        }
    }

    private void addUrlImageRow(Document metadata, LinearLayout urlImageLayout, int urlPosition,
                                boolean hasAnimation, boolean isGif) {

        urlImageLayout.setVisibility(View.VISIBLE);
        ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.row_url_image, null);
        row.setVisibility(View.VISIBLE);
        if (urlImageLayout.getChildCount() > urlPosition) {
            urlImageLayout.addView(row, urlPosition);
        } else {
            urlImageLayout.addView(row);
        }
        ImageView imageContainer = (ImageView) row.findViewById(R.id.urlImage);
        GifImageView gifImageView = (GifImageView) row.findViewById(R.id.gifImageView);
        int finalHeight;
        if (isGif) {
            try {
                GifDrawable gifFromBytes = new GifDrawable(metadata.getThumbnail());
                gifImageView.setImageDrawable(gifFromBytes);
                gifImageView.setVisibility(View.VISIBLE);
                applyImageSize(gifFromBytes.getIntrinsicWidth(), gifFromBytes.getIntrinsicHeight(), gifImageView);
                // Read after applyImageSize so the animation targets the resized height, not the
                // intrinsic one.
                finalHeight = gifImageView.getLayoutParams().height;
            } catch (IOException e) {
                LOG3.error("Could not convert gif image to drawable.", e);
                return;
            }
        } else {
            Bitmap bmp = BitmapUtils.decodeSampledBytes(metadata.getThumbnail(), halfScreenWidth);
            int width = bmp.getWidth();
            int imgHeight = bmp.getHeight();
            imageContainer.setImageBitmap(bmp);
            imageContainer.setVisibility(View.VISIBLE);
            applyImageSize(width, imgHeight, imageContainer);
            finalHeight = imageContainer.getLayoutParams().height;
        }

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View openPage) {
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.setData(Uri.parse(metadata.getUid()));
                startActivity(browserIntent);
            }
        });
        if (hasAnimation) {
            // The border is added twice, once above and once below the image. A 200 px image with
            // a 2 px border animates to 204 px.
            int height = finalHeight + getResources().getDimensionPixelSize(R.dimen.open_graph_border) * 2;
            final View parentRow = row.findViewById(R.id.urlImageParent);
            // The row starts collapsed and grows to its full height over 100 ms. The listener
            // holds the same LayoutParams object whose height was zeroed here.
            parentRow.getLayoutParams().height = 0;
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                ViewGroup.LayoutParams layoutParams = parentRow.getLayoutParams();

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    parentRow.setLayoutParams(layoutParams);
                }
            });
            valueAnimator.setDuration(100).start();
        }
    }

    /**
     * Doubles the image size, then enlarges tiny images to 60 px on their shorter side
     * or shrinks large ones to fit halfScreenWidth.
     */
    private void applyImageSize(int width, int height, ImageView view) {

        int maxWidth = halfScreenWidth;
        int minimumSize = 60;
        int resizeWidth;
        int resizeHeight;
        // Tiny case with minimumSize 60: 10x20 doubles to 20x40, both under 60, so the shorter
        // side becomes 60 and the other keeps the ratio: 60x120.
        if (width * 2 < minimumSize && height * 2 < minimumSize) {
            if (width * 2 > height * 2) {
                resizeWidth = (width * minimumSize) / height;
                resizeHeight = minimumSize;
            } else {
                resizeHeight = (height * minimumSize) / width;
                resizeWidth = minimumSize;
            }
        } else if (width * 2 > maxWidth && height * 2 > maxWidth) {
            if (width * 2 > height * 2) {
                resizeWidth = maxWidth;
                resizeHeight = (height * maxWidth) / width;
            } else {
                resizeHeight = maxWidth;
                resizeWidth = (width * maxWidth) / height;
            }
        } else {
            // With one doubled side over the limit, that side is capped at maxWidth with the ratio
            // kept. With 540, 100x400 becomes 135x540 and 400x100 becomes 540x135. If neither side
            // is over the limit, 200x100 simply doubles to 400x200.
            if (width * 2 <= maxWidth) {
                if (height * 2 > maxWidth) {
                    resizeWidth = (width * maxWidth) / height;
                    resizeHeight = maxWidth;
                } else {
                    resizeWidth = width * 2;
                    resizeHeight = height * 2;
                }
            } else {
                resizeWidth = maxWidth;
                resizeHeight = (height * maxWidth) / width;
            }
        }
        // Integer division can round to 0. For example, 1000x1 with maxWidth 540 gives a height of
        // 1*540/1000 = 0, which is clamped to 1.
        if (resizeWidth <= 0) {
            resizeWidth = 1;
        }
        if (resizeHeight <= 0) {
            resizeHeight = 1;
        }
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = resizeWidth;
        param.height = resizeHeight;
        view.setLayoutParams(param);
    }

    private boolean canShowImage(String url, boolean isImage) {

        return getRegistrationService().isInlineAllowed(settingFragment, url, isImage);
    }

    private void prepareReply(Conversation conversation, String threadInfo) {

        replyTarget = new Reply();
        replyTarget.setJid(conversation.getSummary());
        replyTarget.setName(threadInfo);
        replyTarget.setMessageId(conversation.getTitle());
        // A non-empty receiver makes this a file reply carrying file id, name and MIME type.
        // Otherwise only the body text is carried.
        if (StringUtils.isNotEmpty(conversation.getReceiver())) {
            replyTarget.setFileId(conversation.getReceiver());
            replyTarget.setFileName(conversation.getStatus());
            replyTarget.setMimeType(conversation.getColor());
        } else {
            replyTarget.setBody(conversation.getSender());
        }
    }

    private void showStamp(final MessageRecord2 record, final StampImageAdapter.StampImageViewHolder holder) {

        // Any pending reply is cleared before the stamp preview is shown.
        clearReply();
        byte[] imageBytes = getNotificationService().loadBytes(record.getTalkJid());
        Bitmap bitmap = null;
        if (imageBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        // Records which stamp is currently previewed, keyed by its talk JID.
        imageUrl = record.getTalkJid();
        // With no stored bytes the bitmap stays null and the icon shows nothing.
        emojiIcon.setImageBitmap(bitmap);
        emojiIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                checkUseTime(record.getTalkJid(), holder);
            }
        });
        bottomContainer.setVisibility(View.VISIBLE);
    }

    private Spannable linkifyMentions(Context context, Spannable text, List<Person> members) {

        if (StringUtils.isEmpty(text)) {
            return null;
        }

        sortByLength(members);
        // The returned Spannable is this shared static builder, not a copy, so the next call
        // clears and overwrites whatever an earlier caller still holds.
        EMPTY_BUILDER.clear();
        EMPTY_BUILDER.append(text);
        Matcher m = StringUtils.MENTION_PATTERN.matcher(text);
        Matcher m2 = StringUtils.MENTION_END_PATTERN.matcher(text);

        while (m2.find()) {
            // Matching restarts one character before the end of each end-marker hit, so every
            // mention pattern is looked for at most once per end-marker found.
            if (m.find(m2.end() - 1)) {
                int s = m.start();
                String word = text.subSequence(s + 1, m.end()).toString();
                if (StringUtils.isEmpty(word)) {
                    // An empty word abandons the whole text and returns null, even if spans were
                    // already set on the builder.
                    return null;
                }
                for (Person member : members) {
                    String matching = member.getAddress();
                    // The first member whose address is a prefix of the word wins, so the order
                    // left by sortByLength decides between overlapping addresses.
                    if (word.startsWith(matching)) {
                        // The span covers the marker character plus the address: "@bob" starting
                        // at 5 with address "bob" spans 5 to 9. Any text after the address stays
                        // unstyled.
                        EMPTY_BUILDER.setSpan(new MentionSpan2(this, member), s, s + member.getAddress().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        EMPTY_BUILDER.setSpan(new MentionSpan(context, R.style.MentionLabelStyle), s, s + member.getAddress().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
            }
        }

        return EMPTY_BUILDER;
    }


    private void addButtons(LinearLayout layoutButtons, CustomSpinner spinnerDropDownButton, String mimeType, String talkJid) {

        addButtons(layoutButtons, spinnerDropDownButton, mimeType, talkJid, null);
    }

    private void addButtons(LinearLayout layoutButtons, CustomSpinner spinnerDropDownButton, String mimeType, String talkJid, String eventId) {

        // Emptying first prevents duplicate buttons when the same layout is bound again. It also
        // detaches a spinner that an earlier call added here, so addDropDownButton can add it
        // again.
        layoutButtons.removeAllViews();

        List<ContactCard> cards = getActionDao().findContactCards(talkJid, eventId);
        // With no cards the layout is left empty.
        if (CollectionChecks.isEmpty(cards)) {
            return;
        }

        // The first switch sets orientation and returns without buttons for any other MIME type.
        // The second switch picks how the buttons are built.
        switch (MimeTypeUtils.MimeType.getByValue(mimeType)) {
            case TEXT_DROP_DOWN_BUTTON:
            case TEXT_BUTTON_HORIZONTAL:
                layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case TEXT_BUTTON_VERTICAL:
                layoutButtons.setOrientation(LinearLayout.VERTICAL);
                break;
            default:
                return;
        }

        switch (MimeTypeUtils.MimeType.getByValue(mimeType)) {
            case TEXT_BUTTON_HORIZONTAL:
            case TEXT_BUTTON_VERTICAL:
                inflateButtons(layoutButtons, cards, mimeType, talkJid);
                break;
            case TEXT_DROP_DOWN_BUTTON:
                addDropDownButton(layoutButtons, cards, talkJid, spinnerDropDownButton);
                break;
            default:
                break;
        }
    }

    private void inflateButtons(LinearLayout layoutButtons, List<ContactCard> cards, String mimeType, String talkJid) {

        int count = 0;
        for (ContactCard card : cards) {

            int rowRes;
            switch (MimeTypeUtils.MimeType.getByValue(mimeType)) {
                case TEXT_BUTTON_HORIZONTAL:
                    rowRes = R.layout.parts_message_button_horizontal;
                    break;
                case TEXT_BUTTON_VERTICAL:
                    rowRes = R.layout.parts_message_button_vertical;
                    break;
                default:
                    // Not reached from addButtons, which returns first for other types.
                    throw new IllegalArgumentException("Invalid Mime-Type : " + mimeType);
            }

            // With a parent given, inflate attaches the row and returns the parent, so the new row
            // is fetched by index. This relies on addButtons having emptied the layout, so that
            // child "count" is this card's row.
            getLayoutInflater().inflate(rowRes, layoutButtons);
            TextView textButton = (TextView) layoutButtons.getChildAt(count).findViewById(R.id.button);
            View background = layoutButtons.getChildAt(count).findViewById(R.id.buttonBackground);
            View buttonProgressBar = layoutButtons.getChildAt(count).findViewById(R.id.buttonProgressBar);

            // Any style other than DANGER, INFO or SUCCESS, including an unknown one, gets the
            // gray look.
            switch (MessageAction.Style.getByValue(card.getJobTitle())) {
                case DANGER:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_red));
                    textButton.setTextColor(getMainActivity().getColor(R.color.red_500));
                    break;
                case INFO:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_blue));
                    textButton.setTextColor(getMainActivity().getColor(R.color.light_blue_500));
                    break;
                case SUCCESS:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_green));
                    textButton.setTextColor(getMainActivity().getColor(R.color.teal_500));
                    break;
                default:
                    background.setBackground(getContext().getDrawable(R.drawable.shape_message_button_gray));
                    textButton.setTextColor(getMainActivity().getColor(R.color.gray_500));
                    break;
            }
            textButton.setText(card.getDisplayName());

            MucMenuActionListener listener = new MucMenuActionListener(this, card, textButton, buttonProgressBar, layoutButtons, talkJid);
            textButton.setOnClickListener(listener);
            count++;
        }
    }

    private void showSubmitDialog(ContactCard card) {

        DateTimePickerSheet dateTimePickerSheet = DateTimePickerSheet.newInstance(card);
        dateTimePickerSheet.setOnSubmitListener(new PostbackSender(this, card, dateTimePickerSheet));
        dateTimePickerSheet.show(getMainActivity().getSupportFragmentManager(), dateTimePickerSheet.getTag());
    }

    private void showDatePicker(View view, ContactCard card) {

        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {

                Calendar date = Calendar.getInstance();
                // Only the date changes. The time of day stays at the moment the dialog was
                // answered. Month is zero-based both here and in DatePicker.
                date.set(year, month, dayOfMonth);
                Params params = new Params();
                params.setDate(StringUtils.formatTimestamp(date.getTime()));
                // The timezone is taken from the default Calendar, i.e. the device zone at that
                // date.
                params.setTimezone(StringUtils.formatTimezone(date.getTime()));
                sendDatetimeMessage(view, card, params);
            }
        };
        DatePickerFragment datePickerFragment = new DatePickerFragment(dateListener, card.getCompany(), card.getCountry(), card.getPostalCode(), card.getWebsite());
        datePickerFragment.show(getActivity().getSupportFragmentManager(), datePickerFragment.getTag());
    }


    private void sendPostback(final View view, final Spinner spinner, final ContactCard card, final String postbackInfo, final String value) {

        DisposableManager.add(Completable.fromAction(new Action() {

                    @Override
                    public void run() {

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                // The action runs on an io thread, so the view change is posted to
                                // the UI thread.
                                view.setClickable(false);
                            }
                        });
                        sendPostback(card.getDepartment(), card.getCity(), postbackInfo, value);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {

                    @Override
                    public void onComplete() {

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (spinner != null) {
                                    // Position 0 is reset after both success and failure, so the
                                    // same option can be picked again.
                                    spinner.setSelection(0);
                                }
                                view.setClickable(true);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                if (spinner != null) {
                                    spinner.setSelection(0);
                                }
                                view.setClickable(true);
                            }
                        });
                        // The toast appends the exception message to the generic error text.
                        ToastUtils.showErrorToast(getMainActivity(), getString(R.string.toast_error_send_data) + "\n" + e.getMessage());
                        LOG3.error("POSTBACK failure", e);
                    }
                })
        );
    }

    private void sendDatetimeMessage(final View view, final ContactCard card, final Params params) {

        DisposableManager.add(Completable.fromAction(new Action() {

                    @Override
                    public void run() {
                        view.setClickable(false);
                        sendPostbackWithParams(card, params);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {

                    @Override
                    public void onComplete() {

                        view.setClickable(true);
                        ToastUtils.showInfoToast(getContext(), R.string.toast_info_message_send_datetime_success);
                    }

                    @Override
                    public void onError(Throwable e) {

                        view.setClickable(true);
                        ToastUtils.showErrorToast(getContext(), R.string.toast_error_send_data);
                    }
                })
        );
    }

    private void addDropDownButton(LinearLayout layoutButtons, List<ContactCard> cards, String talkJid, CustomSpinner spinnerDropDownButton) {

        SpinnerTextAdapter adapter = new SpinnerTextAdapter(getMainActivity(), R.layout.row_spinner, cards, getString(R.string.message_drop_down_button_place_holder));
        spinnerDropDownButton.setAdapter(adapter);
        spinnerDropDownButton.setFocusable(false);
        // The listener fires even when the same item is selected again, so choosing one option
        // twice sends twice.
        spinnerDropDownButton.setOnItemSelectedEvenIfUnchangedListener(new MenuItemSelectedListener(this, layoutButtons, talkJid));
        layoutButtons.addView(spinnerDropDownButton);
    }
}
