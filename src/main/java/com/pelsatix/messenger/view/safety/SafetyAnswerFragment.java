/*
 * Shows the questions of one safety confirmation as a list of radio groups and sends the chosen
 * answers with an optional comment and location. onViewCreated reads the confirmation id from the
 * arguments, and loadAnswer fetches the questions on an IO thread. On the main thread, loadAnswer
 * fills the adapter and restores earlier choices, the comment and any reported location. The last
 * list row also hosts the comment field, the submit button and a location toggle. The toggle goes
 * through the permission request, the provider check and listener registration in
 * SafetyConfirmationManager, which calls back into onLocationChanged while the fragment is
 * resumed. The answers map, comment, locationSwitch, locationFetched, locationAnswered and the
 * dialog field are shared between the list rows, the dialogs and the async callbacks.
 */
package com.pelsatix.messenger.view.safety;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ErrorHandlingObserver;
import com.pelsatix.messenger.rest.service.SafetyConfirmationRestService;
import com.pelsatix.messenger.service.SafetyConfirmationManager;
import com.pelsatix.messenger.util.ArgumentValidator;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.PermissionUtil;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.ClickAction;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Registered as the manager's LocationCallback from onResume to onPause, so location status
 * redraws happen only while resumed.
 */
public class SafetyAnswerFragment extends BaseFragment2 implements SafetyConfirmationManager.LocationCallback {

    private static final TaggedLogger LOG = TaggedLogger.forClass(SafetyAnswerFragment.class);

    private static final String PERMISSION_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes. A last known fix older than this is not
     * used to seed the input location.
     */
    private static final long LOCATION_MAX_AGE_MS = 1000 * 60 * 5;

    private static final String ARG_CONFIRMATION_ID = "safetyConfirmationId";

    private static final String ARG_SUBJECT = "subject";

    /**
     * Enforced by the LengthFilter in showCommentDialog, which drops typed characters past the
     * 100th.
     */
    private static final int MAX_COMMENT_LENGTH = 100;

    private static final String PACKAGE_SCHEME = "package";

    private static final String ACTION_LOCATION_SOURCE_SETTINGS = "android.settings.LOCATION_SOURCE_SETTINGS";

    /**
     * Taken from the last row's holder on each bind and nulled in onDestroyView. Every status
     * update checks it for null before touching the views.
     */
    private LinearLayout locationInfoLayout;

    /**
     * One slot for whichever of the GPS, permission or comment dialogs was shown last.
     */
    private AlertDialog dialog;

    private SafetyAnswerAdapter adapter;

    /**
     * Recorded on each permission request. When it is true, the settings dialog after a denial is
     * suppressed.
     */
    private boolean shouldShowRationale;

    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Maps a question's title to the chosen choice id. Entries are only added or overwritten,
     * never removed, so its size against questionCount decides whether every question is answered.
     */
    Map<String, Integer> answers = new HashMap<>();

    /**
     * Null until loaded or edited. loadAnswer fills it only while it is null, so a comment typed
     * before a reload survives.
     */
    private String comment;

    /**
     * True once the loaded answer carries a location; set back to false when the user turns
     * location off.
     */
    private boolean locationAnswered;

    private Button submitButton;

    private String confirmationId;

    /**
     * Set from the loaded question count, and zero until the load succeeds.
     */
    private int questionCount;

    private Switch locationSwitch;

    /**
     * Drives the location toggle: false means the next tap starts updates, and true means it stops
     * them.
     */
    private boolean locationFetched;

    private boolean hasLocationPermission() {
        if (PermissionUtil.hasPermission(getActivity(), PERMISSION_FINE_LOCATION)) {
            return true;
        }
        return false;
    }

    /**
     * No bearing, speed or altitude requirement, so getProviders filters by almost nothing beyond
     * being enabled.
     */
    private Criteria createLocationCriteria() {
        Criteria criteria = new Criteria();
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        return criteria;
    }

    /**
     * Without the fine location permission this only starts a request; the grant callback calls
     * back in here. With permission, it lists the enabled providers, gives up after checkProviders
     * reports null, and shows the fetching spinner. It then registers one listener with every
     * provider at 0 ms and 0 m thresholds, so each update is delivered. A last known fix seeds the
     * input location if it is fresh: 4 minutes old is 240000 ms, within 300000, and is used; 6
     * minutes old is 360000 ms and is skipped.
     */
    private void startLocationUpdates() {
        final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // No location service means nothing happens, with no dialog and no status change.
        if (locationManager == null) return;
        if (!hasLocationPermission()) {
            requestLocationPermission();
        } else {
            List<String> providers = locationManager.getProviders(createLocationCriteria(), true);
            if (!checkProviders(providers)) {
                return;
            }
            showLocationFetching();
            // The listener is created and stored in the manager before any provider gets it.
            final LocationListener locationListener = getSafetyConfirmationService().createLocationListener();
            getSafetyConfirmationService().setLocationListener(locationListener);

            for (String name : providers) {
                Location oldLocation = locationManager.getLastKnownLocation(name);
                // Each provider with a fresh fix overwrites the input location, so the last such
                // provider in the list wins. The switch is turned on as soon as one fresh fix
                // exists.
                if (oldLocation != null && (new Date().getTime() - oldLocation.getTime()) <= LOCATION_MAX_AGE_MS) {
                    getSafetyConfirmationService().setInputLocation(String.valueOf(oldLocation.getLatitude()), String.valueOf(oldLocation.getLongitude()));
                    locationFetched = true;
                    locationSwitch.setChecked(true);
                }
                locationManager.requestLocationUpdates(name, 0, 0, locationListener);
            }
            getSafetyConfirmationService().setLocationManager(locationManager);
        }
    }

    private SafetyConfirmationManager getSafetyConfirmationService() {
        return getService(SafetyConfirmationManager.class);
    }

    /**
     * All three dialogs share this field, so only the most recently shown one is dismissed here.
     * Clearing the field makes a second call do nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean isAnswerSent() {
        return getSafetyConfirmationService().isConfirmed();
    }

    /**
     * Sets the status row to its fetching text with a visible spinner. updateLocationStatus later
     * hides the spinner once a location is reported or received.
     */
    private void showLocationFetching() {
        if (locationInfoLayout != null) {
            TextView textView = locationInfoLayout.findViewById(R.id.subLocationInfoText);
            ProgressBar progressBar = locationInfoLayout.findViewById(R.id.subLocationInfoBar);
            textView.setText(R.string.safetyConfirmation_get_location);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown when there is no provider list or GPS is not among the enabled providers. Settings
     * opens the system location source screen; a missing activity is only logged.
     */
    private void showGpsDisabledDialog() {
        dialog = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom)
                .setTitle(R.string.dialog_title_gps_not_effective)
                .setMessage(R.string.dialog_message_gps_not_effective)
                .setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Set before leaving the app, as before every external launch in this
                            // fragment.
                            getAppContainer().getRepository().setLaunchingExternalActivity(true);

                            startActivity(new Intent(ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            LOG.error("Failed to start location source settings", e);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * If the system says a rationale is due, an explaining dialog comes first and its OK button
     * launches the request; otherwise the request launches at once.
     */
    private void requestLocationPermission() {
        shouldShowRationale = shouldShowRequestPermissionRationale(PERMISSION_FINE_LOCATION);
        if (shouldShowRationale) {
            showLocationPermissionDialog(false);
        } else {
            launchPermissionRequest();
        }
    }

    /**
     * The result arrives in the callback registered in onCreate.
     */
    public void launchPermissionRequest() {
        getAppContainer().getRepository().setLaunchingExternalActivity(true);
        permissionLauncher.launch(PERMISSION_FINE_LOCATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Activity Result API requires registration before the fragment starts, which is why
        // this happens in onCreate and not on click.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                // On a grant, location updates restart. On a denial, the settings dialog is
                // offered. Either way the switch and locationFetched follow the grant, so the
                // switch turns on before any fix arrives.
                boolean isGranted = result;
                if (isGranted) {
                    startLocationUpdates();
                } else {
                    showLocationPermissionDialog(true);
                    isGranted = false;
                }
                locationSwitch.setChecked(isGranted);
                locationFetched = isGranted;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_safety_answer, container, false);
    }

    /**
     * Releases the adapter and the row views. Location updates stop with the current switch state,
     * and locationSwitch is nulled so the next view's first bind of the last row sets the toggle
     * up again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.clear();
        adapter = null;
        setListAdapter(null);

        if (locationSwitch != null) getSafetyConfirmationService().stopLocationUpdates(locationSwitch.isChecked());
        locationSwitch = null;
        locationInfoLayout = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden on every menu tap; the back-stack pop for the home button is also
        // subject to ClickGuard.
        KeyboardUtils.hideKeyboard(this);
        if (ClickGuard.allowClick()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A dialog left open would outlive the paused screen, so it is dismissed along with the
        // progress indicator.
        dismissDialog();

        getMainActivity().hideProgress();

        // Paired with onResume, so onLocationChanged arrives only while this fragment is resumed.
        getSafetyConfirmationService().removeLocationListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        getSafetyConfirmationService().addLocationListener(this);
    }

    /**
     * onSuccess is delivered on the main thread after this method returns, so the adapter created
     * below is ready when the result arrives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getMainActivity().showProgress(getText(R.string.dialog_progress_message_loading));

        Bundle args = getArguments();
        // The arguments must exist; newInstance guarantees both keys are present.
        confirmationId = args.getString(ARG_CONFIRMATION_ID);
        loadAnswer(confirmationId);


        adapter = new SafetyAnswerAdapter();
        setListAdapter(adapter);
    }

    @Override
    protected boolean shouldShowNavigation() {
        // Navigation and search are hidden once the manager reports the answer as confirmed.
        return !isAnswerSent();
    }

    @Override
    protected boolean shouldShowProfile() {
        return false;
    }

    @Override
    protected boolean shouldShowSearch() {
        return !isAnswerSent();
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.safetyConfirmation_title;
    }

    /**
     * With showSettings false, this is the rationale dialog whose OK button relaunches the
     * request. With true, it follows a denial and opens this app's details settings. The early
     * return avoids a second dialog: rationale shown, OK tapped, request denied, the callback
     * passes true, shouldShowRationale is still true, so nothing is shown.
     */
    private void showLocationPermissionDialog(boolean showSettings) {
        if (showSettings && shouldShowRationale) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeDialogCustom);
        builder.setMessage(R.string.dialog_permission_message_location);
        if (showSettings) {
            builder.setPositiveButton(R.string.button_settings, new ClickAction() {
                @Override
                protected void performAction() {
                    getAppContainer().getRepository().setLaunchingExternalActivity(true);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // This builds a URI of the form "package:" followed by this app's package
                    // name, which makes the settings screen open this app's page.
                    Uri uri = Uri.fromParts(PACKAGE_SCHEME, getContext().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        } else {
            builder.setPositiveButton(R.string.button_ok, new ClickAction() {
                @Override
                protected void performAction() {
                    launchPermissionRequest();
                }
            });
        }

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Both values must be non-null; the subject becomes the heading on the first row.
     */
    public static SafetyAnswerFragment newInstance(String confirmationId, String subject) {
        ArgumentValidator.checkNotNull(confirmationId, ARG_CONFIRMATION_ID);
        ArgumentValidator.checkNotNull(subject, ARG_SUBJECT);
        Bundle args = new Bundle();
        args.putString(ARG_CONFIRMATION_ID, confirmationId);
        args.putString(ARG_SUBJECT, subject);
        SafetyAnswerFragment fragment = new SafetyAnswerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLocationChanged(boolean disabled) {
        updateLocationStatus();
    }

    /**
     * The checks run in priority order: switch off shows disabled, an answered location shows
     * reported, and a location received by the manager shows success. In any other case the text
     * stays as it is, which leaves the fetching spinner running. locationSwitch is read without a
     * null check because it is set in the same bind as the layout.
     */
    private void updateLocationStatus() {
        if (locationInfoLayout != null) {
            TextView textView = locationInfoLayout.findViewById(R.id.subLocationInfoText);
            ProgressBar progressBar = locationInfoLayout.findViewById(R.id.subLocationInfoBar);
            if (!locationSwitch.isChecked()) {
                textView.setText(R.string.safetyConfirmation_location_disabled);
                progressBar.setVisibility(View.GONE);
            } else if (locationAnswered) {
                textView.setText(R.string.safetyConfirmation_location_reported);
                progressBar.setVisibility(View.GONE);

            } else if (getSafetyConfirmationService().isLocationReceived()) {
                textView.setText(R.string.safetyConfirmation_get_location_success);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each row is one question, and the row at position questionCount - 1 also carries the
     * comment, submit and location controls.
     */
    private final class SafetyAnswerAdapter extends ItemListAdapter<SafetyGroup> {

        @Override
        protected View createItemView(final int position, final SafetyGroup safetyGroup, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.row_safety_answer, parent, false);
            }
            final String title = safetyGroup.getTitle();
            // A recycled view brings its cached holder along in its tag.
            SafetyAnswerHolder holder = SafetyAnswerHolder.from(view);
            if (position == 0) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(getArguments().getString(ARG_SUBJECT));
            } else {
                holder.title.setVisibility(View.GONE);
            }
            holder.questionText.setText(safetyGroup.getId());
            // A fresh RadioGroup is built on every bind and replaces the old one in choiceGroup
            // below, so the listeners of a recycled row go away with its old group.
            final RadioGroup radioGroup = new RadioGroup(getContext());
            for (SafetyChoice safetyChoice : safetyGroup.getItems()) {
                RadioButton radioButton = new RadioButton(getContext());
                radioButton.setText(safetyChoice.getText());
                // A choice id must parse as an int, or NumberFormatException is thrown. The parsed
                // id becomes the button's view id, and through checkedId the value stored in
                // answers.
                radioButton.setId(Integer.parseInt(safetyChoice.getId()));
                radioButton.setTextColor(ContextCompat.getColor(getContext(), R.color.subtextcolor));
                Integer value = answers.get(title);
                // The previous choice is restored before the change listener is attached, so
                // restoring does not write to answers.
                if (value != null && value == Integer.parseInt(safetyChoice.getId())) {
                    radioButton.setChecked(true);
                }
                radioGroup.addView(radioButton);
            }
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // -1 is RadioGroup's "nothing checked" id and is ignored. A new pick
                    // overwrites the entry under the same title.
                    if (checkedId != -1) answers.put(title, checkedId);
                    updateSubmitButton();
                }
            });
            holder.choiceGroup.removeAllViews();
            holder.choiceGroup.addView(radioGroup);
            // 最後のときはコメント欄とボタンを表示
            if (position == questionCount - 1) {
                holder.submitArea.setVisibility(View.VISIBLE);
                final TextView commentText = holder.commentText;
                // A stored comment is shown as text; otherwise a hint is shown.
                if (StringUtils.isNotEmpty(comment)) {
                    commentText.setText(comment);
                    commentText.setTextColor(ContextCompat.getColor(getContext(), R.color.subtextcolor));
                } else {
                    commentText.setHint(R.string.safetyConfirmation_answer_comment_hint);
                    commentText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.subtextcolor));
                }
                holder.commentRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCommentDialog(commentText);
                    }
                });
                // The reference is refreshed on each bind of the last row, so updateSubmitButton
                // colours the button currently on screen.
                submitButton = holder.submitButton;

                updateSubmitButton();
                submitButton.setOnClickListener(new ClickGuardListener() {
                    @Override
                    protected void onGuardedClick(View view) {
                        // The completeness check runs inside the delayed runnable, 300 ms after
                        // the guarded click, so it sees any answers recorded in the meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (answers.size() == questionCount) {
                                    SafetyConfirmationRestService.AnswerRequest answerRequest = new SafetyConfirmationRestService.AnswerRequest();
                                    answerRequest.confirmationId = confirmationId;
                                    answerRequest.comment = comment;

                                    List<SafetyConfirmationRestService.AnswerDetail> answerDetails = new ArrayList<>();
                                    // 質問の個数だけ詳細情報を取得
                                    for (int i = 0; i < questionCount; i++) {
                                        Integer value = answers.get(Integer.toString(i));
                                        if (value == null) continue;
                                        SafetyConfirmationRestService.AnswerDetail detail = new SafetyConfirmationRestService.AnswerDetail();
                                        detail.questionId = Integer.toString(i);
                                        detail.answerId = Integer.toString(value);
                                        answerDetails.add(detail);
                                    }
                                    answerRequest.answers = answerDetails;
                                    // The flag is read from the switch at send time; if the view
                                    // is already gone, it is false.
                                    answerRequest.locationEnabled = locationSwitch != null && locationSwitch.isChecked();
                                    submitAnswer(answerRequest);
                                } else {
                                    ToastUtils.showError(getContext(), R.string.safetyConfirmation_answer_answer_error);
                                }
                            }
                        }, 300L);
                    }
                });

                locationInfoLayout = holder.locationInfoArea;
                // Set up on the first bind of the last row in each view; later binds keep the same
                // switch and click handler.
                if (locationSwitch == null) {
                    // The switch only mirrors state, and taps land on locationContainer instead.
                    locationSwitch = holder.locationContainer.findViewById(R.id.locationInfoSwitch);
                    locationSwitch.setChecked(locationAnswered);
                    locationFetched = locationAnswered;
                    // Switchはクリック不能にする
                    locationSwitch.setClickable(false);
                    updateLocationStatus();
                    holder.locationContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When no location has been fetched, updates start, possibly through
                            // the permission request first. Otherwise the answered location is
                            // cleared, updates stop, and the switch turns off. Either way the
                            // manager is then told the location changed.
                            if (!locationFetched) {
                                startLocationUpdates();
                            } else {
                                locationAnswered = false;
                                getSafetyConfirmationService().stopLocationUpdates(false);
                                locationFetched = false;
                                locationSwitch.setChecked(locationFetched);
                            }
                            getSafetyConfirmationService().notifyLocationChanged();
                        }
                    });
                }
            } else {
                holder.submitArea.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Only the colour changes, and the button stays clickable; the click handler checks
     * completeness again before sending.
     */
    private void updateSubmitButton() {
        boolean enabled = (answers.size() == questionCount);
        // 全問回答済みかどうかでボタンの色を変える
        if (submitButton != null) {
            if (enabled) {
                submitButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
            } else {
                submitButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.smokegray));
            }
        }
    }

    /**
     * The fetch runs on an IO thread and the result is handled on the main thread. An empty
     * question list shows an error and leaves the screen. Otherwise the rows, the comment, the
     * reported location and the stored choices are restored. A load error only hides the progress
     * indicator, leaving the list empty.
     */
    private void loadAnswer(String confirmationId) {
        getMainActivity().showProgress(getText(R.string.dialog_progress_message_loading));
        DisposableManager.add(
                Single.fromCallable(new Callable<SafetyAnswer>() {
                    @Override
                    public SafetyAnswer call() throws Exception {
                        return getSafetyConfirmationService().getSafetyConfirmation(confirmationId);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<SafetyAnswer>() {
                            @Override
                            public void onSuccess(SafetyAnswer response) {
                                List<SafetyGroup> items = response.getQuestions();
                                // Set before the rows are bound, since the adapter finds the last
                                // row through it.
                                questionCount = items.size();
                                // 取得できなかった場合は終了
                                if (questionCount == 0) {
                                    ToastUtils.showError(getContext(), R.string.safetyConfirmation_released_answer);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    adapter.setItems(items);
                                    // コメントや位置情報があればそれを表示
                                    if (comment == null) {
                                        comment = response.getComment();
                                    }
                                    // A location in the loaded answer marks it as answered and
                                    // copies its coordinates into the manager's input location.
                                    if (response.getLocation() != null) {
                                        locationAnswered = true;
                                        getSafetyConfirmationService().setInputLocation(response.getLocation().getLatitude(), response.getLocation().getLongitude());
                                    }
                                    // answers lives on the fragment and survives view recreation.
                                    // It is seeded only while empty, so choices made before a
                                    // reload are not overwritten.
                                    if (answers.isEmpty()) {
                                        // titleは質問番号が入っている
                                        for (SafetyGroup group : items) {
                                            if (StringUtils.isNotEmpty(group.getDescription())) {
                                                // The description holds the earlier choice id, which
                                                // must parse as an int.
                                                answers.put(group.getTitle(), Integer.parseInt(group.getDescription()));
                                            }
                                        }
                                    }
                                }

                                getMainActivity().hideProgress();
                            }

                            @Override
                            public void onError(Throwable e) {
                                getMainActivity().hideProgress();
                            }
                        }));
    }

    /**
     * The editor is prefilled from the label or shows the hint. OK stores the text in both the
     * comment field and the label, and Cancel leaves both unchanged. The dialog takes the shared
     * dialog slot, so onPause dismisses it.
     */
    private void showCommentDialog(final TextView commentText) {
        final EditText editText = new EditText(getMainActivity());
        if (StringUtils.isNotEmpty(commentText.getText())) {
            editText.setText(commentText.getText());
        } else {
            editText.setHint(R.string.safetyConfirmation_answer_comment_hint);
        }
        // コメントの入力制限
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_COMMENT_LENGTH)});
        dialog = new AlertDialog.Builder(getMainActivity(), R.style.ThemeDialogCustom)
                .setTitle(R.string.safetyConfirmation_dialog_comment)
                .setView(editText)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        comment = editText.getText().toString();
                        commentText.setText(editText.getText().toString());
                        KeyboardUtils.hideKeyboard(getActivity());
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KeyboardUtils.hideKeyboard(getActivity());
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void submitAnswer(final SafetyConfirmationRestService.AnswerRequest request) {
        getMainActivity().showProgress(getText(R.string.dialog_progress_message_sending));
        // Captured once, so the send and the later stopLocationUpdates call use the same value.
        final boolean answeredLocation = request.locationEnabled;
        DisposableManager.add(
                Completable.fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs on an IO thread; a thrown exception ends up in onError below.
                        getSafetyConfirmationService().sendAnswer(request, answeredLocation);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ErrorHandlingObserver() {
                            @Override
                            public void onComplete() {
                                ToastUtils.show(getContext(), R.string.safetyConfirmation_send_answer);
                                // The list's reload, started as it shows again, must outlive this screen.
                                keepCache = true;
                                SafetyAnswerFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                                getMainActivity().hideProgress();
                                // Updates stop after both success and failure, each time with the
                                // flag that was sent.
                                getSafetyConfirmationService().stopLocationUpdates(answeredLocation);
                            }

                            @Override
                            public void onError(Throwable e) {
                                ToastUtils.showError(getContext(), R.string.safetyConfirmation_send_answer_error);
                                getMainActivity().hideProgress();
                                getSafetyConfirmationService().stopLocationUpdates(answeredLocation);
                            }
                        }));
    }

    /**
     * Returns false only for a missing list, which stops the update start. A list without GPS
     * shows the dialog but still returns true, so updates proceed on the remaining providers. For
     * example, ["network"] gets the dialog and uses network, and an empty list gets the dialog and
     * registers nothing.
     */
    private boolean checkProviders(List<String> providers) {
        if (providers == null) {
            showGpsDisabledDialog();
            return false;
        }
        if (!providers.contains(LocationManager.GPS_PROVIDER)) {
            showGpsDisabledDialog();
        }
        return true;
    }
}
