// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth-base):
// an auth failure the user can resolve through the carried intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent)
    {
        super(message);
        this.intent = intent;
    }

    /**
     * A copy of the intent, or null when there is none.
     */
    public Intent getIntent()
    {
        return intent == null ? null : new Intent(intent);
    }
}
