package cn.quavitia.kxcamera.data;

import android.database.ContentObserver;

/** PLACEHOLDER (to be replaced in this session). */
public class LocalMediaObserver extends ContentObserver {
    public LocalMediaObserver() { super(null); }
    public void setActivityPaused(boolean paused) {}
    public boolean isMediaDataChangedDuringPause() { return false; }
}
