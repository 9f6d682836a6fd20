/*
 * Closes the fragment's progressView dialog when the MaterialDialog's cancel action fires. It has
 * the same body as DismissDialogAction and returns null in place of Unit.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class CancelDialogAction implements Function1<MaterialDialog, Unit> {

    final MucMenuActionListener menuListener;

    CancelDialogAction(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        menuListener.fragment.progressView.dismiss2();
        return null;
    }
}
