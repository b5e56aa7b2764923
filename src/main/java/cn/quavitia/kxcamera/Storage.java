package cn.quavitia.kxcamera;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Where the camera saves: the public DCIM folder and its default camera folder.
 * getAvailableSpace returns free bytes, or one of the negative status codes that
 * CameraActivity.updateStorageHint tells apart.
 */
public class Storage {
    public static final String DCIM = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).toString();
    public static final String DIRECTORY = DCIM + "/Camera";

    public static final long UNAVAILABLE = -1L;
    public static final long PREPARING = -2L;
    public static final long UNKNOWN_SIZE = -3L;

    public static String getRoot() {
        return Environment.getExternalStorageDirectory().toString();
    }

    public static long getAvailableSpace() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return PREPARING;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return UNAVAILABLE;
        }
        File dir = new File(DIRECTORY);
        dir.mkdirs();
        if (!dir.isDirectory() || !dir.canWrite()) {
            return UNKNOWN_SIZE;
        }
        try {
            StatFs stat = new StatFs(DIRECTORY);
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return UNKNOWN_SIZE;
        }
    }
}
