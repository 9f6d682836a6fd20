package com.pelsatix.messenger.view.fragment.muc;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.dao.ContactCard;
import com.pelsatix.messenger.dao.Conversation;
import com.pelsatix.messenger.dao.Credential;
import com.pelsatix.messenger.dao.Document;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Person;
import com.pelsatix.messenger.dao.Profile2;
import com.pelsatix.messenger.dao.UrlRecord;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.json.Request.Params;
import com.pelsatix.messenger.rest.json.Request.Postback;
import com.pelsatix.messenger.service.MucDisabledException;
import com.pelsatix.messenger.service.MucNotEnabledException;
import com.pelsatix.messenger.service.MucMessageService;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.LinkTextUtils;
import com.pelsatix.messenger.util.MimeTypeUtils;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.KeyboardEventLinearLayout;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.TalkDateFormatter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.custom.CustomSpinner;
import com.pelsatix.messenger.view.fragment.profile.EditProfileFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.fragment.setting.form.InlineMediaSettings;
import com.pelsatix.messenger.view.fragment.stamp.StampAdapter;
import com.pelsatix.messenger.view.helper.ClipboardHelper;
import com.pelsatix.messenger.view.helper.EmoticonHelper;
import com.pelsatix.messenger.view.helper.ScreenUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import java.io.File;
import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;
import org.springframework.util.CollectionUtils;

public final class MucFragment extends BaseFragment implements MucMessageService.ReadStateListener,
                                                               MucMessageService.SummaryListener, MucMessageService.RoomListener, MucMessageService.MessageListener,
                                                               KeyboardEventLinearLayout.OnKeyboardVisibilityListener, MucMessageService.CounterSource {

    static final TaggedLogger LOG3 = TaggedLogger.forClass(MucFragment.class);
    private final static String FETCH_LATEST_MESSAGES_ACTION = "fetchLatestMessages";
    private static final String SMALL_SIZE = "small";
    private boolean dialogShown = false;
    private TalkDateFormatter bannerHelper;
    private InlineMediaSettings settingFragment;
    private HashMap<String, Boolean> htmlLoaded = new HashMap<>();
    private HashMap<String, Boolean> gifFlags = new HashMap<>();
    private HashMap<String, HashMap<UUID, LinearLayout>> openGraphLayouts = new HashMap<>();
    private Pattern mentionPattern;
    private List<String> allowedFileTypes;
    /**
     * Maps a remote file path to a local URI string, which is read back with Uri.parse.
     */
    private Map<String, String> downloadPaths = new HashMap<>();
    private boolean fileSendingEnabled = true;
    private boolean resumed;
    private boolean imageLoadEnabled = false;
    final Handler uiHandler;
    String roomId;
    private TabLayout emoticonTab;
    private com.google.android.material.tabs.d_2 emoticonTabMediator;
    private ViewPager2 viewPager;
    private StampAdapter stampFragment;
    private ConstraintLayout stampLayout;
    private TabLayout stampTabs;
    private ConstraintLayout contentContainer;
    private Location lastLocation2;

    @Override
    public void onMessageUpdated(String senderJid, String messageId) {

    }

    @Override
    public void onMessageUpdatedById(String messageId) {

    }

    @Override
    public void onMessageMarked(String senderJid) {

    }

    @Override
    public void onMessageRead(String senderJid) {

    }

    @Override
    public void onReadStateChanged(String senderJid) {

    }

    @Override
    public void onRoomRead(final String roomId) {

    }

    @Override
    public void onRoomReadersUpdated(String roomId, Set<String> memberJids) {

    }


    @Override
    public void onKeyboardShown() {

    }

    @Override
    protected boolean isHomeButtonEnabled() {
        return true;
    }

    /**
     * Binds the carousel items for messageId and requests a fresh layout of the first and last
     * child views whenever the tracked positions change.
     */
    private void setupCarousel(RecyclerView recyclerView, String messageId) {
        List<UrlRecord> urls = showMainScreen().getCarouselItems(messageId);
        recyclerView.setAdapter(new CarouselAdapter(urls));
        recyclerView.a(new RecyclerView.OnScrollListener() {

            // Both trackers start at -1, so the first scroll callback counts as a change.
            int firstPosition = -1;

            int lastPosition = -1;

            @Override
            public synchronized void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int count = recyclerView.getChildCount();
                int firstCompletelyVisiblePosition = lm.N();
                int lastCompletelyVisiblePosition = lm.P();

                // Both the first and the last position must differ from the stored pair. A scroll
                // that changes only one of them leaves the stored pair and the layout untouched.
                if (firstPosition != firstCompletelyVisiblePosition && lastPosition != lastCompletelyVisiblePosition) {
                    firstPosition = firstCompletelyVisiblePosition;
                    lastPosition = lastCompletelyVisiblePosition;
                    View firstChildView = lm.d(0);
                    firstChildView.requestLayout();
                    View lastChildView = lm.d(count - 1);
                    lastChildView.requestLayout();
                }

            }
        });
    }

    public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

        private List<UrlRecord> items;

        CarouselAdapter(List<UrlRecord> items) {
            this.items = items;
        }

        @Override
        public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.carousel_panel, parent, false);
            return new CarouselViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MucFragment.CarouselAdapter.CarouselViewHolder holder, int position) {
            // Holders are recycled, so the title, image and click listener are set or cleared
            // explicitly for this item.
            UrlRecord urlRecord = items.get(position);
            // Set title
            if (StringUtils.isNotEmpty(urlRecord.getUserInfo())) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(urlRecord.getUserInfo());
            } else {
                holder.title.setVisibility(View.GONE);
            }

            // Set description
            if (StringUtils.isNotEmpty(urlRecord.getQuery())) {
                holder.body.setText(urlRecord.getQuery());
            }

            // Set image
            if (StringUtils.isNotEmpty(urlRecord.getFragment())) {
                holder.image.setVisibility(View.VISIBLE);
                // The image is resized to 256×144 dp. The progress view is hidden on error as well
                // as on success, so it does not stay visible after a failed load.
                Picasso.f().b(urlRecord.getFragment())
                        .a(ScreenUtils.dpToPx(256), ScreenUtils.dpToPx(144)).j()
                        .b().b(R.drawable.ic_broken_image)
                        .a(holder.image, new Callback() {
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

            // Handle the content action
            Profile2 content = showMainScreen().findContent(urlRecord.getPath());
            if (content != null) {
                holder.panel.setOnClickListener(new ActionClickListener(this, content, holder, urlRecord));
            } else {
                // Clears any listener left from the item this holder showed before.
                holder.panel.setOnClickListener(null);
            }

            // Handle the buttons
            addButtons(holder.buttonArea, holder.spinner, urlRecord.getScheme(), urlRecord.getHost(), urlRecord.getPath());
        }


        @Override
        public int getItemCount() {
            return CollectionChecks.isNotEmpty(items) ? items.size() : 0;
        }


        class CarouselViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout panel;
            TextView title;
            TextView body;
            ImageView image;
            View imageProgress;
            View postbackProgress;
            LinearLayout buttonArea;
            CustomSpinner spinner;

            CarouselViewHolder(View v) {
                super(v);
                panel = v.findViewById(R.id.carouselPanel);
                title = v.findViewById(R.id.carouselTitle);
                body = v.findViewById(R.id.carouselBody);
                image = v.findViewById(R.id.carouselImage);
                imageProgress = v.findViewById(R.id.imageLoadingProgressBar);
                postbackProgress = v.findViewById(R.id.postbackProgressBar);
                buttonArea = v.findViewById(R.id.buttonArea);
                spinner = v.findViewById(R.id.spinner);
            }
        }

    }

    /**
     * Builds a postback from raw fields and replies to the jid from showForcePasswordCreate(). The
     * logged-in user must be known to the session manager, because its subject and preview are
     * read without a null check.
     */
    private void sendPostback(String url, String token, String data, String messageId) {
        Postback postback = new Postback();
        postback.setUrl(url);
        postback.setToken(token);
        postback.setData(data);
        postback.setMessageId(messageId);
        postback.setUserJid(getLoginId());

        Message2 user = getSessionManager().findUser(getLoginId());
        postback.setUserName(user.getSubject());
        postback.setUserKana(user.getPreview());
        postback.setReplyToJid(showForcePasswordCreate().getJid());

        getMessageService().sendPostback(postback);
    }


    /**
     * Like sendPostback, but the reply goes to the login id itself and the fields come from the
     * ContactCard: department becomes the URL, city the token, region the data and first name the
     * message id.
     */
    private void sendPostbackWithParams(ContactCard pattern, Params params) {
        Postback postback = new Postback();
        postback.setUrl(pattern.getDepartment());
        postback.setToken(pattern.getCity());
        postback.setData(pattern.getRegion());
        postback.setMessageId(pattern.getFirstName());
        postback.setUserJid(getLoginId());

        Message2 user = getSessionManager().findUser(getLoginId());
        postback.setUserName(user.getSubject());
        postback.setUserKana(user.getPreview());
        postback.setReplyToJid(getLoginId());
        postback.setParams(params);

        getMessageService().sendPostback(postback);
    }

    /**
     * Copies Profile2 fields into ContactCard slots. sendPostbackWithParams reads four of them
     * back: email through department, fax through city, address through region and last name
     * through first name. Both mappings must change together.
     */
    private ContactCard toMessageButton(Profile2 content) {
        ContactCard messageButton = new ContactCard();
        messageButton.setLastName(content.getMiddleName());
        messageButton.setCompany(content.getNickname());
        messageButton.setDepartment(content.getEmail());
        messageButton.setCity(content.getFax());
        messageButton.setRegion(content.getAddress());
        messageButton.setFirstName(content.getLastName());
        messageButton.setCountry(content.getCity());
        messageButton.setPostalCode(content.getRegion());
        messageButton.setWebsite(content.getPostalCode());
        return messageButton;
    }

    /**
     * Persists the edited fields first, then reloads so the list shows the change.
     */
    public void saveMessage(Conversation message) {
        getSettingsService().updateMessage(message.getTitle(), message.getSummary(), message.getPreview());
        reloadMessages();
    }

    /**
     * Both availability checks must pass before the edit permission is checked. Any failure shows
     * an error and refreshes the options menu instead of opening the editor.
     */
    private void openMucProfile(String title, TalkType talkType) {
        try {
            getNetworkService().checkMucEnabled();
            getDeviceService().checkMucAvailable();
        } catch (MucNotEnabledException | MucDisabledException e) {
            ToastUtils.showError(getActivity(), R.string.message_room_not_enable);
            invalidateMenu();
            return;
        }

        if (canEditRoom()) {
            EditProfileFragment editRoomFragment = EditProfileFragment.newInstance(title, talkType);
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.pushFragment(editRoomFragment, 1);
        } else {
            ToastUtils.showError(getActivity(), R.string.message_room_edit_disable);
            invalidateMenu();
        }
    }

    /**
     * Sorts in place by address length, longest first. Every address must be non-null. Equal
     * lengths compare as 0 and Collections.sort is stable, so ties keep their input order.
     */
    private void sortByLength(List<Person> tempList) {
        Collections.sort(tempList, new Comparator<Person>() {
            @Override
            public int compare(Person lhs, Person rhs) {
                String first = lhs.getAddress();
                String next = rhs.getAddress();

                int f = first.length();
                int s = next.length();

                if (f == s) {
                    return 0;
                } else if (f > s) {
                    return -1;
                }

                return 1;
            }
        });
    }

    /**
     * Returns the inflated view at once. It is filled in and shown as a dialog only after the
     * message has been loaded on the async queue.
     */
    public View showReferenceMessage(final String senderJid, final Credential reference) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_reference_message, null);

        final String certPem = reference.getIssuer();

        getAsyncQueue().submit(new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                // Uses findMessage first and falls back to fetchMessage only when that returns
                // null.
                Conversation message = getSettingsService().findMessage(senderJid, certPem);
                if (message == null) {
                    message = getSettingsService().fetchMessage(senderJid, certPem);
                }
                return message;
            }
        }).done(new ResultListener<Conversation>() {
            @Override
            public void onResult(final Conversation message) {
                // A starred message is reported as deleted, and no dialog is built.
                if (message.isStarred()) {
                    ToastUtils.showError(getAppContext(), R.string.toast_error_message_deleted);
                } else {
                    final String senderId = reference.getCertPem();

                    final LinearLayout messageBody = (LinearLayout) dialogView.findViewById(R.id.messageBody);
                    final LinearLayout imageViewParent = (LinearLayout) dialogView.findViewById(R.id.imageViewParent);
                    final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);

                    final ImageView avatarIcon = (ImageView) dialogView.findViewById(R.id.avatarIcon);
                    TextView name = (TextView) dialogView.findViewById(R.id.rowMessageName);
                    TextView timestamp = (TextView) dialogView.findViewById(R.id.rowMessageTimestamp);

                    final RoundedImageView contentImage = (RoundedImageView) dialogView.findViewById(R.id.imageViewContent);
                    final TextView textView = (TextView) dialogView.findViewById(R.id.rowReferenceMessageText);
                    final LinearLayout openGraphParent = (LinearLayout) dialogView.findViewById(R.id.openGraphListParent);

                    Message2 sender = getSessionManager().findUser(senderId);

                    // Set avatar.
                    int iconRes = R.drawable.ic_person;
                    if (sender != null) {
                        iconRes = getAvatarIconRes(sender.isStarred());
                    }
                    loadAvatar(senderId, avatarIcon, ProfileImage.Size.SMALL.getValue(), iconRes);

                    name.setText(reference.getKeyPem());
                    timestamp.setText(bannerHelper.format2(message.getCreatedAt()));
                    // An image reply is shown with the dialog theme
                    boolean showdialog = false;
                    // A non-empty receiver selects the file branch. Status is treated as the file
                    // name and color as its MIME type.
                    if (StringUtils.isNotEmpty(message.getReceiver())) {
                        final String path = message.getStatus();
                        final String filePath = message.getReceiver();
                        final String mimeType = message.getColor();
                        if (fileSendingEnabled) {
                            if (CollectionUtils.c(allowedFileTypes)) {
                                allowedFileTypes = getNetworkService().getAllowedFileTypes();
                            }
                            MimeTypeUtils.MimeType type = MimeTypeUtils.fromFileName(path);

                            // The image is shown inline only when image loading is on and the MIME
                            // type is in the allowed list. Otherwise the file falls back to a link
                            // or, for unsupported types, to plain text.
                            if (imageLoadEnabled &&
                                    (allowedFileTypes != null && allowedFileTypes.contains(mimeType))) {
                                messageBody.setVisibility(View.GONE);
                                imageViewParent.setVisibility(View.VISIBLE);
                                contentImage.setVisibility(View.VISIBLE);

                                progressBar.setVisibility(View.VISIBLE);
                                boolean loadImage = false;
                                // A stored local copy is used only if the file still exists at
                                // that path; otherwise the image is loaded again.
                                String localPath = downloadPaths.get(filePath);
                                if (localPath != null) {
                                    String imgPath = Uri.parse(localPath).getPath();
                                    File imgFile = new File(imgPath);
                                    if (imgFile.exists()) {
                                        setImageFromPath(imageViewParent, contentImage, localPath);
                                        progressBar.setVisibility(View.GONE);
                                        contentImage.setVisibility(View.VISIBLE);
                                    } else {
                                        loadImage = true;
                                    }
                                } else {
                                    loadImage = true;
                                }
                                if (loadImage) {
                                    loadImageInto(message.getReceiver(), path, imageViewParent);
                                }
                                imageViewParent.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The dialog field is assigned only after this listener is
                                        // set, so it is read at click time.
                                        dialog.dismiss();
                                        openMucDetail(message.getReceiver(), message.getStatus(), message.getColor());
                                    }
                                });
                                showdialog = true;
                            } else if (allowedFileTypes != null && allowedFileTypes.contains(mimeType) ||
                                    MimeTypeUtils.MimeType.TEXT_PLAIN.equals(type) || MimeTypeUtils.MimeType.PDF.equals(type)
                                    || (MimeTypeUtils.MimeType.VIDEO_MP4.getValue().equals(mimeType) && getDeviceService().isVideoPlayable())) {
                                // Allowed types, plain text, PDF and MP4 on a device that can play
                                // video are shown as a link that opens the detail view.
                                textView.setText(Html.fromHtml("<a href=\"\">" + LinkTextUtils.toLinkText(path) + "</>"));
                                messageBody.setVisibility(View.VISIBLE);
                                imageViewParent.setVisibility(View.GONE);
                                messageBody.setOnClickListener(new ClickGuardListener() {
                                    @Override
                                    protected void onGuardedClick(View v) {
                                        dialog.dismiss();
                                        openMucDetail(message.getReceiver(), message.getStatus(), message.getColor());
                                    }
                                });
                            } else {
                                textView.setText(path);
                                messageBody.setVisibility(View.VISIBLE);
                                imageViewParent.setVisibility(View.GONE);
                            }
                        } else {
                            textView.setText(path);
                            messageBody.setVisibility(View.VISIBLE);
                            imageViewParent.setVisibility(View.GONE);
                        }
                    } else {
                        messageBody.setVisibility(View.VISIBLE);
                        imageViewParent.setVisibility(View.GONE);
                        String referTxt = message.getSender();
                        Spannable spannable = EmoticonHelper.applyEmoticons(getActivity(), referTxt, SMALL_SIZE);

                        if (settingFragment.isLinkPreviewEnabled() || settingFragment.isImagePreviewEnabled()) {
                            List<String> replyUrls = getRegistrationService().extractUrls(spannable,
                                    settingFragment.getPreviewMode());

                            // i advances for every URL, including those that add no row, so each
                            // preview keeps the slot matching its URL's position in the text.
                            int i = 0;
                            for (String url : replyUrls) {
                                // A URL absent from both maps gets a new preview load under a
                                // fresh id. A true gifFlags entry adds an image row, marked as GIF
                                // when the document title mentions image/gif. A true htmlLoaded
                                // entry adds an Open Graph row, and false entries add nothing.
                                if (!htmlLoaded.containsKey(url)) {
                                    if (!gifFlags.containsKey(url)) {
                                        UUID id = UUID.randomUUID();
                                        loadUrlPreview(url, openGraphParent, i, id);
                                    } else if (gifFlags.get(url)) {
                                        Document gifNode;
                                        gifNode = getRegistrationService().findDocument(url);
                                        boolean isGifImage = gifNode.getTitle().matches(".*image/gif.*");
                                        addUrlImageRow(gifNode, openGraphParent, i, false, isGifImage);
                                    }

                                } else if (htmlLoaded.get(url)) {
                                    Document node = getRegistrationService().findDocument(url);
                                    addOpenGraphRow(node, openGraphParent, i, false);
                                }
                                i++;
                            }
                        }
                        // to support URL with Hyper Text
                        spannable = StringUtils.linkifyUrls(getContext(), spannable, textView);

                        // to provide Mentions functionality
                        if (mentionPattern != null) {
                            spannable = StringUtils.highlightMentions(spannable, mentionPattern);
                        }
                        textView.setText(spannable);

                        textView.setVisibility(View.VISIBLE);

                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        // A long press copies the displayed text and confirms with a toast;
                        // returning true consumes the event.
                        textView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                ClipboardHelper.copyTextToClipboard(textView.getText().toString(), getActivity());
                                ToastUtils.showInfo(getContext(), R.string.toast_info_copied);
                                return true;
                            }
                        });
                    }

                    // The dialog theme is used only when the reply shows an inline image.
                    if (showdialog) {
                        dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                                .b(dialogView).c();

                    } else {
                        dialog = new AlertDialog.Builder(getActivity())
                                .b(dialogView).c();
                    }
                    dialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.reply_dialog_background));
                }
            }
        }).fail(new FailureListener() {
            @Override
            public void onFailure(Throwable throwable) {
                // The dialog may not have been built when the load fails, hence the null check.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A not-found error is shown as a deleted message and anything else as an unknown
                // error; both are logged.
                if (throwable instanceof NotFoundRestException) {
                    ToastUtils.showError(getAppContext(), R.string.toast_error_message_deleted);
                } else {
                    ToastUtils.showError(getAppContext(), R.string.toast_error_unknown);
                }
                LOG3.error("Cannot show the original message.", throwable);
            }
        });
        return dialogView;
    }

    /**
     * Splits the first address line into the fields of replace by removing each known component
     * from it in turn, so the leftover text can become the sub-locality. Every field is copied
     * whether or not it was found in the line. addressFiltered counts how many of seven components
     * were not found: country, postal code, admin area, sub-admin area, locality, thoroughfare and
     * sub-thoroughfare.
     */
    private com.pelsatix.messenger.rest.json.Request.Address fillAddress(Address add,
            com.pelsatix.messenger.rest.json.Request.Address replace) {
        int addressFiltered = 0;
        String address = add.getAddressLine(0).replace("〒", "").replace("、", "").replace(",", "");
        // String.valueOf turns a null component into the text "null", so a null component normally
        // fails this check and is counted as not found.
        if (address.contains(String.valueOf(add.getCountryName()))) {
            replace.setCountry(add.getCountryName());
            address = address.replace(add.getCountryName(), "");
        } else {
            replace.setCountry(add.getCountryName());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getPostalCode()))) {
            replace.setPostalCode(add.getPostalCode());
            address = address.replace(add.getPostalCode(), "");
        } else {
            replace.setPostalCode(add.getPostalCode());
            addressFiltered++;
        }

        // Removal is cumulative: each check runs on the text left by the earlier steps. Reordering
        // these blocks changes which components match when one contains another.
        if (address.contains(String.valueOf(add.getAdminArea()))) {
            replace.setAdministrativeArea(add.getAdminArea());
            address = address.replace(add.getAdminArea(), "");
        } else {
            replace.setAdministrativeArea(add.getAdminArea());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getSubAdminArea()))) {
            replace.setSubAdministrativeArea(add.getSubAdminArea());
            address = address.replace(add.getSubAdminArea(), "");
        } else {
            replace.setSubAdministrativeArea(add.getSubAdminArea());
            addressFiltered++;
        }

        if (address.contains(String.valueOf(add.getLocality()))) {
            replace.setLocality(add.getLocality());
            address = address.replace(add.getLocality(), "");
        } else {
            replace.setLocality(add.getLocality());
            addressFiltered++;
        }

        // A sub-locality is stored only when found and is never counted as missing. This is the
        // only step here that sets it before the fallback below.
        if (address.contains(String.valueOf(add.getSubLocality()))) {
            replace.setSubLocality(add.getSubLocality());
            address = address.replace(add.getSubLocality(), "");
        }

        if (address.contains(String.valueOf(add.getThoroughfare()))) {
            // NFKD folds compatibility forms, so full-width digits and letters in the street name
            // are stored in their plain forms.
            replace.setThoroughfare(Normalizer.normalize(add.getThoroughfare(), Normalizer.Form.NFKD));
            address = address.replace(add.getThoroughfare(), "");
        } else {
            if (add.getThoroughfare() != null) {
                replace.setThoroughfare(Normalizer.normalize(add.getThoroughfare(), Normalizer.Form.NFKD));
            }
            addressFiltered++;
        }

        String sub = null;

        if (add.getPremises() != null && add.getSubThoroughfare() != null) {
            // Sub-thoroughfare and premises are joined with U+2212 MINUS SIGN; for example, "3"
            // and "12" give "3−12". With premises but no sub-thoroughfare, sub stays null and is
            // counted as not found.
            sub = add.getSubThoroughfare() + "\u2212" + add.getPremises();
        } else if (add.getSubThoroughfare() != null) {
            sub = add.getSubThoroughfare();
        }
        if (address.contains(String.valueOf(sub))) {
            replace.setSubThoroughfare(Normalizer.normalize(sub, Normalizer.Form.NFKD));
            address = address.replace(sub, "");
        } else {
            if (sub != null) {
                replace.setSubThoroughfare(Normalizer.normalize(sub, Normalizer.Form.NFKD));
            }
            addressFiltered++;
        }
        // The feature name is only removed so it stays out of the leftover text; it is never
        // stored.
        if (address.contains(String.valueOf(add.getFeatureName()))) {
            address = address.replace(add.getFeatureName(), "");
        }
        // The leftover text, with spaces removed, becomes the sub-locality only when none was set
        // and at most one of the seven counted components was missing. For example, if only the
        // postal code is absent from the line, whatever remains after the other removals is used.
        if (replace.getSubLocality() == null && addressFiltered <= 1) {
            replace.setSubLocality(address.replaceAll(" ", ""));
        }
        return replace;
    }

    public void setLocation(Location location) {
        lastLocation2 = location;
    }

    final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

        private List<Conversation> entries;

        public MessageAdapter() {
        }

        /**
         * Replaces the whole list and redraws every row. The adapter keeps the caller's list
         * rather than a copy.
         */
        public void setMessages(List<Conversation> messages) {
            this.entries = messages;
            notifyDataSetChanged();
        }

        /**
         * Pinned entries use the system message view type; all others use the ordinary message
         * view.
         */
        @Override
        public int getItemViewType(int position) {
            Conversation message = entries.get(position);
            if (message.isPinned()) {
                return MessageViewItem.Type.SYSTEM_MESSAGE.getValue();
            }

            return MessageViewItem.Type.MESSAGE.getValue();
        }


        @Override
        public int getItemCount() {
            if (CollectionUtils.c(entries)) {
                return 0;
            }
            return entries.size();
        }

        public Conversation getItem2(int position) {
            return entries.get(position);
        }

    }

}
