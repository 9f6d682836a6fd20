/*
 * Lets the user edit either a one-to-one profile (SUC) or a group room (MUC) and change its
 * avatar. After the view is created, profile versions are synced on an IO thread, and only then
 * does setupViews bind the avatar choice dialog, load the profile and build one row per visible
 * information field. The update button reads those rows back into a Profile and saves it:
 * saveProfile for rooms, followed by a room refetch, or updateProfile for profiles. Changing the
 * avatar runs through a permission check, the document picker, a UCrop square crop and an
 * IO-thread upload, and then replaces this fragment with a fresh instance. targetId and talkType
 * are set by newInstance, and progressDialog3 is the spinner shared by showProgress and
 * hideMainMenu.
 */
package com.pelsatix.messenger.view.fragment.profile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsatix.messenger.AppPreferences;
import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.dao.Transfer;
import com.pelsatix.messenger.rest.RestErrorException;
import com.pelsatix.messenger.rest.json.Response.Profile;
import com.pelsatix.messenger.rest.json.Response.ProfileInformation;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.fragment.muc.MucDetailScreen;
import com.pelsatix.messenger.view.helper.SystemServices;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * targetId and talkType are assigned only inside newInstance, so every service call in this class
 * depends on the fragment having been built there.
 */
public class EditProfileFragment extends BaseFragment {

    /**
     * Holds the rows built from the profile's information list. The update handler walks every
     * child and expects each one to contain a view with id column that carries the field key as
     * its tag.
     */
    private LinearLayout profileLayout;

    /**
     * Shows the loaded avatar and is reset to the type's placeholder drawable after a successful
     * delete.
     */
    private ImageView avatarIcon;

    /**
     * Hidden until the profile loads successfully; network status changes enable or disable it.
     */
    private Button updateButton;

    /**
     * Inflated once and reused. It is the content of the AlertDialog kept in progressDialog, and
     * it hosts the image, create-icon and delete options.
     */
    private View avatarChoiceView;

    /**
     * Profile or room id passed to every profile and settings service call made here.
     */
    private String targetId;

    /**
     * Only SUC or MUC, because newInstance rejects any other value; it selects titles,
     * placeholders, crop shape and which save call is used.
     */
    private TalkType talkType;

    /**
     * App preferences taken from MainActivity in onViewCreated; showPermissionDialog reads and
     * clears its storage-read flag.
     */
    private AppPreferences profileState;

    /**
     * Spinner dialog created lazily by showProgress and dismissed by hideMainMenu; the async flows
     * in this class share this single instance.
     */
    private ProgressDialog progressDialog3;

    /**
     * Document picker that takes an array of MIME types; its callback starts the crop.
     */
    private ActivityResultLauncher<String[]> galleryLauncher;

    /**
     * Single-permission request whose result either reopens the picker or shows a cancel dialog.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Launches the UCrop intent; its callback uploads the cropped file.
     */
    private ActivityResultLauncher<Intent> cropLauncher;

    /**
     * Set from the picked URI before the crop starts. Its type is passed to the upload, so it must
     * be non-null by the time a crop result arrives.
     */
    private MucDetailScreen.MemberHolder avatarSource;

    private static final TaggedLogger log = TaggedLogger.forClass(EditProfileFragment.class);

    /**
     * Crop screen styling: a circular dim overlay for SUC and a rectangular one for MUC, with
     * bottom controls hidden. getContext() must be non-null, so the fragment has to be attached
     * when this is called.
     */
    private UCrop.Options createCropOptions() {
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        if (talkType == TalkType.SUC) {
            options.setCircleDimmedLayer(true);
        } else {
            options.setCircleDimmedLayer(false);
        }
        options.setStatusBarColor(getContext().getColor(R.color.statusbarcolor));
        options.setToolbarColor(getContext().getColor(R.color.primary));
        options.setToolbarWidgetColor(getContext().getColor(R.color.white));
        options.setToolbarTitle((String) getResources().getText(R.string.dialog_menu_profile_select_image));

        return options;
    }

    @Override
    protected int getSubtitleResId() {
        // Rooms get the room-info title, and every other type allowed by newInstance (only SUC)
        // gets the profile-edit title.
        if (talkType == TalkType.MUC) {
            return R.string.dialog_title_muc_edit_info;
        }

        return R.string.title_profile_edit;
    }

    /**
     * Despite its name, this opens the image document picker. The repository's external-activity
     * flag is set before the network check, so it stays set even when no active network exists and
     * only an error toast is shown.
     */
    public void showForcePasswordCreate() {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        NetworkInfo activeNetwork = SystemServices.getConnectivityManager(getActivity()).getActiveNetworkInfo();
        if (activeNetwork == null) {
            ToastUtils.showError(getActivity(), R.string.toast_error_network_disconnected);
        } else {
            galleryLauncher.launch(new String[]{"image/*"});
        }
    }

    /**
     * The request result arrives in the permissionLauncher callback, which opens the picker if the
     * permission is granted.
     */
    public void requestStoragePermission() {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Chooses between two dialogs. If no rationale should be shown and the stored flag is false, a
     * one-button unauthorized dialog appears and no request is made. In every other case a confirm
     * dialog is shown, and its negative listener triggers the permission request.
     */
    public void showPermissionDialog() {
        boolean canRead = profileState.canReadExternalStorage();
        // Example: rationale false and canRead false leads to the unauthorized dialog. Rationale
        // true, or canRead true, leads to the confirm dialog.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) && !canRead) {
            progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_unauthorized, false);
            ((ConfirmDialog) progressView).show2();
        } else {
            progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_confirm);
            ((ConfirmDialog) progressView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog fetch) {
                    // Clearing the flag means that, if the system later reports no rationale, the
                    // next call takes the unauthorized branch instead of asking again.
                    if (canRead) {
                        profileState.setReadExternalStorage(false);
                        profileState.commit();
                    }
                    progressView.dismiss2();
                    requestStoragePermission();
                    return null;
                }
            });

            ((ConfirmDialog) progressView).show2();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All three launchers are registered here, before the fragment starts, as the Activity
        // Result API requires. Registering them later in the lifecycle would throw.
        super.onCreate(savedInstanceState);

        galleryLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // OpenDocument delivers null when the user leaves the picker without choosing a
                // file.
                if (uri == null) {
                    return;
                }
                // A null holder stops the flow before any crop; otherwise the holder is kept for
                // the upload step.
                avatarSource = MucDetailScreen.fromUri(EditProfileFragment.this, uri);
                if (avatarSource == null) {
                    return;
                }
                startCrop(uri);
            }
        });

        cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                // Happens when the crop screen returns without a result intent, for example after
                // being cancelled; nothing is uploaded.
                if (data == null) {
                    return;
                }
                // Reads the output URI from the crop result. This is the cache file chosen in
                // startCrop.
                final Uri croppedUri = UCrop.getOutput(data);

                // The spinner is dismissed by hideMainMenu in both the success and the error
                // callback.
                showProgress(getString(R.string.dialog_progress_message_loading));

                DisposableManager.add(Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Decoding and upload run on an IO thread. loadBitmap returns null on an
                        // IOException, and that null is passed straight to uploadProfileImage.
                        Bitmap bitmap = loadBitmap(croppedUri);
                        getProfileService().uploadProfileImage(targetId, bitmap, avatarSource.getType());
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ErrorHandlingObserver() {
                            @Override
                            public void onComplete() {
                                // After a successful upload the fragment removes itself, pops the
                                // back stack and shows a new instance for the same target, so the
                                // view reloads with the new avatar.
                                getMainActivity().refreshProfile();
                                getAppContainer().getRepository().setLaunchingExternalActivity(true);
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.beginTransaction().remove(EditProfileFragment.this).commit();
                                fragmentManager.popBackStack();
                                getMainActivity().showFragment(newInstance(targetId, talkType));
                                hideMainMenu();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The error path performs the same remove, pop and reopen sequence
                                // as success, after logging and an error toast.
                                log.error("Failed to upload avatar.", e);
                                ToastUtils.showError(getContext());
                                getAppContainer().getRepository().setLaunchingExternalActivity(true);
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.beginTransaction().remove(EditProfileFragment.this).commit();
                                fragmentManager.popBackStack();
                                getMainActivity().showFragment(newInstance(targetId, talkType));
                                hideMainMenu();
                            }
                        }));

            }
        });

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                // The Boolean result is unboxed. Granting reopens the picker through
                // showForcePasswordCreate; denying shows a one-button cancel dialog.
                if (isGranted) {
                    showForcePasswordCreate();
                } else {
                    progressView = new ConfirmDialog(getActivity(), R.string.dialog_permission_message_cancel, false);
                    ((ConfirmDialog) progressView).show2();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }


    @Override
    protected boolean isMenuEnabled() {
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button pops the back stack instead of using the default up navigation.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException.
        profileState = ((MainActivity) getActivity()).getAppPreferences();

        // syncProfileVersions takes a list; here it always holds exactly one entry, targetId.
        final List<String> ids = new ArrayList<>(1);
        ids.add(targetId);

        // This spinner is dismissed by hideMainMenu on both sync outcomes. On success that happens
        // right after setupViews returns.
        showProgress(getString(R.string.dialog_progress_message_loading));

        // setupViews runs only after syncProfileVersions completes. On failure the progress dialog is
        // closed and no view is bound, so the avatar, update and option listeners are never
        // attached.
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getProfileService().syncProfileVersions(ids);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        setupViews(view);
                        hideMainMenu();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideMainMenu();
                    }
                }));

    }


    @Override
    protected void onNetworkStatusUpdated(NetworkStatus networkStatus) {
        // Only these three states change the button; any other state leaves it as it was.
        switch (networkStatus.getState()) {
            case SERVER_DISCONNECTED:
            case NETWORK_DISCONNECTED:
                disableButton(updateButton);
                break;
            case SERVER_CONNECTED:
                enableButton(updateButton);
                break;
        }
    }


    /**
     * invalidateProfile runs on an IO thread. Only after it succeeds is the local image cleared
     * and the placeholder shown. Both outcomes dismiss the choice dialog stored in progressDialog.
     */
    public void deleteAvatar(final String id) {
        DisposableManager.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                getProfileService().invalidateProfile(id);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ErrorHandlingObserver() {
                    @Override
                    public void onComplete() {
                        getProfileService().clearProfileImage(getContext(), id);
                        // Hides the delete option after a successful delete. The next setupViews
                        // call makes it visible again.
                        avatarChoiceView.findViewById(R.id.deleteIconArea).setVisibility(View.GONE);
                        if (TalkType.MUC == talkType) {
                            avatarIcon.setImageResource(R.drawable.ic_row_room);
                        } else {
                            avatarIcon.setImageResource(R.drawable.ic_person);
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }
                }));
    }

    /**
     * Crops into a single fixed cache file, so each crop overwrites the previous result. The
     * output is forced to a square of at most 200 by 200 pixels.
     */
    private void startCrop(Uri uri) {
        String destinationFileName = new StringBuilder().append("cropped_img").append(".jpg").toString();

        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getActivity().getCacheDir(), destinationFileName)));

        uCrop.withAspectRatio(1.0f, 1.0f);
        uCrop.withMaxResultSize(200, 200);
        uCrop.withOptions(createCropOptions());
        // The external-activity flag is set right before the crop screen is launched, as in the
        // other launch paths.
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        cropLauncher.launch(uCrop.getIntent(getContext()));
    }

    public static EditProfileFragment newInstance(String id, TalkType type) {
        // Example: type SUC or MUC returns a configured fragment. Any other value, including null,
        // fails both comparisons and throws an IllegalArgumentException with no message.
        if (type == TalkType.SUC || type == TalkType.MUC) {
            EditProfileFragment fragment = new EditProfileFragment();
            fragment.targetId = id;
            fragment.talkType = type;
            return fragment;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Binds the views and wires the avatar choice dialog, then loads the profile asynchronously
     * and builds the field rows on success. Which options appear depends on device-service flags
     * for SUC; MUC always gets every option.
     */
    private void setupViews(final View rootView) {
        profileLayout = rootView.findViewById(R.id.editProfileLayout);
        avatarIcon = rootView.findViewById(R.id.avatarIcon);
        updateButton = rootView.findViewById(R.id.buttonUpdate);

        // Because the field survives view recreation, the same dialog content is reused and its
        // listeners are re-set on each call.
        if (avatarChoiceView == null) {
            avatarChoiceView = getActivity().getLayoutInflater().inflate(R.layout.dialog_profile_avatar_choice, null);
        }

        // The avatar is clickable only when (isPasswordChangeRequired or MUC) and
        // (isPasswordLengthChecked or isPasswordReuseBlocked or MUC). Example: SUC with only
        // isPasswordChangeRequired true hides the upload icon and attaches no listener.
        if (getDeviceService().isPasswordChangeRequired() || TalkType.MUC == talkType) {
            if (getDeviceService().isPasswordLengthChecked() || getDeviceService().isPasswordReuseBlocked() || TalkType.MUC == talkType) {
                rootView.findViewById(R.id.avatarIcon).setOnClickListener(new ClickGuardAltListener() {
                    @Override
                    protected void onGuardedClick(View v) {
                        // Built once around avatarChoiceView and reused. deleteAvatar dismisses
                        // this same dialog.
                        if (progressDialog == null) {
                            progressDialog = new AlertDialog.Builder(getActivity()).setView(avatarChoiceView).create();
                        }
                        progressDialog.show();
                    }
                });
            } else {
                rootView.findViewById(R.id.avatarUploadIcon).setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.avatarUploadIcon).setVisibility(View.GONE);
        }

        View choiceImageArea = avatarChoiceView.findViewById(R.id.choiceImageArea);
        // The image option appears for MUC, or for SUC when isPasswordLengthChecked is true;
        // otherwise it is hidden.
        if (getDeviceService().isPasswordLengthChecked() || TalkType.MUC == talkType) {
            choiceImageArea.setOnClickListener(new ClickGuardAltListener() {
                @Override
                protected void onGuardedClick(View v) {
                    // The permission check and picker run 300 ms after the click through handler,
                    // so the permission state is read at that moment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Without read permission the user goes through showPermissionDialog;
                            // with it, the picker opens directly.
                            if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                showPermissionDialog();
                            } else {
                                showForcePasswordCreate();
                            }
                        }
                    }, 300);
                }
            });
        } else {
            choiceImageArea.setVisibility(View.GONE);
        }


        View createIconArea = avatarChoiceView.findViewById(R.id.creteIconArea);
        // The create-icon option appears for MUC, or for SUC when isPasswordReuseBlocked is true,
        // and opens CreateIconFragment after the same 300 ms delay.
        if (getDeviceService().isPasswordReuseBlocked() || TalkType.MUC == talkType) {
            avatarChoiceView.findViewById(R.id.creteIconArea).setOnClickListener(new ClickGuardAltListener() {
                @Override
                protected void onGuardedClick(View v) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAvatarChoice(targetId, talkType);
                        }
                    }, 300);

                }
            });


        } else {
            createIconArea.setVisibility(View.GONE);
        }


        // The delete option is made visible on every setup, undoing the GONE set by an earlier
        // successful delete.
        avatarChoiceView.findViewById(R.id.deleteIconArea).setVisibility(View.VISIBLE);
        avatarChoiceView.findViewById(R.id.deleteIconArea).setOnClickListener(new ClickGuardAltListener() {
            @Override
            protected void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deleteAvatar(targetId);
                    }
                }, 300);
            }
        });


        // The placeholder is shown while the avatar loads, or when none exists: a room icon for
        // MUC and a person icon for SUC.
        int avatarIconId = TalkType.MUC == talkType ? R.drawable.ic_row_room : R.drawable.ic_person;
        loadAvatar(targetId, avatarIcon, ProfileImage.Size.X_LARGE.getValue(), avatarIconId);

        // The profile is fetched on an IO thread. onSuccess fills the comment, room fields and
        // information rows, and onError closes the screen.
        DisposableManager.add(Single.fromCallable(new Callable<Profile>() {
            @Override
            public Profile call() throws Exception {
                return getProfileService().getProfile(targetId);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Profile>() {
                    @Override
                    public void onSuccess(Profile fetch) {
                        if (TalkType.MUC == talkType) {
                            // The room's name and withdraw flag come from the settings service,
                            // called here on the main thread, and fill the name field and the
                            // switch.
                            Transfer fetch2 = getSettingsService().getRoomOrFetch(targetId);
                            rootView.findViewById(R.id.roomName).setVisibility(View.VISIBLE);
                            ((EditText) rootView.findViewById(R.id.roomNameValue)).setText(fetch2.getName());
                            View switchArea = rootView.findViewById(R.id.switchArea);
                            Switch switchWidget = rootView.findViewById(R.id.switchWidget);
                            switchWidget.setChecked(fetch2.isCanWithdraw());
                            switchArea.setVisibility(View.VISIBLE);
                            // Tapping anywhere in the switch area flips the switch.
                            switchArea.setOnClickListener(new ClickGuardAltListener() {
                                @Override
                                protected void onGuardedClick(View v) {
                                    switchWidget.setChecked(!switchWidget.isChecked());
                                }
                            });

                        }

                        // The comment field uses the same condition as the outer avatar check. For
                        // MUC its hint becomes the room description label.
                        if (getDeviceService().isPasswordChangeRequired() || TalkType.MUC == talkType) {
                            ((EditText) rootView.findViewById(R.id.commentValue)).setText(fetch.getComment());
                            TextInputLayout commentLayout = rootView.findViewById(R.id.comment);
                            commentLayout.setVisibility(View.VISIBLE);

                            if (TalkType.MUC == talkType) {
                                commentLayout.setHint(getString(R.string.profile_edit_description));
                            }
                        }

                        if (TalkType.SUC == talkType) {
                            // Only SUC builds rows. Each visible information entry becomes one
                            // row, and hidden entries are skipped entirely.
                            for (ProfileInformation profileInformation : fetch.getInformations()) {
                                if (profileInformation.isVisible()) {
                                    View view = getActivity().getLayoutInflater().inflate(R.layout.row_profile_edit, null);
                                    // The label uses the Japanese name when the default locale
                                    // language is "ja", and the English name otherwise.
                                    boolean isJa = Locale.getDefault().getLanguage().equals("ja");
                                    String key = isJa ? profileInformation.getName_jp() : profileInformation.getName_en();


                                    View columnView = view.findViewById(R.id.column);
                                    // The key stored as a tag is what the update handler reads
                                    // back to rebuild each field.
                                    columnView.setTag(profileInformation.getKey());

                                    if (profileInformation.isEditable()) {
                                        view.findViewById(R.id.fixed).setVisibility(View.GONE);
                                        view.findViewById(R.id.editable).setVisibility(View.VISIBLE);
                                        ((TextInputLayout) view.findViewById(R.id.editable)).setHint(key);
                                        ((EditText) columnView).setText(profileInformation.getValue());

                                    } else {
                                        // Read-only entries with an empty value get no row, so
                                        // they are never sent back on update.
                                        if (StringUtils.isEmpty(profileInformation.getValue())) {
                                            continue;
                                        }
                                        view.findViewById(R.id.fixed).setVisibility(View.VISIBLE);
                                        view.findViewById(R.id.editable).setVisibility(View.GONE);
                                        ((TextView) view.findViewById(R.id.columnKey)).setText(key);
                                        ((TextView) view.findViewById(R.id.columnValue)).setText(profileInformation.getValue());

                                    }
                                    profileLayout.addView(view);
                                }
                            }
                        }



                        // The update button appears only after a successful load, so it cannot be
                        // used on the error path, which pops the screen.
                        updateButton.setVisibility(View.VISIBLE);
                        hideMainMenu();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the spinner is closed, an error toast is shown and the screen
                        // is popped.
                        log.error("Failed to get profile data.", e);
                        hideMainMenu();
                        ToastUtils.showError(getContext(), R.string.profile_failed_get);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }));


        updateButton.setOnClickListener(new ClickGuardAltListener() {
            @Override
            protected void onGuardedClick(View v) {
                showProgress(getString(R.string.dialog_progress_message_uploading));
                final Profile profile = new Profile();
                List<ProfileInformation> shareInformation = new ArrayList<>();
                // Every row is sent, read-only ones included. The key comes from the tag, and an
                // empty text becomes "". Example: a cleared editable row is sent as its key with
                // value "".
                for (int i = 0; i < profileLayout.getChildCount(); i++) {
                    View child = profileLayout.getChildAt(i);
                    // The cast expects the column view to be an EditText in both row variants.
                    EditText columnView = child.findViewById(R.id.column);
                    String tag = (String) columnView.getTag();

                    String value = columnView.getText().toString();
                    ProfileInformation profileInformation = new ProfileInformation();
                    profileInformation.setKey(tag);
                    if (StringUtils.isNotEmpty(value)) {
                        profileInformation.setValue(value);
                    } else {
                        profileInformation.setValue("");
                    }
                    shareInformation.add(profileInformation);
                }

                profile.setInformations(shareInformation);
                // The comment is read even when its layout stayed hidden, so it sends whatever
                // text the field holds.
                profile.setComment(((EditText) rootView.findViewById(R.id.commentValue)).getText().toString());

                if (talkType == TalkType.MUC) {
                    // For rooms the name is trimmed, and an empty result shows an error and stops
                    // before any save. The spinner is closed, but the profile is left unsent.
                    String roomName = StringUtils.trimWideSpaces(((EditText) rootView.findViewById(R.id.roomNameValue)).getText().toString());
                    if (StringUtils.isEmpty(roomName)) {
                        ToastUtils.showError(getContext(), R.string.toast_error_muc_empty_name);
                        hideMainMenu();
                        return;
                    }
                    profile.setName(roomName);
                    // The room name and the withdraw switch travel in the same Profile object as
                    // the comment.
                    profile.setCanWithdraw(((Switch) rootView.findViewById(R.id.switchWidget)).isChecked());
                    DisposableManager.add(Completable.fromAction(new Action() {
                        @Override
                        public void run() throws Exception {
                            getProfileService().saveProfile(targetId, profile);
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new ErrorHandlingObserver() {
                                @Override
                                public void onComplete() {
                                    // On success the main profile is refreshed and the room is
                                    // refetched. The screen then pops whether or not the refetch
                                    // succeeds.
                                    ToastUtils.show(getContext(), R.string.toast_profile_updated);
                                    getMainActivity().refreshProfile();
                                    showProgress(getString(R.string.dialog_progress_message_loading));
                                    DisposableManager.add(Completable.fromAction(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            getSettingsService().fetchRoomFromServer(targetId);
                                        }
                                    })
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeWith(new ErrorHandlingObserver() {
                                                @Override
                                                public void onComplete() {
                                                    hideMainMenu();
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    hideMainMenu();
                                                    getActivity().getSupportFragmentManager().popBackStack();
                                                }
                                            }));
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // For a REST CONFLICT the room is refetched and the screen
                                    // reopens as a fresh instance with the server's data. Other
                                    // statuses, and errors that are not REST errors, only show a
                                    // generic error and keep the user's edits on screen.
                                    if (e instanceof RestErrorException) {
                                        switch (((RestErrorException) e).getHttpStatus()) {
                                            case CONFLICT:
                                                ToastUtils.show(getContext(), R.string.toast_profile_conflicted);
                                                DisposableManager.add(Completable.fromAction(new Action() {
                                                    @Override
                                                    public void run() throws Exception {
                                                        getSettingsService().fetchRoomFromServer(targetId);
                                                    }
                                                })
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribeWith(new ErrorHandlingObserver() {
                                                            @Override
                                                            public void onComplete() {
                                                                hideMainMenu();
                                                                getActivity().getSupportFragmentManager().popBackStack();
                                                                getMainActivity().showFragment(newInstance(targetId, talkType));
                                                            }

                                                            @Override
                                                            public void onError(Throwable e) {
                                                                hideMainMenu();
                                                                getActivity().getSupportFragmentManager().popBackStack();
                                                                getMainActivity().showFragment(newInstance(targetId, talkType));
                                                            }
                                                        }));
                                                break;
                                            default:
                                                hideMainMenu();
                                                ToastUtils.showError(getContext());
                                                break;
                                        }
                                    } else {
                                        hideMainMenu();
                                        ToastUtils.showError(getContext());
                                    }
                                }
                            }));


                } else {
                    // SUC profiles go through updateProfile instead of saveProfile; a room refetch
                    // is not part of this path.
                    DisposableManager.add(Completable.fromAction(new Action() {
                        @Override
                        public void run() throws Exception {
                            getProfileService().updateProfile(targetId, profile);
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new ErrorHandlingObserver() {
                                @Override
                                public void onComplete() {
                                    ToastUtils.show(getContext(), R.string.toast_profile_updated);
                                    hideMainMenu();
                                    getMainActivity().refreshProfile();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // As in the room path, CONFLICT pops the screen and reopens it
                                    // as a fresh instance, while other errors keep the screen with
                                    // a generic error toast.
                                    if (e instanceof RestErrorException) {
                                        switch (((RestErrorException) e).getHttpStatus()) {
                                            case CONFLICT:
                                                ToastUtils.show(getContext(), R.string.toast_profile_conflicted);
                                                hideMainMenu();
                                                getActivity().getSupportFragmentManager().popBackStack();
                                                getMainActivity().showFragment(newInstance(targetId, talkType));
                                                break;
                                            default:
                                                hideMainMenu();
                                                ToastUtils.showError(getContext());
                                                break;
                                        }
                                    } else {
                                        hideMainMenu();
                                        ToastUtils.showError(getContext());
                                    }
                                }
                            }));
                }
            }
        });


    }


    /**
     * Creates the non-cancelable spinner on first use and then only replaces its message. Example:
     * a loading call followed by an uploading call reuses one dialog with the new text.
     */
    public void showProgress(CharSequence message) {
        if (progressDialog3 == null) {
            progressDialog3 = new ProgressDialog(getContext());
            progressDialog3.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog3.setCancelable(false);
        }

        progressDialog3.setMessage(message);
        progressDialog3.show();
    }

    @Override
    public void hideMainMenu() {
        if (progressDialog3 != null) {
            progressDialog3.dismiss();
        }
    }

    private void showAvatarChoice(String targetId, TalkType type) {
        // Opens CreateIconFragment for the same target and type through MainActivity.
        showFragment(CreateIconFragment.newCreateInstance(targetId, type));
    }

    private void showFragment(Fragment fragment) {
        ((MainActivity) getActivity()).showFragment(fragment);
    }

    /**
     * Decodes the full image through the content resolver. On an IOException the stack trace is
     * printed and null is returned.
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

}
