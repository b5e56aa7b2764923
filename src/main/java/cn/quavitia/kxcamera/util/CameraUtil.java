/*
 * Sends the new-picture broadcast for a saved file and makes file titles from a date format,
 * numbering titles that repeat the one just made.
 */
package cn.quavitia.kxcamera.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtil {
    public static final String ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";

    public static void broadcastNewPicture(Context context, Uri uri) {
        // The picture's URI travels as the intent's data.
        context.sendBroadcast(new Intent(ACTION_NEW_PICTURE, uri));
    }

    /** Names a module's files by the second; a later file within the same second gets _N. */
    public static class TitleMaker {
        private final String mFormat;
        private String mLastTitle;
        private int mSameTitleCount;

        public TitleMaker(String format) {
            mFormat = format;
        }

        public String title(long date) {
            // Locale.US keeps the formatted digits and names the same on every device.
            String title = new SimpleDateFormat(mFormat, Locale.US).format(new Date(date));
            // Compared only with the previous title, so three calls in one second give T, T_1,
            // T_2, and a new second resets to a plain title.
            mSameTitleCount = title.equals(mLastTitle) ? mSameTitleCount + 1 : 0;
            mLastTitle = title;
            return mSameTitleCount > 0 ? title + "_" + mSameTitleCount : title;
        }
    }
}
