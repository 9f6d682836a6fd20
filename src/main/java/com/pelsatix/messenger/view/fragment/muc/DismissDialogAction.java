/*
 * Closes the fragment's progressView dialog when the MaterialDialog's dismiss action fires. It has
 * the same body as CancelDialogAction, so both end the dialog the same way.
 */
package com.pelsatix.messenger.view.fragment.muc;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class DismissDialogAction implements Function1<MaterialDialog, Unit> {

    final MucMenuActionListener menuListener;

    DismissDialogAction(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public Unit invoke(MaterialDialog materialDialog) {
        menuListener.fragment.progressView.dismiss2();
        return null;
    }
}
