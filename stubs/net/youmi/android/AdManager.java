package net.youmi.android;

import android.content.Context;

/**
 * Stand-in for the Youmi ad SDK's set-up call, which cannot be had here: it does nothing.
 */
public class AdManager {
    private static final AdManager sInstance = new AdManager();

    public static AdManager getInstance(Context context) {
        return sInstance;
    }

    public void init(String appId, String appSecret, boolean testMode) {
    }
}
