/*
 * Robolectric tests for switching camera modules through the drawer, recording video, the flash
 * and white-balance settings, panorama stitching through a shadow camera that returns real JPEGs,
 * and the holder's delayed release of a kept camera. The static holder is reset before each test
 * so no camera carries over from an earlier one.
 */
package cn.quavitia.kxcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;

import cn.quavitia.kxcamera.data.LocalData;
import cn.quavitia.kxcamera.data.LocalDataAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Switching modules from the drawer, and the video and panorama modules. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSwitchTest {
    private final Launcher phone = new Launcher();

    /** A camera that hands real JPEGs of known sizes, and one empty frame, as a device might. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Shots cycle through these sizes; the zero entry yields an empty byte array, since
         * nothing is compressed for it.
         */
        private static final int[][] SIZES = { { 40, 30 }, { 0, 0 }, { 20, 30 }, { 80, 60 } };
        private int mShot;
        @RealObject
        private Camera mReal;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The counter keeps growing and the modulo cycles it: shots 0 to 3 use the four sizes,
            // shot 4 starts over.
            int[] size = SIZES[mShot++ % SIZES.length];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (size[0] > 0) {
                Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The JPEG callback gets the bytes with the real camera object, as a device would
            // supply it.
            jpeg.onPictureTaken(out.toByteArray(), mReal);
        }
    }

    @Before
    public void freshPhone() {
        // A new phone holds no camera from an earlier test.
        ReflectionHelpers.setStaticField(CameraHolder.class, "sHolder", null);
    }

    private void select(String id) {
        // Opens the drawer and waits 500 ms on each side of the tap so the drawer animation and
        // module switch settle.
        phone.perform("swipe:edge");
        phone.idle(500);
        phone.perform("tap:" + id);
        phone.idle(500);
    }

    private static Camera camera() {
        // Read by reflection from the holder; null once the camera has been released.
        return ReflectionHelpers.getField(CameraHolder.instance(), "mCamera");
    }

    private Object module() {
        return ReflectionHelpers.getField(phone.top(), "mCurrentModule");
    }

    /** The table's only row: _data, mime_type, width, height. */
    private String[] onlyRow(android.net.Uri uri) {
        return lastRow(uri, 1);
    }

    /** The last of the table's count rows: _data, mime_type, width, height. */
    private String[] lastRow(android.net.Uri uri, int count) {
        // Asserts the row count before taking the last row, so extra or missing rows fail here.
        try (Cursor c = phone.top().getContentResolver().query(uri, new String[] { "_data",
                "mime_type", "width", "height" }, null, null, null)) {
            assertEquals(count, c.getCount());
            c.moveToLast();
            return new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
        }
    }

    /** The newest filmstrip item, after checking the strip holds total items with the preview. */
    private LocalData filmstrip(int total) {
        LocalDataAdapter data = ReflectionHelpers.getField(phone.top(), "mDataAdapter");
        assertEquals(total, data.getTotalNumber());
        // Id 0 is the preview, so id 1 is the newest item.
        return data.getLocalData(1);
    }

    /**
     * A module is counted as open when its class matches, its control is shown, the camera
     * previews and the drawer has closed.
     */
    private void assertOpen(Class<?> cls, String control) {
        assertEquals(cls, module().getClass());
        assertTrue(phone.find(control).isShown());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertFalse(((DrawerLayout) phone.top().findViewById(R.id.drawer_layout))
                .isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void drawerVideoButtonSwitchesWithoutReopeningCamera() {
        phone.start(new Intent(Intent.ACTION_MAIN));
        Camera before = camera();
        select("switcher_video");
        assertOpen(VideoModule.class, "record_button");
        // The same object and not released shows the switch kept the open camera.
        assertSame(before, camera());
        assertFalse(shadowOf(before).isReleased());
    }

    @Test
    public void recordThenStopSavesVideoAndAnnouncesIt() throws InterruptedException {
        phone.start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        assertOpen(VideoModule.class, "record_button");
        // Both clips start within one second: the app names them by the wall clock.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        phone.perform("tap:record_button");
        // The camera is unlocked while recording and locked again once recording stops.
        assertFalse(shadowOf(camera()).isLocked());
        phone.idle(200);
        phone.perform("tap:record_button");
        phone.idle(200);
        assertTrue(shadowOf(camera()).isLocked());
        File first = new File(onlyRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)[0]);
        // A second clip started within the same second gets a file of its own.
        phone.perform("tap:record_button");
        phone.idle(200);
        phone.perform("tap:record_button");
        phone.idle(2000);
        String[] row = lastRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2);
        File video = new File(row[0]);
        // The second clip's title repeats the first, so the counter adds _1 before the extension.
        assertEquals(first.getName().replace(".mp4", "_1.mp4"), video.getName());
        assertTrue(first.exists());
        assertEquals("video/mp4", row[1]);
        assertTrue(video.exists() && video.getName().endsWith(".mp4"));
        assertEquals(new File(Storage.DIRECTORY), video.getParentFile());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "android.hardware.action.NEW_VIDEO".equals(i.getAction())));
        // Three items: the preview and the two clips.
        assertEquals("video/mp4", filmstrip(3).getMimeType());
    }

    @Test
    public void cameraKeyRecordsTorchLitAndSwitchingAwayStopsAndSaves() {
        new CameraPreference(RuntimeEnvironment.getApplication())
                .putString(CameraPreference.KEY_FLASH_MODE, "on");
        phone.start(new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA));
        // With flash set to on, video mode should light the torch.
        assertEquals("torch", camera().getParameters().getFlashMode());
        // The camera key starts recording; switching to panorama must stop it and leave exactly
        // one video row.
        phone.perform("key:CAMERA");
        select("switcher_panorama");
        assertOpen(PanoramaModule.class, "shutter_button");
        onlyRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    @Test
    public void videoRingSetsWhiteBalanceAndBackDismissesIt() {
        phone.start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        phone.perform("tap:settings_button");
        ViewGroup panel = (ViewGroup) phone.find("settings_panel");
        ((ViewGroup) panel.getChildAt(0)).getChildAt(0).performClick();
        ViewGroup values = (ViewGroup) panel.getChildAt(1);
        // The white balance ring offers five values, and entry 3 should set daylight.
        assertEquals(5, values.getChildCount());
        values.getChildAt(3).performClick();
        assertEquals("daylight", camera().getParameters().getWhiteBalance());
        phone.idle(1000);
        phone.perform("tap:settings_button");
        // Back is consumed while the panel is open; after it closes, back is no longer taken by
        // the module.
        assertTrue(((CameraModule) module()).onBackPressed());
        phone.idle(1000);
        assertFalse(((CameraModule) module()).onBackPressed());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void panoramaStitchesFramesScaledToFirstHeight() {
        phone.start(new Intent(Intent.ACTION_MAIN));
        select("switcher_panorama");
        phone.perform("tap:shutter_button");
        phone.idle(3500);
        phone.perform("tap:shutter_button");
        phone.idle(500);
        String[] row = onlyRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // If the frames taken are 40x30, the empty one, 20x30 and 80x60, scaling to height 30
        // gives widths 40, 20 and 40, which add to 100.
        assertEquals("100", row[2]);
        assertEquals("30", row[3]);
        // Two items: the preview and the stitched picture.
        assertEquals("image/jpeg", filmstrip(2).getMimeType());
        Bitmap saved = BitmapFactory.decodeFile(row[0]);
        assertEquals(100, saved.getWidth());
        assertEquals(30, saved.getHeight());
    }

    @Test
    public void startsInPhotoThenVideoPanoramaPhotoInARow() {
        phone.start(new Intent(Intent.ACTION_MAIN));
        assertOpen(PhotoModule.class, "shutter_button");
        select("switcher_video");
        assertOpen(VideoModule.class, "record_button");
        select("switcher_panorama");
        assertOpen(PanoramaModule.class, "shutter_button");
        select("switcher_photo");
        assertOpen(PhotoModule.class, "shutter_button");
    }

    @Test
    public void videoCaptureStartOpensVideoAndDrawerStillSwitchesToPhoto() {
        phone.start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        assertOpen(VideoModule.class, "record_button");
        select("switcher_photo");
        assertEquals(PhotoModule.class, module().getClass());
    }

    @Test
    public void keptCameraIsReleasedWhenNoModuleReopensIt() {
        phone.start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        Camera kept = camera();
        // keep makes the following release wait, so the camera is still open after 2000 ms and
        // released by 3100 ms.
        CameraHolder.instance().keep();
        CameraHolder.instance().release();
        phone.idle(2000);
        assertFalse(shadowOf(kept).isReleased());
        phone.idle(1100);
        assertTrue(shadowOf(kept).isReleased());
        // After the delayed release the holder no longer holds a camera.
        assertNull(camera());
    }
}
