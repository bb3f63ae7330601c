/*
 * Stand-in for the channel SDK, which is not served here: its exit flow ends the game's activity.
 */
package com.mjtechxiaomi;

import android.app.Activity;
import android.util.Log;

public class Sdk {
    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    public void exit(Activity activity) {
        Log.i("Sdk", "exit");
        activity.finish();
    }
}
