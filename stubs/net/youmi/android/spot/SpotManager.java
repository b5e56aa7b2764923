package net.youmi.android.spot;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Youmi ad SDK's interstitial ads: it loads and shows none.
 */
public class SpotManager {
    public static final int ANIM_ADVANCE = 2;
    private static final SpotManager sInstance = new SpotManager();

    public static SpotManager getInstance(Context context) {
        return sInstance;
    }

    public void loadSpotAds() {
    }

    public void setAnimationType(int type) {
    }

    public void setSpotOrientation(int orientation) {
    }

    public void showSpotAds(Activity activity) {
    }
}
