package cn.quavitia.kxcamera.data;

import android.net.Uri;
import android.view.View;

/** PLACEHOLDER (to be replaced in this session). */
public class CameraPreviewData implements LocalData {
    public CameraPreviewData(View v, int w, int h) {}
    public Uri getContentUri() { return null; }
    public String getMimeType() { return null; }
    public int getLocalDataType() { return 1; }
}
