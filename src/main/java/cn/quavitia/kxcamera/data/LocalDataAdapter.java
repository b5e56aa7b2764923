package cn.quavitia.kxcamera.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/** PLACEHOLDER (to be replaced in this session). */
public interface LocalDataAdapter {
    void requestLoad(ContentResolver resolver, String path);
    void addNewPhoto(ContentResolver cr, Uri uri);
    void addNewVideo(ContentResolver cr, Uri uri);
    void flush();
    LocalData getImageData(int id);
    LocalData getLocalData(int id);
    int getTotalNumber();
    void removeData(Context c, int id);
    void executeDeletion(Context c);
    void undoDataRemoval();
}
