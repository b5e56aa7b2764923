/*
 * Wraps android.hardware.Camera open and reconnect so that their failures are logged and reported
 * through the caller's CameraOpenErrorCallback instead of being thrown.
 */
package cn.quavitia.kxcamera;

import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;

/**
 * CameraManager on android.hardware.Camera.
 */
class AndroidCameraManagerImpl implements CameraManager {
    private static final String TAG = "KX_CameraManager";

    @Override
    public Camera cameraOpen(int cameraId, CameraOpenErrorCallback callback) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "fail to connect Camera " + cameraId, e);
            callback.onDeviceOpenFailure(cameraId);
            return null;
        }
    }

    @Override
    public boolean reconnect(Camera camera, CameraOpenErrorCallback callback) {
        // Reconnect throws IOException on failure, which is turned into a false return.
        try {
            camera.reconnect();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "fail to reconnect Camera", e);
            callback.onReconnectionFailure(this);
            return false;
        }
    }
}
