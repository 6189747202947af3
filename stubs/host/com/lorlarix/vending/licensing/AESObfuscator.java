package com.lorlarix.vending.licensing;

/**
 * Stand-in for the licence client's obfuscator (the licensing library can't be had). The policy
 * would store a licensed answer through it; the stand-in server never gives one, so it stores none.
 */
public class AESObfuscator
{
    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
    }
}
