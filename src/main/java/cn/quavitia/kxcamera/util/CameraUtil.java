package cn.quavitia.kxcamera.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CameraUtil {
    public static final String ACTION_NEW_PICTURE = "android.hardware.action.NEW_PICTURE";

    public static void broadcastNewPicture(Context context, Uri uri) {
        context.sendBroadcast(new Intent(ACTION_NEW_PICTURE, uri));
    }
}
