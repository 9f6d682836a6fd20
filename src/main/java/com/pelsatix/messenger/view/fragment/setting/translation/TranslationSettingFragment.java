/*
 * Lets the user turn message translation on or off and pick the target language. Each change is
 * saved to the server first and to local settings only after that succeeds. onCreateView returns
 * the layout at once, but binds views, applies stored values, builds the language list and
 * attaches listeners only after a background user fetch succeeds; if the fetch fails, the screen
 * shows an error and closes. A failed save puts the previous value back without sending it again.
 * The switch follows network availability, and the language spinner is enabled only while the
 * switch is on.
 */
package com.pelsatix.messenger.view.fragment.setting.translation;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsatix.messenger.NetworkStatus;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.CompletionListener;
import com.pelsatix.messenger.async.FailureListener;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TranslationSettingFragment extends BaseFragment {
    /**
     * All view fields stay null until bindViews runs in the fetch result, so methods that use
     * them, such as applyNetworkState, depend on that fetch having succeeded.
     */
    private View rowView;
    private TextView titleView;
    private Switch translationSwitch;
    private View languageRowView;
    private TextView languageTitleView;
    private Spinner languageSpinner;
    private TextView selectedLanguageView;
    /**
     * When true, switch changes are handled and saved. When false, the change listener skips
     * exactly one change and sets the flag back to true. The save-failure path sets it to false
     * just before flipping the switch back, so the revert is not saved.
     */
    private boolean ignoreSwitchChange = true;

    /**
     * Only reapplies the network state; views and stored values are left as they are.
     */
    @Override
    protected void afterAuthRetry() {
        applyNetworkState(getNetworkState());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is returned right away; the async chain below fills it in and wires it later.
        final View view = inflater.inflate(R.layout.fragment_translation_setting, container, false);

        getAsyncQueue()
                .submitRunnable(new Runnable() {
                    @Override
                    public void run() {
                        getSessionManager().fetchUser(getLoginId());
                    }
                })
                .addResultListener(new ResultListener<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // The order matters. Views are bound first. Then the stored switch state
                        // is applied and the spinner is built, which leaves it disabled. Next the
                        // spinner is enabled if translation is on. Only after that are the click
                        // and change listeners attached, so none of this setup triggers a save.
                        bindViews(view);
                        loadSwitchState();
                        setupLanguageSpinner(selectedLanguageView);
                        if (translationSwitch.isChecked()) {
                            enableSpinner(languageTitleView, languageSpinner);
                        }
                        showForcePasswordCreate();
                        applyNetworkState(getNetworkState());
                    }
                }).addFailureListener(new FailureListener() {
            @Override
            public void onFailure(Throwable t) {
                // Without the user fetch the screen cannot be filled in, so it reports the error
                // and pops itself.
                ToastUtils.showError(getContext(), R.string.toast_error_failed_rest);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        })
                .addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                    }
                });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (ClickGuard.allowClick() && item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the state carried by status, while afterAuthRetry reads getNetworkState().
     */
    @Override
    protected void onNetworkStatusUpdated(NetworkStatus status) {
        applyNetworkState(status.getState());
    }

    /**
     * Only the switch and its title follow the network; the language spinner's state is left
     * alone.
     */
    private void applyNetworkState(NetworkStatus.State state) {
        if (isNetworkAvailable(state)) {
            enableSwitch(titleView, translationSwitch);
        } else {
            disableSwitch(titleView, translationSwitch);
        }
    }

    private void bindViews(View root) {
        rowView = root.findViewById(R.id.rowSettingTranslationArea);
        titleView = (TextView) root.findViewById(R.id.textSettingTranslation);
        translationSwitch = (Switch) root.findViewById(R.id.settingTranslationSwitch);
        languageRowView = root.findViewById(R.id.rowSettingTranslationLanguageArea);
        languageTitleView = (TextView) root.findViewById(R.id.textSettingTranslationLanguage);
        languageSpinner = (Spinner) root.findViewById(R.id.settingTranslationLanguageSpinner);
        selectedLanguageView = (TextView) root.findViewById(R.id.selected_language);
    }

    /**
     * The title is greyed even when titleSwitch is null; only the switch itself is skipped.
     */
    private void disableSwitch(@NonNull final TextView title, @Nullable final Switch titleSwitch) {
        title.setTextColor(getContext().getColor(R.color.inactivecolor));
        if (titleSwitch != null) {
            titleSwitch.setEnabled(false);
        }
    }

    /**
     * The title is recoloured even when titleSwitch is null; only the switch itself is skipped.
     */
    private void enableSwitch(@NonNull final TextView title, @Nullable final Switch titleSwitch) {
        title.setTextColor(getContext().getColor(R.color.activecolor));
        if (titleSwitch != null) {
            titleSwitch.setEnabled(true);
        }
    }

    /**
     * selectedLanguageView is recoloured only together with a non-null spinner.
     */
    private void enableSpinner(@NonNull final TextView title, @Nullable final Spinner spinner) {
        title.setTextColor(getContext().getColor(R.color.activecolor));
        if (spinner != null) {
            spinner.setEnabled(true);
            selectedLanguageView.setTextColor(getContext().getColor(R.color.activecolor));
        }
    }

    /**
     * Mirrors enableSpinner: the spinner and its shown label are greyed only when spinner is
     * non-null.
     */
    private void disableSpinner(@NonNull final TextView title, @Nullable final Spinner spinner) {
        title.setTextColor(getContext().getColor(R.color.inactivecolor));
        if (spinner != null) {
            spinner.setEnabled(false);
            selectedLanguageView.setTextColor(getContext().getColor(R.color.inactivecolor));
        }
    }

    /**
     * Builds the list from R.array.translation_language, whose entries are themselves string-array
     * resources laid out as key, display value, description. The spinner starts disabled and grey,
     * and callers enable it when translation is on. The selection listener is attached last.
     */
    private void setupLanguageSpinner(final TextView spinnerSelectedView) {
        languageSpinner.setEnabled(false);
        selectedLanguageView.setTextColor(getContext().getColor(R.color.inactivecolor));
        languageTitleView.setTextColor(getContext().getColor(R.color.inactivecolor));
        ArrayList<HashMap<String, String>> langDetailList = new ArrayList<>();
        TypedArray languagesArray = getResources().obtainTypedArray(R.array.translation_language);
        for (int i = 0; i < languagesArray.length(); i++) {
            int resourceID = languagesArray.getResourceId(i, -1);
            // getResourceId returns the -1 default for an entry that is not a resource reference,
            // so that entry is skipped.
            if (resourceID > -1) {
                String info[] = getResources().getStringArray(resourceID);
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("key", info[0]);
                item.put("value", info[1]);
                item.put("description", info[2]);
                langDetailList.add(item);
            }
        }
        // The TypedArray is handed back once read and must not be used after this.
        languagesArray.recycle();

        // Each row shows the value and description fields; the key is not shown and is the value
        // that gets saved.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), langDetailList, R.layout.spinner_translation_language, new String[]{"value", "description"}, new int[]{R.id.displayLanguage, R.id.descriptionLanguage});
        adapter.setDropDownViewResource(R.layout.dropdown_translation_spinner);
        languageSpinner.setAdapter(adapter);
        String langkey = getSettingService().getTranslationLanguage();
        // Position stays 0 when the stored key matches no entry, including a null stored key, so
        // the first language is shown. Example: a stored key equal to the third entry's key gives
        // position 2.
        int position = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            HashMap<String, String> entry = (HashMap<String, String>) adapter.getItem(i);
            if (entry.get("key").equals(langkey)) {
                position = i;
                break;
            }
        }
        // Selected (and shown) before the listener is set, so opening the screen saves nothing.
        languageSpinner.setSelection(position, false);
        spinnerSelectedView.setText(((HashMap<String, String>) adapter.getItem(position)).get("value"));
        spinnerSelectedView.setTextColor(getContext().getColor(R.color.inactivecolor));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Shows the new label at once, then saves only when the key differs from the stored
            // one. That check also makes reselecting the current language do nothing.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                HashMap<String, String> item = (HashMap<String, String>) ((Spinner) adapterView).getSelectedItem();
                final String selectedLanguage = item.get("key");
                final CharSequence selectedDesc = item.get("value");
                spinnerSelectedView.setText(selectedDesc);
                if (selectedLanguage.equals(getSettingService().getTranslationLanguage())) {
                    return;
                }
                showLoadingDialog();
                getAsyncQueue()
                        .submitRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The server call runs first, and the local value is written only
                                // in onResult, so local storage changes only after a successful
                                // server save.
                                getSettingService().saveSetting(TranslationSettingType.TRANSLATION_LANGUAGE.getKey(), selectedLanguage);
                            }
                        })
                        .addResultListener(new ResultListener<Void>() {
                            @Override
                            public void onResult(Void result) {
                                getSettingService().saveSettingValue(TranslationSettingType.TRANSLATION_LANGUAGE.getKey(), selectedLanguage);
                            }
                        }).addFailureListener(new FailureListener() {
                    // Moves the spinner back to the stored language, found by the same lookup as
                    // above (first entry if none matches), and restores its label.
                    @Override
                    public void onFailure(Throwable t) {
                        String storedKey = getSettingService().getTranslationLanguage();
                        int storedPosition = 0;
                        for (int j = 0; j < adapter.getCount(); j++) {
                            if (((HashMap<String, String>) adapter.getItem(j)).get("key").equals(storedKey)) {
                                storedPosition = j;
                                break;
                            }
                        }
                        // Detached while the stored language is put back, so that is not sent again.
                        AdapterView.OnItemSelectedListener listener = languageSpinner.getOnItemSelectedListener();
                        languageSpinner.setOnItemSelectedListener(null);
                        languageSpinner.setSelection(storedPosition, false);
                        languageSpinner.setOnItemSelectedListener(listener);
                        spinnerSelectedView.setText(((HashMap<String, String>) adapter.getItem(storedPosition)).get("value"));
                        ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                    }
                }).addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Attaches every user-facing listener. It is called only after the stored switch state and the
     * spinner selection are in place.
     */
    private void showForcePasswordCreate() {
        rowView.setOnClickListener(new ClickGuardAltListener() {
            @Override
            protected void onGuardedClick(View view) {
                // A row tap toggles the switch 300 ms later, and only if the switch is enabled at
                // that moment. The toggle fires the change listener, so it saves just like a
                // direct tap.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (translationSwitch.isEnabled()) {
                            translationSwitch.setChecked(!translationSwitch.isChecked());
                        }
                    }
                }, 300);
            }
        });

        translationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is false only right after a failed save; the revert is skipped and the
                // flag is re-armed.
                if (!ignoreSwitchChange) {
                    ignoreSwitchChange = true;
                    return;
                }

                showLoadingDialog();
                getAsyncQueue()
                        .submitRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // The value sent is read from the switch when the task runs, not
                                // from the callback argument; onResult reads it again for the
                                // local copy.
                                getSettingService().saveSetting(TranslationSettingType.TRANSLATION_ENABLED.getKey(), Boolean.toString(translationSwitch.isChecked()));
                            }
                        })
                        .addResultListener(new ResultListener<Void>() {
                            @Override
                            public void onResult(Void result) {
                                getSettingService().saveSettingValue(TranslationSettingType.TRANSLATION_ENABLED.getKey(), Boolean.toString(translationSwitch.isChecked()));
                                // The spinner follows the switch only once the save has succeeded.
                                if (translationSwitch.isChecked()) {
                                    enableSpinner(languageTitleView, languageSpinner);
                                } else {
                                    disableSpinner(languageTitleView, languageSpinner);
                                }
                            }
                        }).addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(Throwable t) {
                        // Example: turning translation on fails to save. The flag goes false, and
                        // setChecked(false) fires the listener, which resets the flag and returns.
                        // The switch ends up off, nothing more is sent, and the spinner is
                        // disabled.
                        ignoreSwitchChange = false;
                        translationSwitch.setChecked(!translationSwitch.isChecked());
                        disableSpinner(languageTitleView, languageSpinner);
                        ToastUtils.showError(getContext(), R.string.toast_error_unknown);
                    }
                }).addCompletionListener(new CompletionListener() {
                    @Override
                    public void onComplete() {
                        hideMainMenu();
                    }
                });
            }
        });
        languageRowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dropdown only while the spinner is enabled; otherwise the tap does
                // nothing.
                if (languageSpinner.isEnabled()) {
                    languageTitleView.setTextColor(getContext().getColor(R.color.activecolor));
                    languageSpinner.performClick();
                }
            }
        });
    }

    private void loadSwitchState() {
        // A missing or non-"true" stored value parses as false, so translation then shows as off.
        boolean translationEnabled = Boolean.parseBoolean(getSettingService().getSetting(TranslationSettingType.TRANSLATION_ENABLED.getKey()));
        // The change is applied at once, before the change listener is attached, so opening the
        // screen sends no server update.
        translationSwitch.setChecked(translationEnabled);
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_translation;
    }
}
