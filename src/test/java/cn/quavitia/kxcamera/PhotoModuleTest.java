/*
 * Drives CameraActivity and its photo module under Robolectric. Each test clears the static camera
 * holder and the storage folder, optionally writes string preferences, and starts the activity
 * from an ACTION_MAIN intent. It then sends taps, keys, swipes and Back through the Launcher and
 * checks camera parameters, saved files, MediaStore rows, toasts and view state. The module and
 * its Camera are read by reflection from the private fields mCurrentModule and mCamera, so
 * renaming those fields breaks these helpers. Saving finishes off the test thread, so photos(n)
 * polls the row count before it counts files.
 */
package cn.quavitia.kxcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cn.quavitia.kxcamera.data.LocalDataAdapter;
import cn.quavitia.kxcamera.filters.ImageFunnyFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** Capture, action bar, focus and Back; the settings and filter rings. */
@RunWith(RobolectricTestRunner.class)
public class PhotoModuleTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own Launcher
     * and activity reference.
     */
    private final Launcher phone = new Launcher();
    private CameraActivity mActivity;

    @Before
    public void freshPhone() {
        // A new phone holds no camera or photos from an earlier test.
        ReflectionHelpers.setStaticField(CameraHolder.class, "sHolder", null);
        // listFiles gives null when the folder does not exist yet, and the loop condition covers
        // that. Only direct entries are removed, and File.delete returns false on a folder that
        // still has contents.
        File[] old = new File(Storage.DIRECTORY).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private void start(String... prefs) {
        // Arguments are read as key/value pairs, so start(KEY_TIMER, "2") writes one preference
        // and an odd count throws on the missing value. commit writes synchronously, so the values
        // are stored before the activity starts and reads them.
        for (int i = 0; i < prefs.length; i += 2) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString(prefs[i], prefs[i + 1]).commit();
        }
        mActivity = (CameraActivity) phone.start(new Intent(Intent.ACTION_MAIN));
    }

    private void tap(String id) {
        phone.perform("tap:" + id);
        phone.idle(300);
    }

    /** The photos in the storage folder once the save service has inserted n rows (up to 2 s). */
    private int photos(int n) throws InterruptedException {
        // The loop sleeps at least once even when n is 0, which gives a save that should not
        // happen 20 ms to appear. Otherwise it stops once rows() reaches n or after 100 sleeps of
        // 20 ms, about 2 s. It never fails itself, so the caller's assertion reports the count.
        for (int i = 0; i < 100 && (i == 0 || rows() < n); i++) {
            Thread.sleep(20);
        }
        phone.idle(0);
        // Counts every entry in the folder rather than the rows, so it also sees files written
        // without a row. list() returns null, and this line throws, if the folder is missing.
        return new File(Storage.DIRECTORY).list().length;
    }

    private int rows() {
        // Counts every row of the external images table, not only those for the storage folder.
        Cursor c = mActivity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int rows = c.getCount();
        c.close();
        return rows;
    }

    private PhotoModule module() {
        // getField infers its type from the return type, so a current module of another class
        // fails here with ClassCastException.
        return ReflectionHelpers.getField(mActivity, "mCurrentModule");
    }

    private Camera camera() {
        return ReflectionHelpers.getField(module(), "mCamera");
    }

    /** Taps item i of the group ring (0) or the child ring (1). */
    private void ring(int ring, int i) {
        // Child 0 of the settings panel is the group ring and child 1 the child ring. So ring(0,
        // 1) taps the second group item and ring(1, 3) the fourth item of whichever group is open.
        ViewGroup panel = (ViewGroup) phone.find("settings_panel");
        phone.tap(((ViewGroup) panel.getChildAt(ring)).getChildAt(i));
        phone.idle(300);
    }

    @Test
    public void shutterSavesJpegAndRow() throws Exception {
        start();
        tap("shutter_button");
        assertEquals(1, photos(1));
        assertEquals(1, rows());
        // After one shot the adapter holds two entries, with the new JPEG at index 1; the entry at
        // index 0 is only counted.
        LocalDataAdapter data = ReflectionHelpers.getField(mActivity, "mDataAdapter");
        assertEquals(2, data.getTotalNumber());
        assertEquals("image/jpeg", data.getLocalData(1).getMimeType());
    }

    @Test
    public void timerCapturesAfterCountdown() throws Exception {
        // Time adds up across calls. tap idles 300, so the first check comes 1600 after the tap,
        // still inside the 2-second countdown with nothing saved. The second check comes at 2100,
        // after the capture, by which time two tones have played.
        start(CameraPreference.KEY_TIMER, "2");
        tap("shutter_button");
        phone.idle(1300);
        assertEquals(0, photos(0));
        assertEquals(View.VISIBLE, phone.find("countdown_text").getVisibility());
        phone.idle(500);
        assertEquals(1, photos(1));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void lowSpaceTakesNothing() throws Exception {
        start();
        // Registers the storage path with 100 blocks of which only 10 are free and available, so
        // the module refuses to capture and shows the low-space toast.
        ShadowStatFs.registerStats(Storage.DIRECTORY, 100, 10, 10);
        tap("shutter_button");
        assertEquals(0, photos(0));
        assertEquals(mActivity.getString(R.string.spaceIsLow_content),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraKeyTakesPhoto() throws Exception {
        start();
        phone.perform("key:CAMERA");
        phone.idle(300);
        assertEquals(1, photos(1));
    }

    @Test
    public void controlsFollowPreviewAndDrawer() throws Exception {
        start();
        tap("shutter_button");
        photos(1);
        // A saved photo is needed first so there is something to swipe to. Leaving the preview
        // hides the photo controls and swiping back shows them. The edge swipe's only checked
        // effect is a disabled shutter.
        phone.perform("swipe:left");
        phone.idle(800);
        assertFalse(module().arePreviewControlsVisible());
        assertEquals(View.INVISIBLE, phone.find("photo_controls").getVisibility());
        phone.perform("swipe:right");
        phone.idle(800);
        assertEquals(View.VISIBLE, phone.find("photo_controls").getVisibility());
        phone.perform("swipe:edge");
        phone.idle(800);
        assertFalse(phone.find("shutter_button").isEnabled());
    }

    @Test
    public void fullSaveQueueHoldsShutter() throws Exception {
        start();
        // Calls the queue-status callback directly, as a full save queue would. While the status
        // is true, neither the shutter button nor the camera key may take a picture; false
        // re-enables the button.
        module().onQueueStatus(true);
        assertFalse(phone.find("shutter_button").isEnabled());
        phone.perform("key:CAMERA");
        assertEquals(0, photos(0));
        module().onQueueStatus(false);
        assertTrue(phone.find("shutter_button").isEnabled());
    }

    @Test
    public void flashCyclesIconAndMode() {
        start();
        // The flash, switcher and HDR buttons are reached by tapping the settings indicator first,
        // which each action-bar test does.
        tap("action_bar_settings_indicator");
        // Index i pairs the flash mode expected after tap i+1 with its icon resource, so both
        // arrays must follow the module's cycle order from the mode in place at start.
        String[] modes = { "on", "off", "auto" };
        int[] icons = { R.drawable.kx_btn_flash, R.drawable.kx_btn_no_flash,
                R.drawable.kx_btn_flash_auto };
        for (int i = 0; i < 3; i++) {
            tap("action_bar_flash");
            assertEquals(modes[i], camera().getParameters().getFlashMode());
            ImageButton flash = (ImageButton) phone.find("action_bar_flash");
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void switchOpensFrontCamera() {
        start();
        tap("action_bar_settings_indicator");
        tap("action_bar_switcher");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void hdrSetsSceneAndDisablesFlash() {
        start();
        tap("action_bar_settings_indicator");
        tap("action_bar_hdr");
        assertEquals("hdr", camera().getParameters().getSceneMode());
        assertTrue(phone.find("action_bar_flash").isSelected());
    }

    @Test
    public void tapFocusesAndShowsIndicator() {
        start();
        tap("camera_preview");
        // A preview tap requests auto focus with exactly one focus area and shows the indicator.
        // After a successful callback and 1200 of idling the indicator is hidden again.
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(1, camera().getParameters().getFocusAreas().size());
        View indicator = phone.find("focus_indicator");
        assertEquals(View.VISIBLE, indicator.getVisibility());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        phone.idle(1200);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    public void backOnPreviewFinishes() {
        start();
        // With no ring or drawer open, Back finishes the activity.
        phone.perform("back");
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void settingsRingLaysItemsOnArc() {
        start();
        tap("settings_button");
        // Group child 0 is scene mode and child 1 white balance. Both must have non-zero width,
        // with the second to the right of the first and at a different height, so the items sit on
        // an arc rather than a row.
        ViewGroup group = (ViewGroup) ((ViewGroup) phone.find("settings_panel")).getChildAt(0);
        assertEquals(2, group.getChildCount());
        View scene = group.getChildAt(0), wb = group.getChildAt(1);
        assertTrue(scene.getWidth() > 0 && scene.getLeft() < wb.getLeft());
        assertNotEquals(scene.getTop(), wb.getTop());
        assertEquals(View.INVISIBLE, phone.find("photo_controls").getVisibility());
    }

    @Test
    public void whiteBalanceDaylightStoredAndSet() {
        start();
        tap("settings_button");
        // Group item 1 opens white balance and child item 3 is daylight. The choice must be stored
        // in the preferences read through CameraPreference and also applied to the camera
        // parameters.
        ring(0, 1);
        ring(1, 3);
        assertEquals("daylight", new CameraPreference(mActivity).getString(
                CameraPreference.KEY_WHITE_BALANCE, null));
        assertEquals("daylight", camera().getParameters().getWhiteBalance());
    }

    @Test
    public void sceneModeDisablesWhiteBalance() {
        start(CameraPreference.KEY_SCENE_MODE, "hdr");
        tap("settings_button");
        ViewGroup group = (ViewGroup) ((ViewGroup) phone.find("settings_panel")).getChildAt(0);
        assertTrue(group.getChildAt(0).isEnabled());
        assertFalse(group.getChildAt(1).isEnabled());
    }

    @Test
    public void unsupportedSettingShowsToast() {
        // Starting on camera id 1, child item 1 of the first group is unsupported there, so
        // picking it only raises the does_not_support_it toast.
        start(CameraPreference.KEY_CAMERA_ID, "1");
        tap("settings_button");
        ring(0, 0);
        ring(1, 1);
        assertEquals(mActivity.getString(R.string.does_not_support_it),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterChangesSavedPixelsAndNoneKeepsThem() throws Exception {
        start();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40 * 30; i++) {
            // Builds an opaque picture whose red channel rises by 6 along each row, from 0 at x =
            // 0 to 234 at x = 39, giving the filter edges to change.
            picture.setPixel(i % 40, i / 40, 0xFF000000 | (i % 40) * 6 << 16 | (i / 30) * 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] jpeg = out.toByteArray();
        // Child item 9 selects the filter compared below with getImageRelief, and child item 0
        // selects none.
        tap("filters_button");
        ring(0, 0);
        ring(1, 9);
        // The device hands the module a real JPEG.
        module().onPictureTaken(jpeg, camera());
        ring(1, 0);
        // Both captures get the same bytes, so any difference between the saved files comes from
        // the selected filter.
        module().onPictureTaken(jpeg, camera());
        assertEquals(2, photos(2));
        File[] files = new File(Storage.DIRECTORY).listFiles();
        // Sorting by name puts the filtered shot first, assuming saved names sort in capture
        // order. The unfiltered file must match the input byte for byte.
        java.util.Arrays.sort(files);
        assertArrayEquals(jpeg, Files.readAllBytes(files[1].toPath()));
        Bitmap expected = ImageFunnyFilter.getImageRelief(decode(jpeg));
        Bitmap saved = decode(Files.readAllBytes(files[0].toPath()));
        // A mean green difference below 6 allows for JPEG re-encoding of the filtered image, while
        // more than 30 from the original shows the filter changed the pixels.
        assertTrue(diff(expected, saved) < 6);
        assertTrue(diff(decode(jpeg), saved) > 30);
    }

    private static Bitmap decode(byte[] jpeg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inMutable = true;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
    }

    /** Mean difference of the green channel. */
    private static int diff(Bitmap a, Bitmap b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                // Shift binds tighter than the mask, so each term compares green, bits 8 to 15. b
                // must be at least as large as a, or getPixel throws.
                sum += Math.abs((a.getPixel(x, y) >> 8 & 255) - (b.getPixel(x, y) >> 8 & 255));
            }
        }
        // The sum is a long, and the mean is truncated: for 40 by 30, a total of 7199 over 1200
        // pixels gives 5.
        return (int) (sum / (a.getWidth() * a.getHeight()));
    }

    @Test
    public void backClosesRingAndStays() {
        start();
        tap("settings_button");
        // With the ring open, Back closes the ring instead of finishing. After 1000 of idling the
        // panel is hidden and the photo controls are back.
        phone.perform("back");
        assertFalse(mActivity.isFinishing());
        phone.idle(1000);
        assertEquals(View.INVISIBLE, phone.find("settings_panel").getVisibility());
        assertEquals(View.VISIBLE, phone.find("photo_controls").getVisibility());
    }
}
