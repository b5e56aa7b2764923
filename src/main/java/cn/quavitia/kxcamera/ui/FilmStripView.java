package cn.quavitia.kxcamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.quavitia.kxcamera.data.LocalDataAdapter;

/** PLACEHOLDER (to be replaced in this session). */
public class FilmStripView extends FrameLayout {
    public FilmStripView(Context c, AttributeSet a) { super(c, a); }
    public interface Controller { void goToFirstItem(); void goToNextItem(); }
    public interface Listener {
        void onReload(); void onCurrentDataCentered(int id); void onCurrentDataOffCentered(int id);
        void onDataFocusChanged(int id, boolean f); void onDataDemoted(int id); void onDataPromoted(int id);
        void setSystemDecorsVisibility(boolean v); void onToggleSystemDecorsVisibility(int id);
        void onDataFullScreenChange(int id, boolean full);
    }
    public void setViewGap(int g) {}
    public void setListener(Listener l) {}
    public Controller getController() { return new Controller() { public void goToFirstItem() {} public void goToNextItem() {} }; }
    public void setDataAdapter(LocalDataAdapter a) {}
    public boolean inCameraFullscreen() { return true; }
    public int getCurrentId() { return 0; }
    public boolean isCameraPreview() { return true; }
    public void setEnable(boolean e) {}
}
