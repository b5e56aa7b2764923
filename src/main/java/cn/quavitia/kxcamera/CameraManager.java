package cn.quavitia.kxcamera;

import android.hardware.Camera;

/**
 * Opens the camera device; failures go to the caller's CameraOpenErrorCallback.
 */
public interface CameraManager {

    public interface CameraOpenErrorCallback {
        public void onCameraDisabled(int cameraId);

        public void onDeviceOpenFailure(int cameraId);

        public void onReconnectionFailure(CameraManager mgr);
    }

    /** Returns the opened camera, or null after reporting onDeviceOpenFailure. */
    public Camera cameraOpen(int cameraId, CameraOpenErrorCallback callback);

    /** Takes the camera back after MediaRecorder; false after reporting onReconnectionFailure. */
    public boolean reconnect(Camera camera, CameraOpenErrorCallback callback);
}
