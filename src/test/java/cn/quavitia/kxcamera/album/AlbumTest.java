/*
 * Exercises the album list and album grid activities on JPEG files written under DCIM. Each file
 * is inserted into the images table with only its path and MIME type, so the provider derives the
 * bucket columns. rows() flattens the visible list into text such as "Travel 2,Party 1,Camera 0,"
 * so one assertion checks titles, counts, order and delete marks together. Most tests call
 * Launcher.setUpHost before writing photos; the last starts the camera activity and reaches the
 * list from it. Grid checks wait on the detail activity's worker pool so background decodes finish
 * before bitmap sizes are read.
 */
package cn.quavitia.kxcamera.album;

import static cn.quavitia.kxcamera.Storage.DCIM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.*;

import cn.quavitia.kxcamera.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The album list and grid on real JPEGs under DCIM whose rows are in the MediaStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private final Launcher phone = new Launcher();
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String jpeg(String path, int w, int h) throws Exception {
        // mkdirs also creates nested folders, as photo("Old/Travel", ...) needs. The bitmap is
        // blank because only its size is checked later.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    /** Writes DCIM/album/name.jpg and inserts its row as the media scanner does; returns its id. */
    private long photo(String album, String name, int px) throws Exception {
        ContentValues v = new ContentValues();
        // The bucket name comes from the parent folder, so a photo under Old/Travel also counts in
        // the Travel bucket. parseId throws if the insert returned null.
        v.put(Images.Media.DATA, jpeg(DCIM + "/" + album + "/" + name + ".jpg", px, px));
        v.put(Images.Media.MIME_TYPE, "image/jpeg");
        return ContentUris.parseId(ctx.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, v));
    }

    private int count(String album) {
        // Filters by display name only, so same-named folders count together.
        try (Cursor c = ctx.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, null,
                "bucket_display_name=?", new String[] { album }, null)) {
            return c.getCount();
        }
    }

    private Activity list() {
        return phone.start(new Intent(ctx, ImageAlbumListActivity.class));
    }

    /** The rows shown: title, count, and "x" when marked for deletion. */
    private String rows() {
        phone.idle(100);
        ListView l = phone.top().findViewById(R.id.album_list);
        String s = "";
        // Reads only the child views laid out now, not every adapter item.
        for (int i = 0; i < l.getChildCount(); i++) {
            View r = l.getChildAt(i);
            s += ((TextView) r.findViewById(R.id.album_title)).getText() + " "
                    + ((TextView) r.findViewById(R.id.album_photo_count)).getText()
                    + (r.findViewById(R.id.album_delete).isShown() ? "x," : ",");
        }
        return s;
    }

    private String pref() {
        return new CameraPreference(ctx).readPreferredStoragePath();
    }

    private void add(String name) {
        phone.perform("tap:album_list_add");
        phone.perform("type:edit_new_album:" + name);
        phone.perform("tap:positive_button");
    }

    private static String size(View cell) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) cell
                .findViewById(R.id.album_detail_item_image)).getDrawable();
        // Null while no drawable is set, which separates a cell still waiting for its decode from
        // a filled one.
        return d == null ? null : d.getBitmap().getWidth() + "x" + d.getBitmap().getHeight();
    }

    /** Waits for the decodes queued on the grid's single worker, then runs the UI thread. */
    private void decoded(ImageAlbumDetailActivity d) throws Exception {
        // Tasks run in submission order on one thread, so get() on this empty task returns only
        // after every decode queued before it.
        d.getThreadPool().submit(() -> { }).get();
        phone.settle();
    }

    private static Cursor cursor(Activity d) {
        return ((CursorAdapter) ((GridView) d.findViewById(R.id.album_detail)).getAdapter()).getCursor();
    }

    /** Taps the first cell out of delete mode. */
    private static Uri open(Activity detail, GridView g) {
        // Action and type are joined into one string, so a single assertion reports both.
        g.performItemClick(g.getChildAt(0), 0, 0);
        Intent i = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " image/*", i.getAction() + " " + i.getType());
        return i.getData();
    }

    @Test
    public void listsAlbumsWithCountsAndTheEmptyCameraFolder() throws Exception {
        Launcher.setUpHost();
        photo("Travel", "a", 8);
        photo("Party", "b", 8);
        photo("Travel", "c", 8);
        list();
        // Travel's two photos form one entry, and Camera is listed with 0 though nothing was
        // written there.
        assertEquals("Travel 2,Party 1,Camera 0,", rows());
    }

    @Test
    public void addKeepsTheDialogOnAnEmptyNameAndReplacesAnEmptyPreviousAlbum() throws Exception {
        Launcher.setUpHost();
        photo("Camera", "a", 8);
        list();
        // An empty name keeps the dialog open and puts the error text in the field's hint.
        add("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ctx.getString(R.string.album_name_cant_be_empty),
                ((TextView) phone.find("edit_new_album")).getHint().toString());
        add("Trip"); // the add button shows no second dialog
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Adding creates the folder and makes it the preferred storage path; the Camera album
        // holding an image stays listed.
        assertTrue(new File(DCIM, "Trip").isDirectory());
        assertEquals(DCIM + "/Trip", pref());
        assertEquals("Camera 1,Trip 0,", rows()); // a camera folder with images stays
        add("Beach");
        // Adding Beach removes the still-empty Trip and moves the preference to Beach.
        assertFalse(new File(DCIM, "Trip").exists());
        assertEquals(DCIM + "/Beach", pref());
        assertEquals("Camera 1,Beach 0,", rows());
    }

    @Test
    public void editDeletesCheckedAlbumsOnlyWhenLeftThroughItsButton() throws Exception {
        Launcher.setUpHost();
        photo("Travel", "a", 8);
        photo("Travel", "b", 8);
        photo("Party", "c", 8);
        photo("Old/Travel", "d", 8); // another folder by the same name
        new File(DCIM, "Trip").mkdir();
        // Trip is empty but is the storage path, so it is listed with 0.
        new CameraPreference(ctx).putString(CameraPreference.KEY_STORAGE, DCIM + "/Trip");
        list();
        phone.perform("tap:album_list_edit");
        phone.perform("item:album_list:1");
        // In edit mode, tapping item 1 marks Party. Back then leaves edit mode and clears the mark
        // without deleting.
        assertEquals("Travel 3,Party 1x,Trip 0,", rows());
        phone.perform("back");
        assertEquals("Travel 3,Party 1,Trip 0,", rows());
        phone.perform("tap:album_list_edit");
        // Travel and Trip are checked, and Party is tapped twice so it ends unchecked.
        for (int i : new int[] { 0, 2, 1, 1 }) { // Party checked, then unchecked
            phone.perform("item:album_list:" + i);
        }
        // Leaving edit mode through its button deletes DCIM/Travel and Trip. Party's file stays,
        // and only Old/Travel's row remains under the Travel name.
        phone.perform("tap:album_list_edit");
        assertEquals("Party 1,", rows());
        assertFalse(new File(DCIM, "Travel").exists() || new File(DCIM, "Trip").exists());
        assertTrue(new File(DCIM, "Party/c.jpg").exists());
        assertEquals("1 1", count("Travel") + " " + count("Party"));
        // Deleting the album that held the storage path resets the preference to
        // Storage.DIRECTORY.
        assertEquals(Storage.DIRECTORY, pref());
        add("Beach"); // after the camera folder went
        assertEquals("Party 1,Beach 0,", rows());
    }

    @Test
    public void gridShowsThumbnailOrSampledOriginalDecodedInBackgroundAndCached() throws Exception {
        Launcher.setUpHost();
        long a = photo("Travel", "a", 64);
        photo("Travel", "b", 1200);
        ContentValues v = new ContentValues();
        // Photo a gets a 40 by 30 thumbnail row while b has none, so b is decoded from its
        // 1200-pixel original.
        v.put(Images.Thumbnails.DATA, jpeg(DCIM + "/.thumbnails/a.jpg", 40, 30));
        v.put(Images.Thumbnails.IMAGE_ID, a);
        ctx.getContentResolver().insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, v);
        list();
        phone.perform("item:album_list:0");
        ImageAlbumDetailActivity d = (ImageAlbumDetailActivity) phone.top();
        assertEquals("Travel", d.getIntent().getStringExtra(Images.Media.BUCKET_DISPLAY_NAME));
        decoded(d);
        GridView g = d.findViewById(R.id.album_detail);
        // b is sampled to 600 by 600, half of 1200 on each side.
        assertEquals("40x30 600x600", size(g.getChildAt(0)) + " " + size(g.getChildAt(1)));
        assertEquals("600x600", size(g.getAdapter().getView(1, null, g))); // from the cache
        ((LruCache<?, ?>) ReflectionHelpers.getField(d, "mMemoryCache")).evictAll();
        View fresh = g.getAdapter().getView(1, null, g);
        assertNull(size(fresh)); // not decoded on the UI thread
        decoded(d);
        assertEquals("600x600", size(fresh));
    }

    @Test
    public void tapViewsDeleteModeDeletesBackLeavesItAndTheCameraButtonEndsTheList()
            throws Exception {
        CameraActivity cam = (CameraActivity) phone.start(new Intent(Intent.ACTION_MAIN));
        photo("Travel", "a", 8);
        long b = photo("Travel", "b", 8);
        cam.startActivity(new Intent(cam, ImageAlbumListActivity.class)); // the gallery button
        phone.settle();
        Activity l = phone.top();
        phone.perform("item:album_list:0");
        phone.idle(100);
        Activity d = phone.top();
        GridView g = d.findViewById(R.id.album_detail);
        assertEquals(Uri.fromFile(new File(DCIM, "Travel/a.jpg")), open(d, g));
        phone.perform("tap:album_detail_choice");
        phone.idle(100);
        // The cursor in use before the delete is kept, to check it is closed once the adapter
        // changes cursors.
        Cursor first = cursor(d);
        phone.perform("tap:album_detail_item_delete"); // the mark on the first cell
        phone.idle(300);
        assertTrue(first.isClosed());
        assertFalse(new File(DCIM, "Travel/a.jpg").exists());
        assertEquals(1, count("Travel"));
        // One cell remains, and its tag is photo b's id.
        assertEquals(1 + " " + b, g.getChildCount() + " " + g.getChildAt(0).getTag());
        // Back first leaves delete mode, so the next tap opens a photo again.
        phone.perform("back");
        assertEquals(Uri.fromFile(new File(DCIM, "Travel/b.jpg")), open(d, g));
        phone.perform("back");
        assertSame(l, phone.top()); // another result keeps the list
        phone.perform("item:album_list:0");
        d = phone.top();
        Cursor last = cursor(d);
        ExecutorService pool = ((ImageAlbumDetailActivity) d).getThreadPool();
        // The camera button ends the grid with result code 1 and releases its cursor and pool when
        // it is destroyed. It also finishes the list and returns to the camera activity.
        phone.perform("tap:album_detail_camera");
        assertTrue(last.isClosed() && pool.isShutdown()); // released at destroy
        assertSame(cam, phone.top());
        assertEquals(1, shadowOf(d).getResultCode());
        assertTrue(l.isFinishing());
    }
}
