/*
 * Screen for creating a multi-user room: it collects a name, a public/private switch, an optional
 * description, an optional cropped avatar and a list of invitees, then creates the room in the
 * background. Picking an avatar goes from the storage-permission dialog to the document picker,
 * then through UCrop, and the result lands in avatarBitmap. Invitees arrive through setInvitees;
 * refreshInvitees turns them into inviteeIds and into adapter rows, with the current user always
 * first. Once the room exists, the description is saved, then the image is uploaded, and the room
 * screen opens.
 */
package com.pelsatix.messenger.view.fragment.muc;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.constants.MucStatus;
import com.pelsatix.messenger.dao.Device;
import com.pelsatix.messenger.dao.Message2;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.service.MucDisabledException;
import com.pelsatix.messenger.service.MucNotEnabledException;
import com.pelsatix.messenger.util.CollectionChecks;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.invite.SelectableUser;
import com.pelsatix.messenger.view.fragment.profile.CreateIconFragment;
import com.pelsatix.messenger.view.fragment.profile.ProfileImage;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.springframework.http.HttpStatus;

/**
 * Lifecycle wiring: onCreate registers the three result launchers, onCreateView inflates the
 * layout, onViewCreated binds the views and fills the invitee list, and the options menu's
 * complete item starts createRoom.
 */
public class CreateRoomFragment extends BaseFragment2 {

    private static final TaggedLogger log = TaggedLogger.forClass(CreateRoomFragment.class);

    /**
     * Opens the system document picker; its Uri result is passed on to cropImage.
     */
    private ActivityResultLauncher<String[]> imagePickerLauncher;

    /**
     * Runs the UCrop activity; the cropped file is decoded into avatarBitmap.
     */
    private ActivityResultLauncher<Intent> cropLauncher;

    /**
     * Requests READ_EXTERNAL_STORAGE; a grant goes straight on to pickImage.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    private ListView listView;

    private ImageView avatarView;

    private EditText roomNameInput;

    private Switch publicSwitch;

    private View avatarChoiceView;

    private View rootView;

    /**
     * Picked and cropped avatar, or null when none is set. It survives view recreation, so
     * onResume and setupViews can show it again.
     */
    private Bitmap avatarBitmap;

    /**
     * MIME type sent along with the avatar upload; nothing in this class ever changes it.
     */
    private String imageMimeType = "image/png";

    /**
     * Built once per fragment, so the same adapter is reattached each time the view is created.
     */
    private InviteeListAdapter inviteeAdapter = new InviteeListAdapter();

    /**
     * Jids passed to createRoom. It is null until the first refreshInvitees, which sets it to an
     * empty list, and later calls rebuild it from inviteeItems.
     */
    private List<String> inviteeIds;

    /**
     * Selected users handed in through setInvitees; refreshInvitees reads this as the source of
     * truth for inviteeIds.
     */
    private List<SelectableUser> inviteeItems = new ArrayList<>();

    /**
     * Read from the hosting MainActivity in onViewCreated; stores the flag that
     * showPermissionDialog consults.
     */
    private AppPreferences permissionChecker;

    public static CreateRoomFragment newInstance() {
        CreateRoomFragment fragment = new CreateRoomFragment();
        return fragment;
    }

    /**
     * Runs on the complete menu item. It checks that rooms are enabled, reads the form and
     * validates the name, then submits creation and chains the profile and image steps on success.
     */
    private void createRoom() {
        try {
            // Both checks must pass. Either exception shows the same toast and stops before any
            // input is read or any request is sent.
            getNetworkService().checkMucEnabled();
            getDeviceService().requireMucEnabled();
        } catch (MucNotEnabledException e) {
            ToastUtils.show(getActivity(), R.string.message_room_not_enable);
            return;
        } catch (MucDisabledException c) {
            ToastUtils.show(getActivity(), R.string.message_room_not_enable);
            return;
        }

        // Read on the UI thread now and captured by the callbacks, so later edits to the form do
        // not affect this request.
        boolean isPublic = publicSwitch.isChecked();
        String comment = ((EditText) rootView.findViewById(R.id.commentValue)).getText().toString();

        String roomName = roomNameInput.getText().toString();

        // An empty name stops here with a toast, and no request is submitted.
        if (StringUtils.isEmpty(roomName)) {
            ToastUtils.show(getContext(), R.string.toast_error_muc_empty_name);
            hideLoadingMessage();
            return;
        }

        // inviteeIds is non-null here, because onViewCreated has already run refreshInvitees.
        getAsyncManager().submit(new Callable<Transfer>() {
            @Override
            public Transfer call() throws Exception {
                // Create a new muc instance.
                return getSettingsService().createRoom(roomName, isPublic, inviteeIds);
            }
        }).addResultListener(new ResultListener<Transfer>() {
            @Override
            public void onResult(Transfer transfer) {

                // A non-empty description goes through updateRoomProfile, which uploads the avatar
                // itself afterwards; without a description the avatar is uploaded directly. Both
                // run asynchronously, and the room screen opens without waiting for them.
                if (StringUtils.isNotEmpty(comment)) {
                    updateRoomProfile(transfer.getPath(), comment);
                } else if (avatarBitmap != null) {
                    // Upload the picked image if exists.
                    uploadRoomImage(transfer.getPath(), avatarBitmap);
                }

                // Open the room details screen.
                openRoomStatus(transfer.getPath(), MucStatus.JOINED);
            }

        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable throwable) {
                // Any creation failure hides the loader, shows a toast and pops this screen off
                // the back stack, discarding the form.
                hideLoadingMessage();
				log.error("createName", throwable);

				if (throwable instanceof RestErrorException) {
					final RestErrorException rootError = (RestErrorException) throwable;
					final HttpStatus errorHttpStatus = rootError.getHttpStatus();
					// Only HTTP 401 gets its own account-expired message; every other status, and
					// any non-REST error, shows the generic error toast.
					switch (errorHttpStatus) {
						case UNAUTHORIZED: // Unauthorized (token invalid)
							ToastUtils.show(getActivity(), R.string.toast_error_account_expired);
							break;
						default:
							ToastUtils.showError(getActivity());
							break;
					}
				} else {
					ToastUtils.showError(getActivity());
				}

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Saves the description as the room's profile comment. On success it refetches the room and
     * then either uploads the avatar or hides the loader, so the loader stays up until the last
     * step of the chain ends.
     */
    private void updateRoomProfile(@NonNull final String roomJid, @NonNull final String comment) {
        Profile profile = new Profile();
        profile.setComment(comment);

        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getProfileService().updateProfile(roomJid, profile);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                // Fire-and-forget: no listeners are attached, so a failed refetch is silent and
                // does not block the image upload.
                getAsyncManager().submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getSettingsService().fetchRoomFromServer(roomJid);
                    }
                });

                // Upload the picked image if exists.
                if (avatarBitmap != null) {
                    uploadRoomImage(roomJid, avatarBitmap);
                } else {
                    // Close detail.
                    hideLoadingMessage();
                }
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable throwable) {
                // Close detail.
                hideLoadingMessage();

                // A cancellation only hides the loader; any other error is logged and reported
                // with a toast.
                if (!(throwable instanceof CancellationException)) {
                    // Error.
                    log.error("Failed to Create Profile.", throwable);
                    ToastUtils.show(getActivity(), R.string.profile_failed_create);
                }
            }
        });

    }

    /**
     * Last step of the creation chain. It hides the loader whether the upload succeeds or fails,
     * and shows a toast only for failures that are not cancellations.
     */
    private void uploadRoomImage(@NonNull final String roomJid, @NonNull final Bitmap bitmap) {
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getProfileService().uploadProfileImage(roomJid, bitmap, imageMimeType);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                hideLoadingMessage();
            }
        }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable throwable) {
                hideLoadingMessage();

                if (!(throwable instanceof CancellationException)) {
                    // Error.
                    log.error("Failed to Upload Profile Image.", throwable);
                    ToastUtils.show(getActivity(), R.string.profile_failed_image);
                }
            }
        });
    }

    /**
     * Styles the UCrop screen: no bottom controls, no circular dim layer, app colours and a picker
     * title.
     */
    private UCrop.Options createCropOptions() {
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.setCircleDimmedLayer(false);

        options.setStatusBarColor(getContext().getColor(R.color.statusbarcolor));
        options.setToolbarColor(getContext().getColor(R.color.primary));
        options.setToolbarWidgetColor(getContext().getColor(R.color.white));
        options.setToolbarTitle((String) getResources().getText(R.string.dialog_menu_profile_select_image));

        return options;
    }

    /**
     * Crops the picked image to a square of at most 200x200; for example, a 1200x800 photo is
     * cropped to a square region and then scaled down to 200x200.
     */
    private void cropImage(Uri imagePath) {
        String fileName = "cropped_img";
        fileName += ".jpg";

        // Each crop writes the same cache file, cropped_img.jpg, so a new pick overwrites the
        // previous output.
        Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), fileName));

        UCrop options = UCrop.of(imagePath, outputUri);
        options.withAspectRatio(1.0F, 1.0F);
        options.withMaxResultSize(200, 200);

        options.withOptions(createCropOptions());

        // Flags the repository before the crop activity starts; the same flag is set before the
        // picker and the permission request.
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        cropLauncher.launch(options.getIntent(getContext()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launchers are registered in onCreate because the activity result API requires
        // registration before the fragment is started.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>(){

            @Override
            public void onActivityResult(Uri result) {
                // A null result means the picker was cancelled. A null from MucDetailScreen.fromUri also
                // ends the flow without cropping.
                if (result == null) {
                    return;
                }

                if (MucDetailScreen.fromUri(CreateRoomFragment.this, result) == null) {
                    return;
                }

                cropImage(result);
            }
        });

        // The callback runs on any result code; only a missing data Intent, as on a plain cancel,
        // ends the flow here.
        cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                if (data == null) {
                    return;
                }

                Uri resultUri = UCrop.getOutput(data);
                // loadBitmap returns null on an IOException, and that null is stored as well,
                // leaving no avatar set.
                Bitmap bitmap = loadBitmap(resultUri);

                setAvatarBitmap(bitmap);
            }
        });

        // A denial shows a non-cancelable-style info dialog instead of retrying the request.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean success) {
                if (success) {
                    pickImage();
                } else {
                    // loadingView is reused as the holder for whichever dialog is currently shown.
                    loadingView = new ConfirmDialog(
                            getActivity(), R.string.dialog_permission_message_cancel, false);
                    ((ConfirmDialog) loadingView).show2();
                }
            }
        });

    }

    /**
     * Replaces any inherited items with only the complete action and forces menu icons to show.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.selection_complete, menu);
        ((androidx.appcompat.view.menu.MenuBuilder) menu).setOptionalIconsVisible(true);

        final MenuItem menuItem = menu.findItem(R.id.complete);
        menuItem.setVisible(true);
    }

    /**
     * Only inflation happens here; the child views are bound later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_room, container, false);
        listView = rootView.findViewById(android.R.id.list);
        return rootView;
    }

    /**
     * Home pops this screen. Complete starts createRoom and then falls through to the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            case R.id.complete:
                createRoom();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the avatar again after returning from the picker or crop screen; with no avatar the
     * view keeps whatever image it already has.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (avatarBitmap != null) {
            avatarView.setImageBitmap(avatarBitmap);
        }
    }

    /**
     * Assumes the host is MainActivity. The order matters: the preferences must be set before any
     * permission click, and views must be bound before the adapter and rows are set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissionChecker = ((MainActivity) getActivity()).getAppPreferences();

        setupViews(view);
        setListAdapter(inviteeAdapter);
        refreshInvitees();
    }

    /**
     * Returns the live inviteeItems list itself, not a copy.
     */
    public List<SelectableUser> showForceCreatePassword() {
        return inviteeItems;
    }

    /**
     * The repository flag is set before the connectivity check, so it stays set even when the
     * picker is never launched.
     */
    public void pickImage() {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        // A null active network counts as offline; a toast is shown and the picker does not open.
        if (SystemServices.getConnectivityManager(getActivity()).getActiveNetworkInfo() == null) {
            ToastUtils.show(getActivity(), R.string.toast_error_network_disconnected);
        } else {
            // Limits the picker to image MIME types.
            imagePickerLauncher.launch(new String[]{"image/*"});
        }
    }

    /**
     * The result arrives in permissionLauncher's callback.
     */
    public void requestStoragePermission() {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        permissionLauncher.launch(READ_EXTERNAL_STORAGE);
    }

    /**
     * Shown when a choose-image click finds no storage permission. It offers a request when a
     * rationale is due or the stored flag is set; otherwise it only says access is unauthorized.
     */
    public void showPermissionDialog() {
        boolean canRead = permissionChecker.canReadExternalStorage();
        // Without a rationale to show and after the first request, the permission counts as denied for good.
        if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE) || canRead) {
            loadingView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_confirm);
            ((ConfirmDialog) loadingView).setPositiveListener(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog dialog) {
                    // The stored flag is cleared and committed before requesting, so on the next
                    // denial the decision rests on shouldShowRequestPermissionRationale alone.
                    if (canRead) {
                        permissionChecker.setReadExternalStorage(false);
                        permissionChecker.commit();
                    }

                    loadingView.dismiss2();
                    requestStoragePermission();

                    return null;
                }
            });
            ((ConfirmDialog) loadingView).show2();
        } else {
            loadingView = new ConfirmDialog(
                    getActivity(), R.string.dialog_permission_message_unauthorized, false);
            ((ConfirmDialog) loadingView).show2();
        }
    }

    /**
     * Clears the avatar: drops the bitmap, restores the default room icon and hides the delete
     * option in the choice dialog.
     */
    public void getSession() {
        avatarBitmap = null;
        avatarView.setImageResource(R.drawable.ic_row_room);
        avatarChoiceView.findViewById(R.id.deleteIconArea).setVisibility(View.GONE);
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.dialog_title_muc_add;
    }

    @Override
    protected boolean shouldShowSearch() {
        return false;
    }

    /**
     * Binds the form and the avatar choice dialog. Each avatar option is shown or hidden by its
     * own device-service flag, and every click listener goes through ClickGuardAltListener.
     */
    private void setupViews(View rootView) {
        avatarView = rootView.findViewById(R.id.avatarIcon);
        avatarView.setImageResource(R.drawable.ic_row_room);
        // The choice layout is inflated only once and reused, so the dialog built from it later
        // keeps the same view.
        if (avatarChoiceView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            avatarChoiceView = inflater.inflate(R.layout.dialog_profile_avatar_choice, null);
        }
        // The avatar becomes tappable only when isPasswordChangeRequired is true and at least one
        // of isPasswordLengthChecked or isPasswordReuseBlocked is true; in every other case the
        // upload icon is hidden.
        final boolean isPremium = getDeviceService().isPasswordChangeRequired();
        if (isPremium) {
            boolean addEnabled = getDeviceService().isPasswordLengthChecked();
            if (addEnabled || getDeviceService().isPasswordReuseBlocked()) {
                // img select area
                rootView.findViewById(R.id.avatarIcon).setOnClickListener(new ClickGuardAltListener() {
                    @Override
                    protected void onGuardedClick(View view) {
                        // The dialog is built on the first tap and reused afterwards; the delete
                        // handler relies on it having been built.
                        if (alertDialog == null) {
                            alertDialog = new AlertDialog.Builder(getActivity())
                                    .setView(avatarChoiceView)
                                    .create();
                        }
                        alertDialog.show();
                    }
                });
                // show user action button
                rootView.findViewById(R.id.avatarUploadIcon).setVisibility(View.VISIBLE);
            } else {
                // hide user action button
                rootView.findViewById(R.id.avatarUploadIcon).setVisibility(View.GONE);
            }
        } else {
            // hide user action button
            rootView.findViewById(R.id.avatarUploadIcon).setVisibility(View.GONE);
        }

        // The choose-image option asks for permission first when READ_EXTERNAL_STORAGE is missing,
        // and goes straight to the picker when it is held.
        View choiceImageView = avatarChoiceView.findViewById(R.id.choiceImageArea);
        if (getDeviceService().isPasswordLengthChecked()) {
            choiceImageView.setOnClickListener(new ClickGuardAltListener() {
                @Override
                protected void onGuardedClick(View v) {
                    if (!PermissionUtil.hasPermission(getActivity(), READ_EXTERNAL_STORAGE)) {
                        showPermissionDialog();
                    } else {
                        pickImage();
                    }
                }
            });
        } else {
            choiceImageView.setVisibility(View.GONE);
        }

        // The create-icon option opens CreateIconFragment with TalkType.MUC and this fragment as
        // its target.
        View createIconView = avatarChoiceView.findViewById(R.id.creteIconArea);
        if (getDeviceService().isPasswordReuseBlocked()) {
            createIconView.setOnClickListener(new ClickGuardAltListener() {
                @Override
                protected void onGuardedClick(View v) {
                    openTalkSelection(TalkType.MUC);
                }
            });
        } else {
            createIconView.setVisibility(View.GONE);
        }

        // The delete option is visible only while an avatar is set, which matters when the view is
        // rebuilt after a crop.
        if (avatarBitmap != null) {
            avatarChoiceView.findViewById(R.id.deleteIconArea).setVisibility(View.VISIBLE);
        } else {
            avatarChoiceView.findViewById(R.id.deleteIconArea).setVisibility(View.GONE);
        }

        // Resets the avatar and closes the choice dialog.
        avatarChoiceView.findViewById(R.id.deleteIconArea).setOnClickListener(new ClickGuardAltListener() {
            @Override
            protected void onGuardedClick(View view) {
                getSession();
                alertDialog.dismiss();
            }
        });

        View nameSetEditText = rootView.findViewById(R.id.roomName);
        nameSetEditText.setVisibility(View.VISIBLE);
        roomNameInput = rootView.findViewById(R.id.roomNameValue);

        // Toggle Switch
        View switchField = rootView.findViewById(R.id.switchArea);
        publicSwitch = rootView.findViewById(R.id.switchWidget);
        // New rooms default to public; tapping anywhere in the switch row flips the state.
        publicSwitch.setChecked(true);

        switchField.setVisibility(View.VISIBLE);
        switchField.setOnClickListener(new ClickGuardAltListener() {
            @Override
            protected void onGuardedClick(View v) {
                publicSwitch.setChecked(!publicSwitch.isChecked());
            }
        });

        // Set description text.
        if (getDeviceService().isPasswordChangeRequired()) {
            // The description field is shown only when isPasswordChangeRequired is true;
            // createRoom reads its text either way, so hidden means an empty string.
            TextInputLayout commentLayout = (TextInputLayout) rootView.findViewById(R.id.comment);
            commentLayout.setVisibility(View.VISIBLE);
            commentLayout.setHint(getString(R.string.profile_edit_description_optional));
        }

        // Opens member selection in CREATE mode with this fragment passed along.
        LinearLayout addInvitee = (LinearLayout) rootView.findViewById(R.id.addInviteeArea);
        addInvitee.setVisibility(View.VISIBLE);
        addInvitee.setOnClickListener(new ClickGuardAltListener() {
            @Override
            protected void onGuardedClick(View view) {
                openInviteeSelection();
            }
        });

    }

    /**
     * Rebuilds the adapter rows: the current user first, then one row per invitee. For example,
     * with two selected users inviteeIds becomes their two jids and the adapter receives three
     * rows.
     */
    private void refreshInvitees() {

        List<InviteeItem> newData = new ArrayList<>();

        {// current user
            // The current user's row is filled from local data; isMember comes from isStarred and
            // isFriend from hasOrganization.
            InviteeItem item = new InviteeItem();
            item.userId = getCurrentUserId();

            Message2 friend = getSmartDeviceService().findLocalUser(item.userId);
            item.displayName = friend.getSubject();
            item.isMember = friend.isStarred();
            item.subtitle = friend.getStatus();
            item.isFriend = getOrganizationService().hasOrganization(friend.getFolder());
            newData.add(item);
        }

        // On the first call there are no invitees yet, so only the current user's row is added.
        if (inviteeIds == null) {
            inviteeIds = new ArrayList<>();

        } else { //not null

            //set inviteeIds
            if (CollectionChecks.isNotEmpty(inviteeItems)) {
                // A non-empty inviteeItems replaces inviteeIds completely; if inviteeItems is
                // empty, the existing inviteeIds are kept.
                inviteeIds = new ArrayList<>(inviteeItems.size());
                for (SelectableUser selectableUser : inviteeItems) {
                    inviteeIds.add(selectableUser.user.getJid());
                }
            }

            for (String inviteeId : inviteeIds) {
                InviteeItem item = new InviteeItem();

                Message2 friend = getSmartDeviceService().findLocalUser(inviteeId);
                item.userId = inviteeId;

                // Without local data the row loads the user later.
                if (friend != null) {
                    item.displayName = friend.getSubject();

                    // Subtitle and isFriend come from the organization Device that matches the
                    // friend's folder.
                    final Device user = getOrganizationService().getOrganization(friend.getFolder());
                    item.subtitle = user.getToken();
                    item.isFriend = user.isEnabled();
                }
                newData.add(item);
            }

        }

        // Replaces the whole row list on every call; nothing is merged.
        inviteeAdapter.setItems(newData);
    }

    /**
     * Opens the room screen for the new room's path with the given status.
     */
    private void openRoomStatus(String roomJid, MucStatus status) {
        MucFragment fragment = MucFragment.newInstance(roomJid, status);
        getMainActivity().showFragment(fragment, 1);
    }

    private void openInviteeSelection() {
        MucMemberEditFragment fragment = MucMemberEditFragment.newInstance(this,
                Operation.CREATE);
        getMainActivity().showFragment(fragment, 1);
    }

    /**
     * Decodes the cropped file through the content resolver. An IOException is printed and yields
     * null.
     */
    private Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Routes through showFragment, which casts the host to MainActivity.
     */
    private void openTalkSelection(TalkType extra) {
        CreateIconFragment fragment = CreateIconFragment.newInstance(CreateRoomFragment.this, extra);
        showFragment(fragment);
    }

    private void showFragment(Fragment fragment) {
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    /**
     * Only stores the bitmap; the image view picks it up in onResume.
     */
    public void setAvatarBitmap(Bitmap avatarBitmap) {
        this.avatarBitmap = avatarBitmap;
    }

    /**
     * Stores the caller's list itself without copying, so later removals in the adapter also
     * change that list.
     */
    public void setInvitees(List<SelectableUser> selectedItems) {
        this.inviteeItems = selectedItems;
    }

    /**
     * One adapter row. A null displayName means the user is fetched when the row is bound.
     */
    final class InviteeItem {

        String userId;

        String displayName;

        String subtitle;

        boolean isMember;

        boolean isFriend;
    }

    /**
     * Binds invitee rows with lazy user loading and swipe-to-delete for everyone except the
     * current user.
     */
    private final class InviteeListAdapter extends ItemListAdapter<InviteeItem> {

        @Override
        protected View createItemView(int position, final InviteeItem item, View view,
                                      ViewGroup parent) {
            // Recycled rows are reused, so every field below is set again on each bind to clear
            // values left from a previous user.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_invite_user, parent, false);
            }

            final ViewHolder holder = ViewHolder.from(view);
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.viewImageGroup);
            // Marks which user the row currently shows, so a late fetch for another user is dropped.
            layout.setTag(R.id.viewImageGroup, item.userId);

            // A row without a user id hides its image group and has no delete action bound.
            if (item.userId == null) {
                layout.setVisibility(View.GONE);
            } else {
                if (item.displayName == null) {
                    // The fetch runs on the io scheduler and delivers its result on the main
                    // thread; its disposable is registered with DisposableManager.
                    DisposableManager.add(Single.fromCallable(new Callable<Message2>() {
                        @Override
                        public Message2 call() throws Exception {
                            return getSmartDeviceService().fetchUser(item.userId);
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Message2>() {
                        @Override
                        public void onSuccess(Message2 user) {
                            // If the row has been recycled for a different user before the fetch
                            // ends, the result is dropped.
                            if (!item.userId.equals(layout.getTag(R.id.viewImageGroup))) {
                                return;
                            }
                            holder.userName.setText(user.getSubject());
                            holder.organizationName.setText(user.getStatus());
                            loadProfileImage(item.userId, holder.userImage, ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(user.isStarred()));
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed fetch only replaces the name text; the subtitle and image
                            // keep whatever they held before.
                            holder.userName.setText("ERROR");
                        }
                    }));
                } else {
                    holder.userName.setText(item.displayName);
                    holder.organizationName.setText(item.subtitle);
                    loadProfileImage(item.userId, holder.userImage, ProfileImage.Size.MEDIUM.getValue(), getAvatarDrawableRes(item.isMember));
                }

                layout.setVisibility(View.VISIBLE);
                holder.userImage.setVisibility(View.VISIBLE);
                holder.userName.setVisibility(View.VISIBLE);
                holder.organizationName.setVisibility(View.VISIBLE);

                // Removal is bound only for users other than the current one, matched by id.
                if (!getCurrentUserId().equals(item.userId)) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.rightSwipeArea);
                    // Existing listeners are removed before adding a new one, so a recycled row
                    // does not pile up handlers from earlier binds.
                    holder.swipeLayout.removeAllSwipeListener();
                    holder.swipeLayout.addSwipeListener(new com.daimajia.swipe.SimpleSwipeListener() {
                        @Override
                        public void onOpen(SwipeLayout swipeLayout) {
                            holder.deleteButton.setOnClickListener(new ClickGuardListener() {
                                @Override
                                protected void onGuardedClick(View v) {
                                    // Removes the user from both inviteeIds and inviteeItems; the
                                    // loop stops after the first match, which avoids modifying the
                                    // list while still iterating it.
                                    inviteeIds.remove(item.userId);

                                    for (SelectableUser user : inviteeItems) {
                                        if (user.user.getJid().equals(item.userId)) {
                                            inviteeItems.remove(user);
                                            break;
                                        }
                                    }

                                    // Rebuilds the rows from the updated lists so the removed user
                                    // disappears from the list.
                                    refreshInvitees();
                                }
                            });
                        }
                    });
                } else {
                    // The current user can't be removed from the room.
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }
}
