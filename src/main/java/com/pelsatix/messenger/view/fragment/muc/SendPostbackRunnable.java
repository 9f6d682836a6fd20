/*
 * Resets the input, then sends a postback built from the menu item's department, city and region
 * together with menuListener.text.
 */
package com.pelsatix.messenger.view.fragment.muc;

/**
 * Sends the postback with menuListener.text.
 */
class SendPostbackRunnable implements Runnable {

    final MucMenuActionListener menuListener;

    SendPostbackRunnable(MucMenuActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        // The reset is queued on uiHandler instead of being run here, so its view changes run in a
        // later message after this method returns.
        menuListener.fragment.uiHandler.post(new ResetInputRunnable(this));
        menuListener.fragment.sendPostback(menuListener.item.getDepartment(), menuListener.item.getCity(), menuListener.item.getRegion(), menuListener.text);
    }
}
