package com.lorlarix.vending.licensing;

/**
 * Stand-in for the licence client's callback (the licensing library can't be had): the checker
 * answers through exactly one of these.
 */
public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
