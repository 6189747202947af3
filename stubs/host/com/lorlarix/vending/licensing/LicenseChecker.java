package com.lorlarix.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence client and its licence server, which can't be had. Its server always
 * refuses: every check answers dontAllow(NOT_LICENSED). There is no key and no way around it.
 */
public class LicenseChecker
{
    /** The policy reason for an app that the server does not license. */
    public static final int NOT_LICENSED = 561;

    /**
     * Ignores the key; the library's checker throws on a key it cannot decode.
     */
    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey)
    {
    }

    public void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow(NOT_LICENSED);
    }
}
