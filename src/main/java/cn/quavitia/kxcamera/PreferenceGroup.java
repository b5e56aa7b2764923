package cn.quavitia.kxcamera;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one SettingsPanel ring, under one of SettingsPanel's CATEGORY_* titles. A ring
 * lays out at least two items.
 */
public class PreferenceGroup {
    private final String mTitle;
    private final List<IconListPreference> mPreferences = new ArrayList<IconListPreference>();

    public PreferenceGroup(String title, IconListPreference... preferences) {
        mTitle = title;
        for (IconListPreference pref : preferences) {
            mPreferences.add(pref);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<String>();
        for (IconListPreference pref : mPreferences) {
            keys.add(pref.getKey());
        }
        return keys;
    }

    public IconListPreference findPreference(String key) {
        for (IconListPreference pref : mPreferences) {
            if (pref.getKey().equals(key)) {
                return pref;
            }
        }
        return null;
    }
}
