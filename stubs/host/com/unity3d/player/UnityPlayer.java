package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt: the host sets currentActivity,
 * and each message a plug-in sends to a game object is kept in order and printed.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    /** Every message sent so far, as { object, method, text }. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Only records and prints; the engine's version passes the text to the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String text)
    {
        messages.add(new String[] { gameObject, method, text });
        System.out.println("UnitySendMessage " + gameObject + "." + method + " \"" + text + "\"");
    }
}
