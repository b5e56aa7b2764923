package cn.quavitia.kxcamera;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.quavitia.kxcamera.ui.ActionBarEX;

/**
 * A camera mode (photo, video, panorama) as CameraActivity drives it. The action bar hands its
 * button events to the current module.
 */
public interface CameraModule extends ActionBarEX.OnActionBarChangedListener {

    public void init(CameraActivity activity, View root);

    public boolean onKeyDown(int keyCode, KeyEvent event);

    /** Returns true only when the module consumed Back. */
    public boolean onBackPressed();

    public void onPauseBeforeSuper();

    public void onPauseAfterSuper();

    public void onResumeBeforeSuper();

    public void onResumeAfterSuper();

    public void onStop();

    public boolean dispatchTouchEvent(MotionEvent m);

    public void onMediaSaveServiceConnected(MediaSaveService s);

    public boolean arePreviewControlsVisible();

    public void onPreviewFocusChanged(boolean previewFocused);

    public void enableUIControls(boolean enable);

    public void onOrientationChanged(int orientation);
}
