/*
 * Stand-in for the Unity engine's UnityPlayer, which is not served here: an empty view, and
 * UnitySendMessage logs each message to the game and keeps it in MESSAGES, which the example
 * prints and the tests read.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Each message as {gameObject, method, text}, oldest first. */
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + "." + method + "(" + text + ")");
        MESSAGES.add(new String[]{gameObject, method, text});
    }
}
