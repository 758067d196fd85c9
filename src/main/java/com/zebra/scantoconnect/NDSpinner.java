/*
 * A plain Spinner raises no callback when setSelection targets the current position. Both
 * overloads here note beforehand whether the position is unchanged, and if so call the listener
 * themselves after the base call.
 */
package com.zebra.scantoconnect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports a selection even when the chosen item is the one already selected.
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Checked before the base call, because afterwards the selected position always equals the
        // requested one.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same) {
            reselected(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (same) {
            reselected(position);
        }
    }

    private void reselected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
