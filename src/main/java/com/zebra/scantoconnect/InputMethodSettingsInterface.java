package com.zebra.scantoconnect;

import android.graphics.drawable.Drawable;

/**
 * Settings of an input method: category title and subtype enabler icon and title.
 */
public interface InputMethodSettingsInterface {
    /**
     * Sets the input method settings category title.
     *
     * @param resId the category title resource
     */
    public void setInputMethodSettingsCategoryTitle(int resId);

    public void setInputMethodSettingsCategoryTitle(CharSequence title);

    public void setSubtypeEnablerIcon(int resId);

    public void setSubtypeEnablerIcon(Drawable drawable);

    public void setSubtypeEnablerTitle(int resId);

    public void setSubtypeEnablerTitle(CharSequence title);
}
