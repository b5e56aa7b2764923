package cn.quavitia.kxcamera.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/** PLACEHOLDER (to be replaced in this session). */
public class CameraDataAdapter implements LocalDataAdapter {
    public CameraDataAdapter(Drawable placeholder, String path) {}
    public void requestLoad(ContentResolver resolver, String path) {}
    public void addNewPhoto(ContentResolver cr, Uri uri) {}
    public void addNewVideo(ContentResolver cr, Uri uri) {}
    public void flush() {}
    public LocalData getImageData(int id) { return null; }
    public LocalData getLocalData(int id) { return null; }
    public int getTotalNumber() { return 0; }
    public void removeData(Context c, int id) {}
    public void executeDeletion(Context c) {}
    public void undoDataRemoval() {}
}
