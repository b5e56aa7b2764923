/*
 * Shows a settings screen for the storage location, the self-timer delay and the timer sound, with
 * a return button that acts like Back. The three preferences are looked up in onCreate and then
 * used without null checks, so their keys must exist in the advanced_settings XML. Summaries are
 * read from shared preferences on every resume. onPreferenceChange rebuilds a summary from the
 * incoming value before that value is stored. Storage paths are displayed with the storage root
 * replaced by "/sdcard".
 */
package cn.quavitia.kxcamera;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

public class AdvancedSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Display prefix that replaces Storage.getRoot() in storage summaries.
     */
    private static final String SDCARD = "/sdcard";

    private ImageButton mReturnButton;

    Preference storage;
    Preference timer;
    Preference sound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_setting_buttom);
        addPreferencesFromResource(R.xml.advanced_settings);

        mReturnButton = (ImageButton) findViewById(R.id.advanced_return);
        mReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvancedSettings.this.onBackPressed();
            }
        });

        // A key missing from the XML yields null here, and the listener registration below then
        // throws.
        storage = findPreference("pref_camera_storage_key");
        timer = findPreference("pref_camera_timer_key");
        sound = findPreference("pref_camera_timer_sound_key");
        timer.setOnPreferenceChangeListener(this);
        storage.setOnPreferenceChangeListener(this);
        sound.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume shows values that were changed while the screen was away.
        updateSummaryValue();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    private void updateSummaryValue() {
        String customPath = storage.getSharedPreferences()
                .getString("pref_camera_storage_key", Storage.DIRECTORY);
        storage.setSummary(changeToCustomPath(customPath));
        // The timer is stored as a string, so a non-numeric value makes parseInt throw. Zero shows
        // the "off" text; a value of 3 picks the plural form for 3 and formats 3 into it.
        int time = Integer
                .parseInt(timer.getSharedPreferences().getString("pref_camera_timer_key", "0"));
        String time_str;
        if (time == 0) {
            time_str = getResources().getString(R.string.setting_off);
        } else {
            time_str = getResources().getQuantityString(R.plurals.pref_camera_timer_entry, time,
                    time);
        }
        timer.setSummary(time_str);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false makes the preference framework reject the new value, so it is not
        // persisted.
        boolean handled = true;
        if ("pref_camera_timer_key".equals(preference.getKey())) {
            int time = Integer.parseInt((String) newValue);
            String time_str;
            if (time == 0) {
                time_str = getResources().getString(R.string.setting_off);
            } else {
                time_str = getResources().getQuantityString(R.plurals.pref_camera_timer_entry, time,
                        time);
            }
            timer.setSummary(time_str);
        } else if ("pref_camera_storage_key".equals(preference.getKey())) {
            storage.setSummary(changeToCustomPath((String) newValue));
        } else if ("pref_camera_timer_sound_key".equals(preference.getKey())) {
            // On API 16 and below the sound toggle is refused with a toast and left unchanged.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                Toast.makeText(this, "It isn't available for your android version.",
                        Toast.LENGTH_SHORT).show();
                handled = false;
            }
        } else {
            // Changes to any key not handled above are rejected.
            handled = false;
        }
        return handled;
    }

    private String changeToCustomPath(String target) {
        // Every occurrence of the root is replaced; if the root were "/storage/emulated/0", then
        // "/storage/emulated/0/DCIM" would display as "/sdcard/DCIM".
        return target.replace(Storage.getRoot(), SDCARD);
    }
}
