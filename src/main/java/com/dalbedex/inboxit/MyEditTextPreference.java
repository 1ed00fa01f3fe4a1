/*
 * Edit-text preference whose click opens the edit dialog only while showDialog is true, which is
 * the default. MainFragment turns it off for non-premium users, so a click does nothing beyond the
 * click listener.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class MyEditTextPreference extends EditTextPreference
{
    private boolean showDialog = true;

    public MyEditTextPreference(Context context)
    {
        super(context);
    }

    public MyEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyEditTextPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    void setShowDialog(boolean showDialog)
    {
        this.showDialog = showDialog;
    }

    @Override
    protected void onClick()
    {
        if (!showDialog)
        {
            return;
        }

        super.onClick();
    }
}
