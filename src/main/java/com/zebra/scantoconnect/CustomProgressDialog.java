/*
 * Cancelable progress dialog with no title; it shows the given text as its message, or a fixed
 * saving-settings message when null is passed.
 */
package com.zebra.scantoconnect;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {
    private final static String MESSAGE = "Saving Settings....";

    public CustomProgressDialog(Context context, String title) {
        super(context, 0);
        this.setTitle(null);
        if (title != null)
        {
            this.setMessage(title);
        }
        else
        {
            this.setMessage(MESSAGE);
        }
        this.setCancelable(true);
    }
}
