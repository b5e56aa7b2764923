package cn.quavitia.kxcamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A setting stored under its key in the app's default SharedPreferences.
 */
public class BasePreference {

    /** Told of the choices made in the SettingsPanel rings. */
    public interface OnPreferenceChangedListener {
        public void onFilterPreferencesChanged(String key, String value);

        public void onSharedPreferenceChanged(String key, String title, String value);
    }

    private final SharedPreferences mPrefs;
    private final String mKey;
    private final String mTitle;

    public BasePreference(Context context, String key, String title) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
        mTitle = title;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setValue(String value) {
        mPrefs.edit().putString(mKey, value).apply();
    }
}
