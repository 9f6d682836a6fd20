package com.pelsatix.messenger.view.fragment.pin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.Options;
import com.pelsatix.messenger.service.AppSettingService;
import com.pelsatix.messenger.service.GlobalConfigService;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment;
import com.pelsatix.messenger.view.fragment.pin.stage.ChangePinStage;
import com.pelsatix.messenger.view.fragment.pin.stage.ConfirmPinStage;
import com.pelsatix.messenger.view.fragment.pin.stage.CreatePinStage;
import com.pelsatix.messenger.view.fragment.pin.stage.LockedPinStage;
import com.pelsatix.messenger.view.fragment.pin.stage.PinStage;
import com.pelsatix.messenger.view.fragment.pin.stage.VerifyPinStage;

/**
 * PIN screen. The shared display type picks the first stage; the stages then move the screen on
 * through the methods below. The PIN record is kept through AppSettingService, and the number of
 * allowed misses comes from the server's global config.
 */
public class PinFragment extends BaseFragment {

    public enum PinDisplayType {
        NONE,
        CREATE,
        FORCECREATE,
        FORCECONFIRM,
        VERIFY,
        LAUNCH,
        LOCKED
    }

    /**
     * Static, so the host and the password screen can set it before a PIN screen is created.
     */
    private static PinDisplayType displayType = PinDisplayType.NONE;

    private View rootView;

    private PinStage stage;

    public static PinFragment newInstance() {
        return new PinFragment();
    }

    public static PinFragment newCreateInstance() {
        setDisplayType(PinDisplayType.CREATE);
        return new PinFragment();
    }

    public static PinDisplayType getDisplayType() {
        return displayType;
    }

    public static void setDisplayType(PinDisplayType displayType) {
        PinFragment.displayType = displayType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin, container, false);
        rootView = view;
        getPinController().ensureAppSetting();
        // The buttons are wired before a stage binds, so the locked stage can take them off again.
        bindNumberButtons(view);
        if (stage == null) {
            stage = createStage(view);
        } else {
            stage.attach(view);
        }
        return view;
    }

    private void bindNumberButtons(View view) {
        final PinputView input = (PinputView) view.findViewById(R.id.pin_pinput);
        int[] ids = {R.id.numberbutton_0, R.id.numberbutton_1, R.id.numberbutton_2, R.id.numberbutton_3,
                R.id.numberbutton_4, R.id.numberbutton_5, R.id.numberbutton_6, R.id.numberbutton_7,
                R.id.numberbutton_8, R.id.numberbutton_9};
        for (int i = 0; i < ids.length; i++) {
            final int digit = i;
            view.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.appendDigit(digit);
                }
            });
        }
        view.findViewById(R.id.numberbutton_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.deleteDigit();
            }
        });
    }

    /**
     * A launch or verify screen opens locked once the misses reach the limit. Without a display
     * type, an enabled PIN is changed and a disabled one is created.
     */
    private PinStage createStage(View view) {
        if (displayType == PinDisplayType.LOCKED || ((displayType == PinDisplayType.LAUNCH
                || displayType == PinDisplayType.VERIFY) && isPasswordRequired())) {
            setDisplayType(PinDisplayType.LOCKED);
            return new LockedPinStage(this, view);
        }
        switch (displayType) {
            case LAUNCH:
            case VERIFY:
                return new VerifyPinStage(this, view);
            case CREATE:
            case FORCECREATE:
                return new CreatePinStage(this, view);
            default:
                if (getPinController().getAppSetting().isPinEnabled()) {
                    return new ChangePinStage(this, view);
                }
                setDisplayType(PinDisplayType.CREATE);
                return new CreatePinStage(this, view);
        }
    }

    public void setStage(PinStage stage) {
        this.stage = stage;
    }

    public AppSettingService getPinController() {
        return getService(AppSettingService.class);
    }

    public GlobalConfigService getPinConfig() {
        return getNetworkService();
    }

    /**
     * A locked PIN matches nothing, so only the password can open it again.
     */
    public boolean verifyPin(String pin) {
        return !isPasswordRequired() && pin.equals(getPinController().getAppSetting().getPinCode());
    }

    public void recordFailure() {
        Options settings = getPinController().getAppSetting();
        settings.setPinMissCount(settings.getPinMissCount() + 1);
        getPinController().saveAppSetting(settings);
    }

    public void clearPinError() {
        Options settings = getPinController().getAppSetting();
        settings.setPinMissCount(0);
        getPinController().saveAppSetting(settings);
    }

    public boolean isPasswordRequired() {
        return getPinController().getAppSetting().getPinMissCount() >= getPinConfig().getStorageQuota();
    }

    /**
     * The password screen opens over the PIN screen, except at launch, where it replaces it.
     */
    public void showPasswordScreen() {
        AuthPasswordFragment fragment = AuthPasswordFragment.newInstance(AuthPasswordFragment.PasswordAuthType.LOCKED);
        if (displayType == PinDisplayType.LAUNCH) {
            ((MainActivity) getActivity()).replaceFragment(fragment, 1);
        } else {
            ((MainActivity) getActivity()).showFragment(fragment, 1);
        }
    }

    /**
     * Called after the old PIN matched: the new PIN is asked next.
     */
    public void prepareNextStage() {
        setDisplayType(PinDisplayType.CREATE);
        setStage(new CreatePinStage(this, rootView));
    }

    public void setNewPin(String pin) {
        if (displayType == PinDisplayType.FORCECREATE) {
            setDisplayType(PinDisplayType.FORCECONFIRM);
        }
        setStage(new ConfirmPinStage(this, rootView, pin));
    }

    public void savePin(String pin) {
        Options settings = getPinController().getAppSetting();
        settings.setPinCode(pin);
        settings.setPinAuthEnabled(true);
        settings.setPinMissCount(0);
        getPinController().saveAppSetting(settings);
    }

    /**
     * A forced creation goes on to the main screen; any other leaves the PIN screen.
     */
    public void onPinChanged() {
        boolean forced = displayType == PinDisplayType.FORCECONFIRM;
        setDisplayType(PinDisplayType.NONE);
        if (forced) {
            ((MainActivity) getActivity()).openMain();
        } else {
            getParentFragmentManager().popBackStack();
        }
    }

    public void onUnlockSuccess() {
        setDisplayType(PinDisplayType.NONE);
        ((MainActivity) getActivity()).openMain();
    }

    public void onVerifySuccess() {
        setDisplayType(PinDisplayType.NONE);
        getParentFragmentManager().popBackStack();
    }

    @Override
    protected boolean isMainScreenEnabled() {
        return false;
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }
}
