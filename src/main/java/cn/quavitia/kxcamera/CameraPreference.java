/*
 * Reads and writes camera settings in the app's default SharedPreferences, with each read giving a
 * default for when the key has never been stored.
 */
package cn.quavitia.kxcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences, the file that AdvancedSettings edits and
 * ImageAlbumListActivity opens as "<package>_preferences".
 */
public class CameraPreference {
    /**
     * These strings are the stored keys, so renaming one loses the value already saved under it.
     */
    public static final String KEY_STORAGE = "pref_camera_storage_key";
    public static final String KEY_TIMER = "pref_camera_timer_key";
    public static final String KEY_TIMER_SOUND = "pref_camera_timer_sound_key";
    public static final String KEY_SCENE_MODE = "pref_camera_scenemode_key";
    public static final String KEY_FLASH_MODE = "pref_camera_flashmode_key";
    public static final String KEY_WHITE_BALANCE = "pref_camera_whitebalance_key";
    public static final String KEY_CAMERA_ID = "pref_camera_id_key";

    private final SharedPreferences mPrefs;

    public CameraPreference(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String readPreferredStoragePath() {
        // Falls back to Storage.DIRECTORY until a storage path has been chosen.
        return mPrefs.getString(KEY_STORAGE, Storage.DIRECTORY);
    }

    public String readSceneMode() {
        return mPrefs.getString(KEY_SCENE_MODE, "auto");
    }

    public String readFlashMode() {
        return mPrefs.getString(KEY_FLASH_MODE, "auto");
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type.
     */
    public String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes the file in the background, so a read right
        // after sees the new value.
        mPrefs.edit().putString(key, value).apply();
    }
}
