// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth-base): Google
// sign-in's OAuth token for an account on the device. There is no Play services app here to ask;
// the stand-in checks the account against the device's AccountManager and derives the token from
// the account name and scope ("stub-token:" + base64url(name + ":" + scope)), which the local Gmail
// stand-in (gmailstub.GmailServer) reads back.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil
{
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String TOKEN_PREFIX = "stub-token:";

    private GoogleAuthUtil()
    {
    }

    /**
     * @throws IllegalArgumentException for an empty or null account name
     * @throws GoogleAuthException when the device holds no Google account of that name
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException
    {
        if (TextUtils.isEmpty(accountName))
        {
            throw new IllegalArgumentException("the name must not be empty: " + accountName);
        }
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
        {
            if (account.name.equals(accountName))
            {
                onDevice = true;
                break;
            }
        }
        if (!onDevice)
        {
            throw new GoogleAuthException("No Google account on this device named " + accountName);
        }
        String grant = accountName + ":" + scope;
        return TOKEN_PREFIX + Base64.encodeToString(grant.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Drops the token from the device's token cache.
     */
    public static void clearToken(Context context, String token)
    {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
