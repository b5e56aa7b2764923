/*
 * End-to-end Robolectric tests of the film strip from app start. start seeds files and MediaStore
 * rows, launches the activity and reaches the private adapter by reflection; act performs Launcher
 * command strings with a short idle after each. Id 0 is always the camera preview and ids from 1
 * run newest first. The tests cover which files appear, how the bars swap between preview and
 * items, sharing, deletion with undo, and reloading on resume.
 */
package cn.quavitia.kxcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import cn.quavitia.kxcamera.data.LocalDataAdapter;
import cn.quavitia.kxcamera.ui.FilmStripView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The film strip, its data and the bottom bar, from the start of the app. */
@RunWith(RobolectricTestRunner.class)
public class FilmStripTest {
    private final Launcher phone = new Launcher();
    private CameraActivity a;
    private FilmStripView strip;
    private LocalDataAdapter data;
    private Uri[] media;

    /** Files (oldest first) and rows on the phone, then the app started. */
    private void start(String... paths) {
        Launcher.setUpHost();
        media = new Uri[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Rows get times of 1000, 2000 and so on in milliseconds, so each later path is newer.
            media[i] = Launcher.addMedia(paths[i], 0xFF00FF00, 1000L * (i + 1));
        }
        a = (CameraActivity) phone.start(new Intent(Intent.ACTION_MAIN));
        strip = (FilmStripView) a.findViewById(R.id.filmstrip_view);
        // mDataAdapter is private, so reflection is the only way in.
        data = ReflectionHelpers.getField(a, "mDataAdapter");
    }

    /** Each action, then a frame's time so the window lays out what changed. */
    private void act(String... actions) {
        for (String action : actions) {
            phone.perform(action);
            phone.idle(100);
        }
    }

    private void startFour() {
        // Pictures/x.jpg lies outside the camera folder and should be left out of the strip.
        start("DCIM/Camera/a.jpg", "Pictures/x.jpg", "DCIM/Camera/b.mp4", "DCIM/Camera/c.jpg");
    }

    private Uri uri(int id) {
        return data.getLocalData(id).getContentUri();
    }

    private boolean exists(Uri uri) {
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            // A row counts as present when the query returns exactly one row.
            return c.getCount() == 1;
        }
    }

    /**
     * On the preview the action bar shows, the bottom bar is invisible, the ad is gone and the
     * drawer is unlocked; on an item each is the reverse and the drawer is locked closed.
     */
    private void assertOnPreview(boolean preview) {
        assertEquals(preview, a.getActionBar().isShowing());
        assertEquals(preview ? View.INVISIBLE : View.VISIBLE, a.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(preview ? View.GONE : View.VISIBLE, a.findViewById(R.id.adview).getVisibility());
        assertEquals(preview ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                (int) ReflectionHelpers.getField(a, "mLockMode"));
    }

    @Test
    public void stripHoldsTheStorageFolderNewestFirstAndBarsSwap() {
        startFour();
        // Preview plus a, b and c; x.jpg is excluded. c, the newest, takes id 1 and a, the oldest,
        // id 3.
        assertEquals(4, data.getTotalNumber());
        assertEquals(media[3], uri(1));
        assertEquals(media[2], uri(2));
        assertEquals(media[0], uri(3));
        // The gallery button jumps straight to the newest item, id 1.
        a.findViewById(R.id.btn_go_galley).performClick();
        assertEquals(1, strip.getCurrentId());
        assertOnPreview(false);
        act("swipe:left");
        assertEquals(2, strip.getCurrentId());
        act("back");
        assertEquals(0, strip.getCurrentId());
        assertOnPreview(true);
        // Two swipes reach id 2, and one swipe back lands on id 1.
        act("swipe:left", "swipe:left", "swipe:right");
        assertEquals(1, strip.getCurrentId());
        act("tap:bottom_bar_return");
        assertEquals(0, strip.getCurrentId());
        assertOnPreview(true);
    }

    @Test
    public void shareSendsTheItemUriAndType() {
        startFour();
        // Two swipes reach id 2, which holds b.mp4, so the share must carry media[2] and
        // video/mp4.
        act("swipe:left", "swipe:left");
        phone.tap(phone.find("bottom_bar_share"));
        // Running the main looper lets the posted share start its activity before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(media[2], sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", sent.getType());
    }

    @Test
    public void deleteCanBeUndoneUntilATouchElsewhere() {
        startFour();
        act("swipe:left", "tap:bottom_bar_delete");
        // A pending delete hides c at once, so b moves up to id 1 while the row still exists.
        assertEquals(3, data.getTotalNumber());
        assertEquals(media[2], uri(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.undo_bar).getVisibility());
        act("tap:undo_bar", "wait:300");
        assertEquals(media[3], uri(1));
        assertEquals(View.GONE, a.findViewById(R.id.undo_bar).getVisibility());
        assertTrue(exists(media[3]));
        // A second delete followed by a tap elsewhere commits c: its row and file are gone and the
        // count stays at 3.
        act("tap:bottom_bar_delete", "tap:bottom_bar_share");
        assertFalse(exists(media[3]));
        assertFalse(new File(Storage.DIRECTORY, "c.jpg").exists());
        assertEquals(3, data.getTotalNumber());
    }

    @Test
    public void flingDeletesAndASecondDeleteCommitsTheFirst() {
        startFour();
        // Neither a vertical fling nor removeData on the preview at id 0 removes anything.
        act("swipe:up");
        assertEquals(4, data.getTotalNumber());
        data.removeData(a, 0);
        assertEquals(4, data.getTotalNumber());
        // An upward fling on c deletes it pending; the downward fling on b then commits c and
        // hides b, leaving a at id 1.
        act("swipe:left", "swipe:up");
        assertEquals(3, data.getTotalNumber());
        assertEquals(View.VISIBLE, a.findViewById(R.id.undo_bar).getVisibility());
        act("swipe:down");
        assertEquals(2, data.getTotalNumber());
        assertFalse(exists(media[3]));
        assertTrue(exists(media[2]));
        assertEquals(media[0], uri(1));
    }

    @Test
    public void lastItemIsDeletedAtOnce() {
        // With a single file there is nothing to show after deletion, so it goes at once with no
        // undo bar and the strip returns to the preview.
        start("DCIM/Camera/a.jpg");
        act("swipe:left", "tap:bottom_bar_delete");
        assertFalse(exists(media[0]));
        assertEquals(1, data.getTotalNumber());
        assertEquals(View.GONE, a.findViewById(R.id.undo_bar).getVisibility());
        assertEquals(0, strip.getCurrentId());
        assertOnPreview(true);
    }

    @Test
    public void editorCopyAndNewMediaComeFirst() {
        startFour();
        // The filter button adds an edited copy named IMG_EDIT_ in the storage folder as the
        // newest item, while the current id stays 1.
        act("swipe:left", "tap:bottom_bar_filter");
        assertEquals(5, data.getTotalNumber());
        assertEquals(1, strip.getCurrentId());
        try (Cursor c = a.getContentResolver().query(uri(1), null, null, null, null)) {
            c.moveToFirst();
            String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
            assertTrue(path, path.startsWith(Storage.DIRECTORY + "/IMG_EDIT_"));
        }
        act("tap:bottom_bar_return");
        // A video dated 9000 is newer than every seeded file, so it takes id 1.
        a.notifyNewMedia(Launcher.addMedia("DCIM/Camera/d.mp4", 0, 9000));
        assertEquals(6, data.getTotalNumber());
        assertEquals("video/mp4", data.getLocalData(1).getMimeType());
        assertEquals(0, strip.getCurrentId());
    }

    @Test
    public void resumeReloadsChangedMediaAndANewStoragePath() {
        startFour();
        act("swipe:left", "tap:bottom_bar_delete");
        a.onSettingsModuleSelected();
        phone.idle(100);
        // Added while the settings screen has the activity paused, so the return must reload.
        Uri d = Launcher.addMedia("DCIM/Camera/d.jpg", 0, 9000);
        act("back");
        assertEquals(4, data.getTotalNumber()); // c stays out while its deletion is pending
        assertEquals(d, uri(1));
        a.onSettingsModuleSelected();
        phone.idle(100);
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString(
                CameraPreference.KEY_STORAGE, new File(Storage.DCIM).getParent() + "/Pictures").commit();
        act("back");
        assertEquals(2, data.getTotalNumber());
        assertEquals(media[1], uri(1));
    }
}
