/*
 * Lazily creates one shared AndroidCameraManagerImpl and returns it as a CameraManager; the
 * synchronized getter stops concurrent first calls from creating two.
 */
package cn.quavitia.kxcamera;

public class CameraManagerFactory {

    private static AndroidCameraManagerImpl sAndroidCameraManager;

    public synchronized static CameraManager getAndroidCameraManager() {
        if (sAndroidCameraManager == null) {
            sAndroidCameraManager = new AndroidCameraManagerImpl();
        }
        return sAndroidCameraManager;
    }

}
