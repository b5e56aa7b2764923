package cn.quavitia.kxcamera;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Owns the one open camera device. keep() lets the next release leave the device open for
 * KEEP_CAMERA_TIMEOUT ms, so the module opened next (after a module switch) reuses it.
 */
public class CameraHolder {
    private static final long KEEP_CAMERA_TIMEOUT = 3000;
    private static CameraHolder sHolder;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDelayedRelease = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };
    private Camera mCamera;
    private int mCameraId = -1;
    private long mKeepBeforeTime;

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /** The first camera facing the given way (Camera.CameraInfo.CAMERA_FACING_*), or -1. */
    public int getCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public synchronized Camera open(Context context, int cameraId,
            CameraManager.CameraOpenErrorCallback callback) throws CameraDisabledException {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        mHandler.removeCallbacks(mDelayedRelease);
        if (mCamera != null && mCameraId != cameraId) {
            mCamera.release();
            mCamera = null;
        }
        if (mCamera == null) {
            mCamera = CameraManagerFactory.getAndroidCameraManager().cameraOpen(cameraId, callback);
            mCameraId = mCamera == null ? -1 : cameraId;
        }
        mKeepBeforeTime = 0;
        return mCamera;
    }

    /**
     * Opens the camera for a module, with the preview turned for the portrait activity. Failures
     * go to the activity's open error callback, and null is returned.
     */
    public Camera openForModule(CameraActivity activity, int cameraId) {
        Camera camera = null;
        try {
            camera = open(activity, cameraId, activity.getCameraOpenErrorCallback());
        } catch (CameraDisabledException e) {
            activity.getCameraOpenErrorCallback().onCameraDisabled(cameraId);
        }
        if (camera != null) {
            camera.setDisplayOrientation(getDisplayOrientation(cameraId));
        }
        return camera;
    }

    /** The camera stored in the preferences, the back camera by default. */
    public int getPreferredCameraId(CameraPreference preference) {
        return Integer.parseInt(preference.getString(CameraPreference.KEY_CAMERA_ID,
                String.valueOf(getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK))));
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    /** The preview rotation in the portrait activity; a front camera's preview is mirrored. */
    public static int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = getCameraInfo(cameraId);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - info.orientation) % 360 : info.orientation;
    }

    public synchronized void release() {
        if (mCamera == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now < mKeepBeforeTime) {
            mHandler.postDelayed(mDelayedRelease, mKeepBeforeTime - now);
            return;
        }
        mCamera.release();
        mCamera = null;
        mCameraId = -1;
    }

    public synchronized void keep() {
        mKeepBeforeTime = SystemClock.elapsedRealtime() + KEEP_CAMERA_TIMEOUT;
    }
}
