/*
 * Callbacks run when a spinner's dropdown opens and when it closes.
 */
package com.zebra.scantoconnect;

public interface OnSpinnerEventsListener {

    void onSpinnerOpened();
    void onSpinnerClosed();

}
