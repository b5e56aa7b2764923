/*
 * A bound service, reached through LocalBinder.getService, that saves media on one worker thread
 * in the order requests arrive. addImage adds the JPEG size to mQueuedBytes on the caller's
 * thread, then writes the file and inserts its row on the worker. deliver posts back to the main
 * looper, where the bytes are subtracted and the Uri goes to the per-call listener.
 * changeQueuedBytes tells the single Listener only when the full state flips, so a module can
 * block its shutter until the backlog drains.
 */
package cn.quavitia.kxcamera;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes captured JPEGs into the storage folder and inserts the MediaStore rows of photos and
 * recorded videos, one at a time off the UI thread. Each Uri is handed back on the UI thread.
 * While the JPEGs waiting to be written reach SAVE_QUEUE_LIMIT bytes the queue is full, and the
 * listener is told so the module can hold its shutter.
 */
public class MediaSaveService extends Service {
    private static final String TAG = "KX_MediaSaveService";
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    public static final long SAVE_QUEUE_LIMIT = 20 * 1024 * 1024;

    private final IBinder mBinder = new LocalBinder();
    /**
     * A single thread makes saves run one at a time, in submission order. shutdown in onDestroy
     * still runs tasks already queued but accepts no new ones.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    /**
     * Bytes of JPEGs handed to addImage whose delivery has not yet run on the main thread.
     */
    private long mQueuedBytes;

    public interface Listener {
        public void onQueueStatus(boolean full);
    }

    public interface OnMediaSavedListener {
        public void onMediaSaved(Uri uri);
    }

    public class LocalBinder extends Binder {
        public MediaSaveService getService() {
            return MediaSaveService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    public void setListener(Listener l) {
        mListener = l;
        if (l != null) {
            // A new listener learns the current state at once instead of waiting for the next
            // flip.
            l.onQueueStatus(isQueueFull());
        }
    }

    public boolean isQueueFull() {
        // The queue counts as full at exactly the limit as well as above it.
        return mQueuedBytes >= SAVE_QUEUE_LIMIT;
    }

    /**
     * Writes the JPEG as directory/title.jpg and inserts its image row.
     */
    public void addImage(final byte[] jpeg, final String title, final long date,
            final int width, final int height, final int orientation, final String directory,
            final OnMediaSavedListener l, final ContentResolver resolver) {
        // The bytes are counted before the task is queued, so a fast burst of captures fills the
        // queue immediately rather than after the writes begin.
        changeQueuedBytes(jpeg.length);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                File file = new File(directory, title + ".jpg");
                // If the folder still cannot be made, opening the stream throws an IOException,
                // which is caught below, and uri stays null.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(jpeg);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.TITLE, title);
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
                    values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
                    values.put(MediaStore.Images.ImageColumns.SIZE, jpeg.length);
                    values.put(MediaStore.Images.ImageColumns.WIDTH, width);
                    values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
                    // The row is inserted only after the bytes were written, inside the try. The
                    // stream is closed after the insert, and a failure on close is caught the same
                    // way.
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to write image " + file, e);
                }
                // This also runs after a caught IOException, so the bytes counted in addImage are
                // taken back. A null uri is not passed on to the listener.
                deliver(uri, l, -jpeg.length);
            }
        });
    }

    /**
     * Inserts the row of a video that MediaRecorder has written.
     */
    public void addVideo(final String path, final long duration, final long date,
            final OnMediaSavedListener l, final ContentResolver resolver) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                ContentValues values = new ContentValues();
                // The title is the file name with ".mp4" removed, e.g. "VID_1.mp4" becomes
                // "VID_1". replace removes every occurrence, not only the suffix.
                values.put(MediaStore.Video.VideoColumns.TITLE, file.getName().replace(".mp4", ""));
                values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, date);
                values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.VideoColumns.DATA, path);
                // File.length gives 0 when the file does not exist.
                values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
                values.put(MediaStore.Video.VideoColumns.DURATION, duration);
                // Videos are never counted in mQueuedBytes, so their delta is 0.
                deliver(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values), l, 0);
            }
        });
    }

    private void deliver(final Uri uri, final OnMediaSavedListener l, final long bytes) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The count changes on the main thread, so onQueueStatus calls that come from here
                // arrive on the UI thread.
                changeQueuedBytes(bytes);
                if (l != null && uri != null) {
                    l.onMediaSaved(uri);
                }
            }
        });
    }

    private void changeQueuedBytes(long delta) {
        // The state is compared before and after so the listener hears only transitions. For
        // example, 19 MiB queued plus a 3 MiB JPEG flips to full and reports true; a further image
        // reports nothing until the count drops below the limit.
        boolean wasFull = isQueueFull();
        mQueuedBytes += delta;
        if (wasFull != isQueueFull() && mListener != null) {
            mListener.onQueueStatus(isQueueFull());
        }
    }
}
