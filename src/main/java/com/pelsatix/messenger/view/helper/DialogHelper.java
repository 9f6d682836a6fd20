/*
 * Thin wrappers that set up MaterialDialog buttons and text input from Java, so every parameter of
 * the Kotlin functions is passed explicitly. The button helpers pass null for the label text, so
 * the label comes from the string resource. The dismiss variants first reject a null dialog, then
 * attach a callback that only closes it.
 */
package com.pelsatix.messenger.view.helper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.ArgumentValidator;

public final class DialogHelper {

    private DialogHelper() {

    }

    public static void setCancelButton(MaterialDialog dialog, kotlin.jvm.functions.Function1 callback) {
        dialog.negativeButton(R.string.button_cancel, null, callback);
    }

    public static void setOkButton(MaterialDialog dialog, kotlin.jvm.functions.Function1 callback) {
        dialog.positiveButton(R.string.button_ok, null, callback);
    }

    public static void enableInput(MaterialDialog dialog) {
        // Arguments follow the Kotlin parameter order, with the hint text first and the hint
        // resource second. enableInput passes neither, while setInputHint and setInputHintRes each
        // fill one of them.
        DialogInputExtKt.input(dialog, null, null, null, null, 1, null, false, false, null);
    }

    public static void setCancelButtonRes(MaterialDialog dialog, kotlin.jvm.functions.Function1 callback, int res) {
        dialog.negativeButton(res, null, callback);
    }

    public static void setOkButtonRes(MaterialDialog dialog, kotlin.jvm.functions.Function1 callback, int res) {
        dialog.positiveButton(res, null, callback);
    }

    public static void setCancelDismissButton(MaterialDialog materialDialog) {
        ArgumentValidator.checkNotNull(materialDialog, "materialDialog");

        // The callback ignores its argument and dismisses the captured dialog. It returns null
        // because a Function1 called from Kotlin must return a value.
        materialDialog.negativeButton(R.string.button_cancel, null, (materialDialog1) -> {
            materialDialog.dismiss();
            return null;
        });
    }

    public static void setOkDismissButton(MaterialDialog materialDialog) {
        ArgumentValidator.checkNotNull(materialDialog, "materialDialog");

        materialDialog.positiveButton(R.string.button_ok, null, (materialDialog1) -> {
            materialDialog.dismiss();
            return null;
        });
    }

    public static void setInputHintRes(MaterialDialog dialog, int res) {
        DialogInputExtKt.input(dialog, null, res, null, null, 1, null, false, false, null);
    }

    public static void setInputHint(MaterialDialog dialog, String hint) {
        DialogInputExtKt.input(dialog, hint, null, null, null, 1, null, false, false, null);
    }
}
