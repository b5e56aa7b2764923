/*
 * The photo mode. On resume it opens the preferred camera through CameraHolder, applies the stored
 * flash, scene, white balance and auto focus, and it releases the camera on pause. A shutter press
 * or camera key passes storage and save-queue checks, then either captures at once or runs a
 * countdown that ticks each second. capture sets the JPEG rotation; onPictureTaken filters the
 * JPEG and queues it in MediaSaveService, whose queue status enables or disables the shutter. A
 * tap on the bare preview becomes a driver focus area and starts autofocus, and the indicator
 * clears a second after the result. The settings and filters buttons show a SettingsPanel ring in
 * place of the controls, and choices come back through onSharedPreferenceChanged and
 * onFilterPreferencesChanged.
 */
package cn.quavitia.kxcamera;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.quavitia.kxcamera.filters.ImageFunnyFilter;
import cn.quavitia.kxcamera.filters.ImageLightFilter;
import cn.quavitia.kxcamera.filters.ImageLomoFilter;
import cn.quavitia.kxcamera.ui.FocusIndicatorView;
import cn.quavitia.kxcamera.ui.SettingsPanel;
import cn.quavitia.kxcamera.util.CameraUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The photo mode: the live preview, capture (camera key, timer, filter) saved through
 * MediaSaveService, tap to focus, the action bar's flash, switch, HDR and anti-shake, and the
 * "Camera settings" and "Camera filters" rings.
 */
public class PhotoModule implements CameraModule, BasePreference.OnPreferenceChangedListener,
        MediaSaveService.Listener, MediaSaveService.OnMediaSavedListener, Camera.PictureCallback,
        Camera.AutoFocusCallback, View.OnClickListener, SettingsPanel.OnDismissListener {
    private static final String TAG = "KX_PhotoModule";
    /** The low-space threshold of CameraActivity.updateStorageHint. */
    private static final long LOW_STORAGE_THRESHOLD = 50000000L;
    /**
     * Milliseconds the focus result stays shown before mClearFocus runs.
     */
    private static final long CLEAR_FOCUS_DELAY = 1000;

    private CameraActivity mActivity;
    private CameraPreference mPreference;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Camera mCamera;
    private int mCameraId;
    /**
     * Degrees the preview is rotated for display; focusAt uses it to map taps into driver
     * coordinates.
     */
    private int mDisplayOrientation;
    /**
     * The device orientation snapped to 0, 90, 180 or 270 by onOrientationChanged.
     */
    private int mOrientation;
    /**
     * Set by capture and passed to the save as the image orientation.
     */
    private int mJpegRotation;

    private SurfaceView mPreview;
    private FocusIndicatorView mFocusIndicator;
    private TextView mCountdownView;
    private View mControls;
    private ImageButton mShutterButton;
    private ImageButton mSettingsButton;
    private ImageButton mFiltersButton;
    private SettingsPanel mSettingsPanel;
    private PreferenceGroup mFilterGroup;
    private ToneGenerator mToneGenerator;

    /**
     * Seconds left on the timer. Above 0 means a countdown is running, and onShutter ignores
     * presses while it runs.
     */
    private int mCountdown;
    private boolean mQueueFull;
    private boolean mUIEnabled = true;
    private boolean mControlsVisible = true;
    /**
     * Decided on ACTION_DOWN and read on ACTION_UP, together with the down position, to tell a tap
     * from a drag.
     */
    private boolean mTapOnPreview;
    private float mDownX;
    private float mDownY;
    /**
     * The value chosen in the filters ring. "none" leaves the JPEG untouched, and any other value
     * that runFilter does not name gets the lomo effect.
     */
    private String mFilter = "none";
    private final CameraUtil.TitleMaker mTitles =
            new CameraUtil.TitleMaker("'IMG'_yyyyMMdd_HHmmss");

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The value is decremented before the test. With a timer of 3, "3" shows at the press,
            // "2" and "1" follow a second apart, and the third tick captures, three seconds after
            // the press.
            if (--mCountdown > 0) {
                showCountdown();
            } else {
                mCountdownView.setVisibility(View.GONE);
                capture();
            }
        }
    };

    private final Runnable mClearFocus = new Runnable() {
        @Override
        public void run() {
            mFocusIndicator.clear();
        }
    };

    @Override
    public void init(CameraActivity activity, View root) {
        mActivity = activity;
        mPreference = new CameraPreference(activity);
        activity.getLayoutInflater().inflate(R.layout.photo_module, (ViewGroup) root);
        mPreview = (SurfaceView) root.findViewById(R.id.camera_preview);
        mFocusIndicator = (FocusIndicatorView) root.findViewById(R.id.focus_indicator);
        mCountdownView = (TextView) root.findViewById(R.id.countdown_text);
        mControls = root.findViewById(R.id.photo_controls);
        mShutterButton = (ImageButton) root.findViewById(R.id.shutter_button);
        mSettingsButton = (ImageButton) root.findViewById(R.id.settings_button);
        mFiltersButton = (ImageButton) root.findViewById(R.id.filters_button);
        mShutterButton.setOnClickListener(this);
        mSettingsButton.setOnClickListener(this);
        mFiltersButton.setOnClickListener(this);
        mSettingsPanel = (SettingsPanel) root.findViewById(R.id.settings_panel);
        mSettingsPanel.setPreference(mPreference);
        mSettingsPanel.setListener(this);
        mSettingsPanel.setDismissListener(this);
        // The filter group depends only on resources, so it is built once. The camera settings
        // group is rebuilt on each press because it depends on the open camera's supported lists.
        mFilterGroup = new PreferenceGroup(SettingsPanel.CATEGORY_FILTER,
                filter("pref_filter_funny_key", R.string.filter_funny_title,
                        R.array.filter_funny_entries, R.array.filter_funny_entryvalues,
                        R.array.filter_funny_icons),
                filter("pref_filter_light_key", R.string.filter_light_title,
                        R.array.filter_light_entries, R.array.filter_light_entryvalues,
                        R.array.filter_light_icons),
                filter("pref_filter_lomo_key", R.string.filter_lomo_title,
                        R.array.filter_lomo_entries, R.array.filter_lomo_entryvalues,
                        R.array.filter_lomo_icons));
        // Opened after a module switch, the service is bound already.
        if (activity.getMediaSaveService() != null) {
            onMediaSaveServiceConnected(activity.getMediaSaveService());
        }
    }

    private IconListPreference filter(String key, int title, int entries, int values, int icons) {
        // Every filter ring uses the same ring icon and defaults to "none".
        return new IconListPreference(mActivity, key, mActivity.getString(title), entries, values,
                R.drawable.kx_btn_filters_ring, icons, "none");
    }

    @Override
    public void onResumeBeforeSuper() {
    }

    @Override
    public void onResumeAfterSuper() {
        openCamera();
        mActivity.updateStorageSpaceAndHint();
    }

    @Override
    public void onPauseBeforeSuper() {
        // Pending ticks and focus clears are dropped, and the countdown is reset, so a countdown
        // started before the pause does not block the shutter after resume.
        mHandler.removeCallbacksAndMessages(null);
        mCountdown = 0;
        mCountdownView.setVisibility(View.GONE);
        closeCamera();
        if (mToneGenerator != null) {
            mToneGenerator.release();
            // The tone generator is recreated on demand by showCountdown.
            mToneGenerator = null;
        }
    }

    @Override
    public void onPauseAfterSuper() {
    }

    @Override
    public void onStop() {
    }

    private Camera.CameraInfo cameraInfo() {
        return CameraHolder.getCameraInfo(mCameraId);
    }

    private void openCamera() {
        // The id is re-read on each open, so a switch stored by onCameraSwitched takes effect.
        mCameraId = CameraHolder.instance().getPreferredCameraId(mPreference);
        mCamera = CameraHolder.instance().openForModule(mActivity, mCameraId);
        if (mCamera == null) {
            return;
        }
        mDisplayOrientation = CameraHolder.getDisplayOrientation(mCameraId);
        // Parameters are set before the preview starts.
        applyParameters();
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay failed", e);
        }
        // The preview is started even when setPreviewDisplay failed; that failure is only logged.
        mCamera.startPreview();
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            CameraHolder.instance().release();
            mCamera = null;
        }
        // The indicator is cleared even when no camera was open.
        mFocusIndicator.clear();
    }

    private static boolean supports(List<String> supported, String value) {
        // A null list, meaning the camera reports no such feature, counts as unsupported.
        return supported != null && supported.contains(value);
    }

    /** Sets the stored flash mode, scene mode and white balance that the camera supports. */
    private void applyParameters() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters p = mCamera.getParameters();
        String flash = mPreference.readFlashMode();
        if (supports(p.getSupportedFlashModes(), flash)) {
            p.setFlashMode(flash);
        }
        String scene = mPreference.readSceneMode();
        if (supports(p.getSupportedSceneModes(), scene)) {
            p.setSceneMode(scene);
        }
        String wb = mPreference.getString(CameraPreference.KEY_WHITE_BALANCE,
                Camera.Parameters.WHITE_BALANCE_AUTO);
        if (supports(p.getSupportedWhiteBalance(), wb)) {
            p.setWhiteBalance(wb);
        }
        // Auto focus mode is set when the camera offers it, for the autoFocus calls made by
        // focusAt.
        if (supports(p.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // All changes go to the driver in one setParameters call.
        mCamera.setParameters(p);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.shutter_button:
            onShutter();
            break;
        case R.id.settings_button:
            // The settings ring needs the open camera's supported lists; the filters ring does
            // not.
            if (mCamera != null) {
                showRing(cameraSettings());
            }
            break;
        case R.id.filters_button:
            showRing(mFilterGroup);
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Only the first down event of a held key takes a picture, but every camera key event
            // is consumed.
            if (event.getRepeatCount() == 0) {
                onShutter();
            }
            return true;
        }
        return false;
    }

    /** Nothing is taken at low storage (the hint shows) or while the save queue is full. */
    private void onShutter() {
        if (mCamera == null || mQueueFull || mCountdown > 0) {
            return;
        }
        // Storage is refreshed first, so the threshold check reads the current free space.
        mActivity.updateStorageSpaceAndHint();
        if (mActivity.getStorageSpaceBytes() <= LOW_STORAGE_THRESHOLD) {
            return;
        }
        // The timer is stored as a string of seconds, with "0" meaning capture at once.
        mCountdown = Integer.parseInt(mPreference.getString(CameraPreference.KEY_TIMER, "0"));
        if (mCountdown > 0) {
            showCountdown();
        } else {
            capture();
        }
    }

    private void showCountdown() {
        mCountdownView.setText(String.valueOf(mCountdown));
        mCountdownView.setVisibility(View.VISIBLE);
        if (mPreference.getBoolean(CameraPreference.KEY_TIMER_SOUND, true)) {
            if (mToneGenerator == null) {
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
                        ToneGenerator.MAX_VOLUME);
            }
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
        // Each showCountdown schedules the next tick, and mTick calls it again while seconds
        // remain.
        mHandler.postDelayed(mTick, 1000);
    }

    private void capture() {
        Camera.CameraInfo info = cameraInfo();
        // For example, a back camera with sensor orientation 90 in a device turned 90 gives 180. A
        // front camera with orientation 270 in a device turned 90 gives (270 - 90 + 360) % 360 =
        // 180.
        mJpegRotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation - mOrientation + 360) % 360
                : (info.orientation + mOrientation) % 360;
        Camera.Parameters p = mCamera.getParameters();
        p.setRotation(mJpegRotation);
        mCamera.setParameters(p);
        // Only the JPEG callback is given; this object receives it in onPictureTaken.
        mCamera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        long date = System.currentTimeMillis();
        String title = mTitles.title(date);
        // Width and height are the configured picture size; the rotation is passed separately as
        // the orientation.
        Camera.Size size = camera.getParameters().getPictureSize();
        // The filter runs before the bytes are queued, so the queue counts the filtered JPEG's
        // size.
        mActivity.getMediaSaveService().addImage(applyFilter(data), title, date, size.width,
                size.height, mJpegRotation, mPreference.readPreferredStoragePath(), this,
                mActivity.getContentResolver());
        // The preview stops for each picture, so it is restarted here.
        camera.startPreview();
    }

    @Override
    public void onMediaSaved(Uri uri) {
        mActivity.notifyNewMedia(uri);
    }

    /** The JPEG run through the chosen effect, or unchanged for "none". */
    private byte[] applyFilter(byte[] jpeg) {
        if ("none".equals(mFilter)) {
            return jpeg;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable ARGB_8888 bitmap lets a filter change its pixels in place.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (bitmap == null) {
            // Not a picture the platform can decode (e.g. an empty JPEG): saved as handed over.
            return jpeg;
        }
        bitmap = runFilter(bitmap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The filtered bitmap is compressed at JPEG quality 95 and then freed.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Fixed parameters in proportion to the picture; each returns the bitmap to use. */
    private Bitmap runFilter(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        // m is the shorter side. For 4000x3000, m is 3000: the pinch and sphere radius is 1500 at
        // centre (2000, 1500), magic gets 3000/100 + 2 = 32, and drop gets radius 1500 with 76 and
        // 301.
        float m = Math.min(w, h);
        switch (mFilter) {
        case "pinch":
            return ImageFunnyFilter.getImagePinchEffect(b, m / 2, 0f, 0.5f, w / 2f, h / 2f);
        case "wave":
            return ImageFunnyFilter.getImageWaveEffect(b);
        case "sphere":
            return ImageFunnyFilter.getImageSphereEffect(b, m / 2, 1.5f);
        case "magic":
            return ImageFunnyFilter.getImageMagicEffect(b, m / 100 + 2);
        case "drop":
            return ImageFunnyFilter.getImageDropEffect(b, m / 2, w / 2f, h / 2f, m / 40 + 1,
                    m / 10 + 1, 0f);
        case "mirror":
            return ImageFunnyFilter.getImageMirrorEffect(b, 0, true);
        case "sketch":
            return ImageFunnyFilter.getImageSketchEffect(b);
        case "ink":
            return ImageFunnyFilter.getImageInkEffect(b);
        case "relief":
            return ImageFunnyFilter.getImageRelief(b);
        case "channel":
            return ImageLightFilter.getChannelEffect(b, new float[] { 1.15f, 1f, 0.85f });
        case "light":
            return ImageLightFilter.getLightEffect(b, 1.4f, new float[] { 1f, 1f, 1f });
        case "highlight":
            return ImageLightFilter.getHighlightEffect(b, 0.3f);
        default:
            return ImageLomoFilter.getLomoEffect(b, 0.4f, 0.8f, new float[] { 1.1f, 1f, 0.85f });
        }
    }

    @Override
    public void onFilterPreferencesChanged(String key, String value) {
        // The key is ignored, so the latest choice in any of the three filter rings replaces the
        // filter.
        mFilter = value;
    }

    @Override
    public void onSharedPreferenceChanged(String key, String title, String value) {
        // Any change reapplies all the stored camera parameters.
        applyParameters();
        if (CameraPreference.KEY_SCENE_MODE.equals(key)) {
            // The flash button is enabled only when the scene mode is auto.
            mActivity.getActionBarEX().enableFlashButton(
                    Camera.Parameters.SCENE_MODE_AUTO.equals(value));
        }
    }

    private PreferenceGroup cameraSettings() {
        Camera.Parameters p = mCamera.getParameters();
        IconListPreference scene = new IconListPreference(mActivity,
                CameraPreference.KEY_SCENE_MODE,
                mActivity.getString(R.string.pref_camera_scenemode_title),
                R.array.pref_camera_scenemode_entries, R.array.pref_camera_scenemode_entryvalues,
                R.drawable.kx_ic_scene, R.array.pref_camera_scenemode_icons,
                Camera.Parameters.SCENE_MODE_AUTO);
        // An unsupported scene list leaves this ring item with no values.
        scene.filterUnsupported(p.getSupportedSceneModes());
        IconListPreference wb = new IconListPreference(mActivity,
                CameraPreference.KEY_WHITE_BALANCE,
                mActivity.getString(R.string.pref_camera_whitebalance_title),
                R.array.pref_camera_whitebalance_entries,
                R.array.pref_camera_whitebalance_entryvalues, R.drawable.kx_ic_wb,
                R.array.pref_camera_whitebalance_icons, Camera.Parameters.WHITE_BALANCE_AUTO);
        wb.filterUnsupported(p.getSupportedWhiteBalance());
        return new PreferenceGroup(SettingsPanel.CATEGORY_CAMERA, scene, wb);
    }

    /** The ring takes the place of the controls until it is dismissed. */
    private void showRing(PreferenceGroup group) {
        if (mSettingsPanel.isShowing()) {
            // Still leaving: its pending removal would take the new ring too.
            return;
        }
        mSettingsPanel.initialize(group);
        mSettingsPanel.showInRing();
        mControls.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean dismiss() {
        // Visibility is restored from mControlsVisible, so if the preview lost focus while the
        // ring was up, the controls stay hidden.
        mControls.setVisibility(mControlsVisible ? View.VISIBLE : View.INVISIBLE);
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open ring before anything else handles it.
        if (mSettingsPanel.isShowing()) {
            mSettingsPanel.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onFlashChanged(ImageButton flashButton) {
        String mode = mPreference.readFlashMode();
        // The mode cycles auto to on to off to auto; any other stored value becomes auto.
        mode = "auto".equals(mode) ? "on" : "on".equals(mode) ? "off" : "auto";
        mPreference.putString(CameraPreference.KEY_FLASH_MODE, mode);
        applyParameters();
        // The icons that ActionBarEX.enableFlashButton shows for the stored mode
        flashButton.setImageResource("on".equals(mode) ? R.drawable.kx_btn_flash
                : "off".equals(mode) ? R.drawable.kx_btn_no_flash : R.drawable.kx_btn_flash_auto);
    }

    @Override
    public void onCameraSwitched() {
        // The camera facing the other way is chosen. A negative id means there is none, and
        // nothing changes.
        int facing = cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = CameraHolder.instance().getCameraId(facing);
        if (id < 0) {
            return;
        }
        // The id is stored before reopening because openCamera reads the preferred id.
        mPreference.putString(CameraPreference.KEY_CAMERA_ID, String.valueOf(id));
        closeCamera();
        openCamera();
    }

    @Override
    public void onHDRChanged() {
        toggleSceneMode(Camera.Parameters.SCENE_MODE_HDR);
    }

    @Override
    public void onAntiShakeChanged() {
        toggleSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
    }

    private void toggleSceneMode(String mode) {
        // Pressing the same mode again returns to auto, while pressing the other one switches to
        // it, so HDR and anti-shake never apply together.
        String scene = mode.equals(mPreference.readSceneMode())
                ? Camera.Parameters.SCENE_MODE_AUTO : mode;
        mPreference.putString(CameraPreference.KEY_SCENE_MODE, scene);
        applyParameters();
        mActivity.getActionBarEX().enableFlashButton(
                Camera.Parameters.SCENE_MODE_AUTO.equals(scene));
    }

    /** A tap on the preview, not on the controls, the ring or the action bar, focuses there. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        if (m.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ActionBar bar = mActivity.getActionBar();
            mDownX = m.getX();
            mDownY = m.getY();
            // A tap counts only when the UI is enabled and the controls are visible, no ring is
            // showing, and the point is on the preview but not on the controls or on a showing
            // action bar, which is tested by height from the top.
            mTapOnPreview = mUIEnabled && mControlsVisible && !mSettingsPanel.isShowing()
                    && hits(mPreview, m) && !hits(mControls, m)
                    && !(bar.isShowing() && m.getY() < bar.getHeight());
        } else if (m.getActionMasked() == MotionEvent.ACTION_UP && mTapOnPreview
                && Math.hypot(m.getX() - mDownX, m.getY() - mDownY)
                        < ViewConfiguration.get(mActivity).getScaledTouchSlop()) {
            focusAt(m.getX(), m.getY());
        }
        // The event is never consumed here.
        return false;
    }

    private static boolean hits(View v, MotionEvent m) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // isShown also requires every ancestor to be visible; the bounds are compared in window
        // coordinates.
        return v.isShown() && m.getX() >= xy[0] && m.getX() < xy[0] + v.getWidth()
                && m.getY() >= xy[1] && m.getY() < xy[1] + v.getHeight();
    }

    private void focusAt(float x, float y) {
        if (mCamera == null) {
            return;
        }
        int[] xy = new int[2];
        mPreview.getLocationInWindow(xy);
        // The tap is converted to coordinates local to the preview.
        x -= xy[0];
        y -= xy[1];
        int w = mPreview.getWidth();
        int h = mPreview.getHeight();
        // Driver coordinates (-1000..1000, sensor orientation) to preview pixels, inverted
        Matrix matrix = new Matrix();
        matrix.setScale(cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(mDisplayOrientation);
        matrix.postScale(w / 2000f, h / 2000f);
        matrix.postTranslate(w / 2f, h / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        // The focus box is a square whose half-side is an eighth of the preview's shorter side.
        // For a 1080x1920 preview of a back camera at display orientation 90, a centre tap maps to
        // about (-141, -250, 141, 250).
        float s = Math.min(w, h) / 8f;
        RectF r = new RectF(x - s, y - s, x + s, y + s);
        inverse.mapRect(r);
        Rect area = new Rect();
        r.round(area);
        // A box hanging over an edge of the driver's range is cut to fit.
        area.intersect(-1000, -1000, 1000, 1000);
        Camera.Parameters p = mCamera.getParameters();
        // Focus areas are set only when the camera accepts them, but autofocus runs either way.
        if (p.getMaxNumFocusAreas() > 0) {
            p.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            mCamera.setParameters(p);
        }
        mFocusIndicator.setX(x - mFocusIndicator.getWidth() / 2f);
        mFocusIndicator.setY(y - mFocusIndicator.getHeight() / 2f);
        // A pending clear from an earlier focus is dropped, so it cannot blank the new indicator.
        mHandler.removeCallbacks(mClearFocus);
        mFocusIndicator.showStart();
        // Any focus still running is cancelled before the new one starts.
        mCamera.cancelAutoFocus();
        mCamera.autoFocus(this);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            mFocusIndicator.showSuccess(false);
        } else {
            mFocusIndicator.showFail(false);
        }
        mHandler.postDelayed(mClearFocus, CLEAR_FOCUS_DELAY);
    }

    @Override
    public void onMediaSaveServiceConnected(MediaSaveService s) {
        s.setListener(this);
    }

    @Override
    public void onQueueStatus(boolean full) {
        mQueueFull = full;
        // The shutter is enabled only when the UI is enabled and the queue is not full;
        // enableUIControls applies the same rule.
        mShutterButton.setEnabled(mUIEnabled && !full);
    }

    @Override
    public boolean arePreviewControlsVisible() {
        return mControlsVisible;
    }

    @Override
    public void onPreviewFocusChanged(boolean previewFocused) {
        mControlsVisible = previewFocused;
        mControls.setVisibility(previewFocused ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void enableUIControls(boolean enable) {
        mUIEnabled = enable;
        mSettingsButton.setEnabled(enable);
        mFiltersButton.setEnabled(enable);
        mShutterButton.setEnabled(enable && !mQueueFull);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives 395 / 90 * 90
        // = 360, which % 360 makes 0.
        mOrientation = (orientation + 45) / 90 * 90 % 360;
    }
}
