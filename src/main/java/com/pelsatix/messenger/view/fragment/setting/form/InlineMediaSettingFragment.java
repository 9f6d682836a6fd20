/*
 * Shows switches for link and image previews, plus a row that opens the exception words list.
 * onResume loads an InlineMediaSettings object from the room service and copies its flags onto the
 * switches. onPause copies the switch states back into that same object and saves it, so edits are
 * stored only when the screen pauses. Tapping a row area toggles its switch, or opens the word
 * list, 300 ms later through the inherited handler.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.view.ClickGuardAltListener;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;

public class InlineMediaSettingFragment extends BaseFragment {
    private Switch previewSwitch;

    private Switch imagePreviewSwitch;

    /**
     * Loaded anew on each resume; fields other than the two preview flags are saved back exactly
     * as they were loaded.
     */
    private InlineMediaSettings settings;

    /**
     * Writes the switch states into settings and saves them; this depends on onResume having set
     * settings first.
     */
    private void showForcePasswordCreate() {
        settings.setLinkPreviewEnabled(previewSwitch.isChecked());
        settings.setImagePreviewEnabled(imagePreviewSwitch.isChecked());

        getRoomService().saveSettings(settings);
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_inline_media;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inline_media_setting, container, false);

        previewSwitch = (Switch) view.findViewById(R.id.previewsOfLinkedWebsitesSwitch);
        imagePreviewSwitch = (Switch) view.findViewById(R.id.imagePreviewsOfLinkedUrlsSwitch);
        LinearLayout rowExceptionWordsArea = (LinearLayout) view.findViewById(R.id.rowExceptionWordsArea);

        rowExceptionWordsArea.setOnClickListener(new ClickGuardAltListener() {
            @Override
            public void onGuardedClick(View v) {
                // Opening is posted 300 ms later rather than run inside the click.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openExceptionWords();
                    }
                }, 300);
            }
        });

        LinearLayout rowPreviewsOfLinkedWebsitesArea = (LinearLayout) view.findViewById(R.id.rowPreviewsOfLinkedWebsitesArea);
        bindPreviewRow(rowPreviewsOfLinkedWebsitesArea);

        LinearLayout rowImagePreviewsOfLinkedUrlsArea = (LinearLayout) view.findViewById(R.id.rowImagePreviewsOfLinkedUrlsArea);
        bindImagePreviewRow(rowImagePreviewsOfLinkedUrlsArea);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here, by popping the back stack; rejected taps and other
        // items go to the superclass.
        if (ClickGuard.allowClick()) {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        showForcePasswordCreate();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so the switches show whatever was saved while another screen
        // was in front.
        settings = getRoomService().loadSettings();

        loadSettings();
    }

    private void bindImagePreviewRow(LinearLayout rowImagePreviewsOfLinkedUrlsArea) {
        rowImagePreviewsOfLinkedUrlsArea.setOnClickListener(new ClickGuardAltListener() {
            @Override
            public void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Toggling only changes the switch; the new value reaches settings in
                        // onPause.
                        imagePreviewSwitch.setChecked(!imagePreviewSwitch.isChecked());
                    }
                }, 300);
            }
        });
    }

    private void bindPreviewRow(LinearLayout rowPreviewsOfLinkedWebsitesArea) {
        rowPreviewsOfLinkedWebsitesArea.setOnClickListener(new ClickGuardAltListener() {
            @Override
            public void onGuardedClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewSwitch.setChecked(!previewSwitch.isChecked());
                    }
                }, 300);
            }
        });
    }

    private void loadSettings() {
        previewSwitch.setChecked(settings.isLinkPreviewEnabled());
        imagePreviewSwitch.setChecked(settings.isImagePreviewEnabled());
    }

    private void openExceptionWords() {
        ExceptionWordsFragment fragment = new ExceptionWordsFragment();

        MainActivity mainActivity = (MainActivity) getActivity();

        // Shown through MainActivity, so this fragment must be hosted by that activity or the cast
        // fails.
        mainActivity.showFragment(fragment, 1);
    }
}
