package cn.quavitia.kxcamera;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/** PLACEHOLDER (to be replaced in this session). */
public class PhotoModule implements CameraModule {
    public void init(CameraActivity activity, View root) {}
    public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
    public boolean onBackPressed() { return false; }
    public void onPauseBeforeSuper() {}
    public void onPauseAfterSuper() {}
    public void onResumeBeforeSuper() {}
    public void onResumeAfterSuper() {}
    public void onStop() {}
    public boolean dispatchTouchEvent(MotionEvent m) { return false; }
    public void onMediaSaveServiceConnected(MediaSaveService s) {}
    public boolean arePreviewControlsVisible() { return true; }
    public void onPreviewFocusChanged(boolean previewFocused) {}
    public void enableUIControls(boolean enable) {}
    public void onOrientationChanged(int orientation) {}
    public void onCameraSwitched() {}
    public void onFlashChanged(ImageButton flashButton) {}
    public void onHDRChanged() {}
    public void onAntiShakeChanged() {}
}
