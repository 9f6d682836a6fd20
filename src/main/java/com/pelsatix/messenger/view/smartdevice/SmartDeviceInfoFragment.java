/*
 * Shows the device model and the stored device id, and lets the user send device information by
 * mail from the options menu after confirming in a dialog. The menu's send item opens the
 * confirmation. Its positive button dismisses the dialog, then gathers the device id, the
 * session's user name and the list returned by the network service's getEnabledFeatures, and hands
 * all three to IntentUtil.sendFeedbackMail. Menu items act only when ClickGuard.allowClick
 * permits.
 */
package com.pelsatix.messenger.view.smartdevice;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.SessionManager;
import com.pelsatix.messenger.util.IntentUtil;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;

import java.security.GeneralSecurityException;
import java.util.List;

public class SmartDeviceInfoFragment extends BaseFragment {
    private ConfirmDialog confirmDialog;

    /**
     * Takes no arguments, because the fragment reads what it shows from the activity's preferences
     * and the platform build info.
     */
    public static SmartDeviceInfoFragment newInstance() {
        SmartDeviceInfoFragment fragment = new SmartDeviceInfoFragment();
        return fragment;
    }

    // Asks for confirmation before sending the device information.
    private void confirmSendDeviceInformation() {
        confirmDialog = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_send_device_information);
        ((ConfirmDialog) confirmDialog).setPositiveListener(materialDialog -> {
            confirmDialog.dismiss2();
            sendDeviceInformation();
            return null;
        });
        ((ConfirmDialog) confirmDialog).show2();
    }

    private void sendDeviceInformation() {
        // データの取得.
        String deviceId = getMainActivity().getAppPreferences().getDeviceId();
        String userId;
        // A GeneralSecurityException from reading the user name is rethrown unchecked, so the send
        // stops instead of mailing without a user id.
        try{
            userId = getSession().getUserNameValue();
        }catch(GeneralSecurityException e){
            throw new RuntimeException("Failed to decrypt userId", e);
        }
        List<String> macAddressList = getNetworkService().getEnabledFeatures();
        IntentUtil.sendFeedbackMail(getActivity(), deviceId, userId, macAddressList);

    }
    @Override
    protected SessionManager getSession() {
        return getAppContainer().getRepository();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        inflater.inflate(R.menu.device, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_device_info, container, false);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every menu item, even when ClickGuard rejects the click.
        KeyboardUtils.hideKeyboard(getActivity());

        if (ClickGuard.allowClick()) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            } else if (id == R.id.sendMail) {
                confirmSendDeviceInformation();
                return true;
            }
        }

        // Reached for unhandled ids and for clicks that ClickGuard does not allow.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView deviceNameView = (TextView)(getView().findViewById(R.id.textViewDeviceName));
        TextView deviceIdView = (TextView)(getView().findViewById(R.id.textViewDeviceId));
        deviceNameView.setText(Build.MODEL);
        // This is the same preference that sendDeviceInformation reads, so the id shown on screen
        // is the one that gets mailed.
        deviceIdView.setText(getMainActivity().getAppPreferences().getDeviceId());
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_smart_device_info;
    }
}
