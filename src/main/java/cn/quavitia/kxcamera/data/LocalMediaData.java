/*
 * Reads one MediaStore row into final fields through fromCursor, then builds a view of the file
 * when asked, falling back to the caller's placeholder when no bitmap can be had. Images go
 * through two decodes: a bounds-only pass picks a power-of-two sample size against the larger
 * screen side, and the real decode is then turned by the row's orientation. Deletion removes the
 * file and then the row.
 */
package cn.quavitia.kxcamera.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * A photo or video of the storage folder, read from its MediaStore row. It is shown by its
 * picture, decoded at about screen size, or a video by its first frame.
 */
public class LocalMediaData implements LocalData {
	/** The columns that fromCursor reads, in this order. */
	static final String[] PROJECTION = { MediaStore.MediaColumns._ID,
			MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
			MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
			MediaStore.MediaColumns.ORIENTATION };

	/**
	 * Content URI of the row, handed out by getContentUri and used by delete to remove the row.
	 */
	private final Uri mUri;
	private final String mPath;
	private final String mMimeType;
	/**
	 * Milliseconds, either from DATE_TAKEN or from DATE_ADDED scaled up in fromCursor.
	 */
	private final long mDateTaken;
	/**
	 * Degrees read from the ORIENTATION column, applied as a rotation after decoding.
	 */
	private final int mOrientation;
	private final boolean mIsVideo;

	private LocalMediaData(Uri uri, String path, String mimeType, long dateTaken,
			int orientation, boolean isVideo) {
		mUri = uri;
		mPath = path;
		mMimeType = mimeType;
		mDateTaken = dateTaken;
		mOrientation = orientation;
		mIsVideo = isVideo;
	}

	/** The date taken falls back to the date added (seconds) when it is not set. */
	static LocalMediaData fromCursor(Cursor c, Uri uri, boolean isVideo) {
		// Indexes follow PROJECTION: 3 is DATE_TAKEN in milliseconds, 4 is DATE_ADDED in seconds,
		// so a row with no date taken and date added 5 yields 5000.
		long date = c.isNull(3) ? c.getLong(4) * 1000 : c.getLong(3);
		// Column 0 is not read here; the row's URI arrives from the caller.
		return new LocalMediaData(uri, c.getString(1), c.getString(2), date, c.getInt(5), isVideo);
	}

	long getDateTaken() {
		return mDateTaken;
	}

	@Override
	public Uri getContentUri() {
		return mUri;
	}

	@Override
	public String getMimeType() {
		return mMimeType;
	}

	@Override
	public int getLocalDataType() {
		return mIsVideo ? LOCAL_VIDEO : LOCAL_IMAGE;
	}

	@Override
	public View getView(Context context, Drawable placeholder) {
		ImageView view = new ImageView(context);
		// Either branch may yield null, which leaves the placeholder showing.
		Bitmap bitmap = mIsVideo ? readFrame() : decode(context);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageDrawable(placeholder);
		}
		return view;
	}

	private Bitmap decode(Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set this call returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(mPath, options);
		int target = Math.max(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
		options.inSampleSize = 1;
		// Doubles the sample size while the next halving would still reach the target; a 4000x3000
		// image on a 1080x1920 screen gives target 1920, 4000/2=2000 passes, 4000/4=1000 stops, so
		// it decodes at 2000x1500.
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= target) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(mPath, options);
		// A failed decode or an upright image is returned as decoded, skipping the copy.
		if (bitmap == null || mOrientation == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.setRotate(mOrientation);
		// Copies the bitmap through the rotation matrix with filtering; at 90 or 270 degrees width
		// and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/** Null when the frame cannot be read. */
	private Bitmap readFrame() {
		// The retriever is closed by try-with-resources, and close itself may throw IOException,
		// which the catch covers.
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(mPath);
			return retriever.getFrameAtTime();
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	public boolean delete(Context context) {
		// The file is removed first and its result kept, so the row below is deleted even when the
		// file could not be.
		boolean deleted = new File(mPath).delete();
		// True only when the resolver removed at least one row and the file was deleted too.
		return context.getContentResolver().delete(mUri, null, null) > 0 && deleted;
	}
}
