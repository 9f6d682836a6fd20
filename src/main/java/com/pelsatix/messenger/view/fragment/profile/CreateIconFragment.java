/*
 * Builds an avatar icon from typed text and a background colour. Each text or colour change asks
 * the profile service to render the icon into one of the Picasso Target fields, which update the
 * preview, the spinner and the Done button. Instances from newInstance run in confirm mode:
 * rendered bitmaps are pushed to the CreateRoomFragment as they arrive, and Done just closes the
 * screen. Instances from newCreateInstance instead render at ORIGINAL size when Done is pressed,
 * upload the bitmap for ownerId on an I/O thread, then refresh the profile and pop the back stack.
 */
package com.pelsatix.messenger.view.fragment.profile;

import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.TalkType;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.fragment.muc.CreateRoomFragment;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.SimpleTextWatcher;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.Random;

public class CreateIconFragment extends BaseFragment {

    private ImageView avatarView;
    /**
     * Created lazily by showProgress and reused afterwards; hideMainMenu dismisses it.
     */
    private ProgressDialog progressDialog2;

    /**
     * The typed text. An empty value means Done must stay disabled, and every render reads this
     * field.
     */
    private String initialValue = "";
    /**
     * The colour as #RRGGBB, passed to every render.
     */
    private String colorHex = "";
    private String mimeType = "image/png";

    /**
     * Set only by newCreateInstance, and read only on the upload path.
     */
    private String ownerId;

    private View loadingView;
    private TalkType talkType;
    private Button doneButton;
    /**
     * Set only by newInstance; previewCallback and colorCallback forward bitmaps to it when it is
     * not null.
     */
    private CreateRoomFragment iconListener;

    /**
     * Holds the mode set by the factory that created this instance.
     */
    private boolean confirmMode = false;

    /**
     * Confirm-mode factory: it sets no ownerId, and its Done button never uploads.
     */
    public static CreateIconFragment newInstance(CreateRoomFragment iconListener, TalkType talkType) {

        CreateIconFragment fragment = new CreateIconFragment();
        fragment.iconListener = iconListener;
        fragment.talkType = talkType;
        fragment.confirmMode = true;

        return fragment;
    }

    /**
     * Create-mode factory: it sets no icon listener, so rendered bitmaps only update this screen.
     */
    public static CreateIconFragment newCreateInstance(String ownerId,TalkType talkType) {

        CreateIconFragment fragment = new CreateIconFragment();
        fragment.ownerId = ownerId;
        fragment.talkType = talkType;
        fragment.confirmMode = false;

        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_icon, container, false);
        return view;
    }

    /**
     * Picasso holds Targets weakly, so these callbacks live in fields to stay reachable while a
     * load is pending. This one handles only the first render from setupViews and forwards
     * nothing.
     */
    private Target loadCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            avatarView.setImageBitmap(bitmap);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
            loadingView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Handles renders after text changes. The bitmap also goes to the icon listener, and Done is
     * enabled only when the text is non-empty, so clearing the text still refreshes the preview
     * but leaves Done off.
     */
    private Target previewCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

            if (iconListener != null) {

                iconListener.setAvatarBitmap(bitmap);
            }

            avatarView.setImageBitmap(bitmap);
            if (StringUtils.isNotEmpty(initialValue)) {

                doneButton.setEnabled(true);
                doneButton.setBackgroundResource(R.color.primary);
            }

            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };


    /**
     * Handles renders after a colour pick. It never touches Done, which keeps whatever state the
     * text last set.
     */
    private Target colorCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

            if (iconListener != null) {

                iconListener.setAvatarBitmap(bitmap);
            }

            avatarView.setImageBitmap(bitmap);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };

    private Target uploadCallback = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {


            // The upload runs on an I/O thread and its result is handled on the main thread, so
            // the network call stays off the UI thread; the disposable is registered with
            // DisposableManager.
            DisposableManager.add(Completable.fromAction(new Action() {
                @Override
                public void run() throws Exception {
                    getProfileService().uploadProfileImage(ownerId, bitmap, mimeType);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new io.reactivex.observers.DisposableCompletableObserver() {
                @Override
                public void onComplete() {
                    // Dismisses the progress dialog before the screen is left.
                    hideMainMenu();
                    getProfileService().ensureProfileEntry(ownerId);
                    getMainActivity().refreshProfile();
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onError(Throwable throwable) {
                    ToastUtils.show(getContext(), R.string.profile_failed_image);
                    hideMainMenu();
                }
            }));
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }

        @Override
        public void onBitmapFailed(Exception e, Drawable drawable) {
            // A failed render reports the same error as a failed upload and only dismisses the
            // dialog, leaving the screen open.
            ToastUtils.show(getContext(), R.string.profile_failed_image);
            hideMainMenu();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the base class already sees the value there.
        keepCache = true;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void hideMainMenu() {

        if (progressDialog2 !=  null)
            progressDialog2.dismiss();
    }

    public void showProgress(CharSequence message) {

        // Built once with a spinner and made non-cancelable, so the dialog cannot be backed out of
        // while work is running.
        if (progressDialog2 == null) {

            progressDialog2 = new ProgressDialog(getContext());
            progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog2.setCancelable(false);
        }

        progressDialog2.setMessage(message);
        progressDialog2.show();
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_profile_create_icon;
    }

    @Override
    protected void onNetworkStatusUpdated(NetworkStatus networkStatus) {

        switch (networkStatus.getState()) {
            case SERVER_DISCONNECTED:
            case NETWORK_DISCONNECTED:
                // Either disconnect state disables Done, whatever text is present.
                disableButton(doneButton);
                break;
            // On reconnect, Done comes back only if there is text; any other state leaves it
            // unchanged.
            case SERVER_CONNECTED:
                if (StringUtils.isNotEmpty(initialValue)) {
                    enableButton(doneButton);
                }
                break;
        }
    }

    private void setupViews(final View view) {

        avatarView = (ImageView) view.findViewById(R.id.avatarIcon);
        loadingView = view.findViewById(R.id.iconLoadingProgressBar);

        TypedArray colorList = getResources().obtainTypedArray(R.array.icon_colors);
        Random rand = new Random();
        int max = colorList.length() -1;
        int min = 0;
        int randInt = rand.nextInt((max - min));

        int color = colorList.getColor(randInt, 0);
        // For an opaque colour stored as #ffRRGGBB, removing the prefix leaves #RRGGBB, so
        // #ff336699 becomes #336699.
        colorHex = colorList.getString(randInt).replace("#ff", "#");
        colorList.recycle();

        view.findViewById(R.id.colorPicker).setBackgroundColor(color);
        // The first render uses the still-empty text and goes to loadCallback.
        getProfileService().loadTalkImage(getContext(), initialValue, colorHex, talkType, ProfileImage.Size.X_LARGE.getValue(), loadCallback);

        final EditText editText = (EditText) view.findViewById(R.id.initialValue);
        editText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

                // Emptying the text disables Done but still falls through to re-render with empty
                // text.
                if (StringUtils.isEmpty(editable)) {

                    view.findViewById(R.id.buttonDone).setEnabled(false);
                    view.findViewById(R.id.buttonDone).setBackgroundResource(R.color.gray_500);
                    initialValue = "";
                }
                else {

                    // The same text as before skips the render, which avoids a duplicate request.
                    if (initialValue.equals(editable.toString())) {
                        return;
                    }

                    initialValue = editable.toString();
                }

                loadingView.setVisibility(View.VISIBLE);
                // The spinner is shown here because previewCallback's onPrepareLoad does nothing.
                getProfileService().loadTalkImage(getContext(), initialValue, colorHex, talkType, ProfileImage.Size.X_LARGE.getValue(), previewCallback);
            }
        });

        view.findViewById(R.id.colorPicker).setOnClickListener( new ClickGuardAltListener() {

                    @Override
                    protected void onGuardedClick(View v) {

                        new com.thebluealliance.spectrum.SpectrumDialog.Builder(getContext())
                                .setTitle(R.string.dialog_title_confirmation)
                                .setColors(R.array.icon_colors)
                                .setSelectedColorRes(R.color.white)
                                .setDismissOnColorSelected(true)
                                .setFixedColumnCount(4)
                                .setOnColorSelectedListener(new com.thebluealliance.spectrum.SpectrumDialog.OnColorSelectedListener() {
                                    @Override
                                    public void onColorSelected(boolean selected, @ColorInt int color) {
                                        if (selected) {

                                            view.findViewById(R.id.colorPicker).setBackgroundColor(color);
                                            // Drops the alpha byte: opaque 0xFF336699 prints as
                                            // ff336699, and substring(2) leaves #336699.
                                            colorHex = "#" + Integer.toHexString(color).substring(2);
                                            getAsyncQueue().cancelAll();

                                            loadingView.setVisibility(View.VISIBLE);
                                            getProfileService().loadTalkImage(getContext(), initialValue, colorHex, talkType,
                                                    ProfileImage.Size.X_LARGE.getValue(), colorCallback);
                                        }
                                    }
                                })
                                .build()
                                .show(getActivity().getSupportFragmentManager(), "color_dialog");
                    }
                }
        );

        // Done starts disabled and gray; previewCallback or a reconnect enables it once text
        // exists.
        doneButton = (Button) view.findViewById(R.id.buttonDone);
        doneButton.setEnabled(false);
        doneButton.setBackgroundResource(R.color.gray_500);

        if (confirmMode) {

            doneButton.setText(R.string.profile_confirm);
            doneButton.setOnClickListener(new ClickGuardAltListener() {
                @Override
                public void onGuardedClick(View view) {

                    // Confirm mode has nothing to upload, because the listener already received
                    // each bitmap, so Done shows the dialog, pops back and dismisses it.
                    showProgress(getString(R.string.dialog_progress_message_loading));

                    getActivity().getSupportFragmentManager().popBackStack();

                    hideMainMenu();
                }
            });
        }
        else {

            doneButton.setOnClickListener(new ClickGuardAltListener() {
                @Override
                public void onGuardedClick(View view) {
                    showProgress(getString(R.string.dialog_progress_message_uploading));
                    KeyboardUtils.hideKeyboard(getMainActivity());

                    // Re-renders at ORIGINAL size with a null talk type and hands the bitmap to
                    // uploadCallback, which uploads it.
                    getProfileService().loadTalkImage(getContext(), initialValue, colorHex, null, ProfileImage.Size.ORIGINAL.getValue(), uploadCallback);

                }
            });
        }
    }
}
