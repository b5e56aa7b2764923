package cn.quavitia.kxcamera.data;

import android.net.Uri;

/** PLACEHOLDER (to be replaced in this session). */
public interface LocalData {
    Uri getContentUri();
    String getMimeType();
    int getLocalDataType();
}
