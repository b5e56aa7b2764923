package net.coocent.android.xmlparser;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Stand-in for the cross-promotion SDK (promoted apps and the exit prompt), which cannot be had
 * here. It reaches no server: the load task reports an empty list, and the exit prompt ends the
 * activity at once, as the real prompt does when the user confirms.
 */
public class PromotionSDK {
    private static Activity sActivity;
    private static LoadAppInfoListener sListener;

    public static void InitMyActionBar(Activity activity, LoadAppInfoListener listener) {
        sActivity = activity;
        sListener = listener;
    }

    public static void starAppInfoLoadTask() {
        if (sListener != null) {
            sListener.onAppInfoLoaded(new ArrayList<GiftEntity>());
        }
    }

    public static void InitAppInfoList(ArrayList<GiftEntity> list) {
    }

    public static void UpdateNewcount() {
    }

    /**
     * Ends the given activity, or the one handed to InitMyActionBar when it is null.
     */
    public static void exitWithRate(boolean rated, Activity activity) {
        Activity target = activity != null ? activity : sActivity;
        if (target != null) {
            target.finish();
        }
    }

    public static void onResume() {
    }

    public static void onDes() {
        sActivity = null;
        sListener = null;
    }
}
