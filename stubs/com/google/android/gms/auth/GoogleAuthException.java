// Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth-base): the
// failure GoogleAuthUtil reports when it cannot give a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
