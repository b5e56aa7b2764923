/*
 * Robolectric tests that open the advanced settings the way a user would, through the drawer, then
 * check the timer and storage summaries, the stored preference and the storage-change broadcast
 * sent on return. Launcher drives gestures from command strings.
 */
package cn.quavitia.kxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {
    private final Launcher phone = new Launcher();
    private AdvancedSettings settings;

    /** The user pulls the drawer open and taps its advanced button. */
    @Before
    public void openFromDrawer() {
        // The 500 ms idle lets the drawer finish sliding open before its button is tapped.
        phone.start(new Intent(Intent.ACTION_MAIN));
        phone.perform("swipe:edge");
        phone.idle(500);
        phone.perform("tap:switcher_advanced");
        settings = (AdvancedSettings) phone.top();
    }

    @Test
    public void showsDefaultsAndStoresTheChosenTimer() {
        assertEquals("/sdcard/DCIM/Camera", settings.storage.getSummary());
        assertEquals("Off", settings.timer.getSummary());

        // List item 1 is the timer; choosing dialog entry 2 should store "5" and show "5 seconds".
        phone.perform("item:android:list:1");
        phone.perform("item:android:select_dialog_listview:2");

        assertEquals("5 seconds", settings.timer.getSummary());
        // Read back with default "0", so a missing value would fail the assertion instead of
        // matching.
        assertEquals("5", new CameraPreference(settings).getString(CameraPreference.KEY_TIMER, "0"));
    }

    @Test
    public void typedStoragePathShowsAndReachesTheCameraOnReturn() {
        String path = Storage.getRoot() + "/Pictures/Kx";
        phone.perform("item:android:list:0");
        phone.perform("type:android:edit:" + path);
        phone.perform("tap:android:button1");
        // The summary is expected in the /sdcard form while the broadcast below must carry the
        // typed path unchanged.
        assertEquals("/sdcard/Pictures/Kx", settings.storage.getSummary());

        phone.perform("tap:advanced_return");

        assertTrue(phone.top() instanceof CameraActivity);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, the one sent by the return tap.
        Intent change = sent.get(sent.size() - 1);
        assertEquals("com.android.gallery3d.STORAGE_CHANGE", change.getAction());
        assertEquals(path, change.getStringExtra("pref_camera_storage_key"));
    }
}
