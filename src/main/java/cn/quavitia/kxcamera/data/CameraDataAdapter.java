/*
 * Lists the photos and videos whose MediaStore paths lie under mStoragePath, merged into one list
 * sorted by date taken with the newest first. requestLoad replaces the whole list, while
 * addNewPhoto and addNewVideo put a single item in front. Only one removal is pending at a time.
 * removeData deletes any earlier pending item before holding the new one, and requestLoad keeps
 * the pending item out of fresh results. The listener hears of each load, insertion and removal by
 * id.
 */
package cn.quavitia.kxcamera.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The photos and videos whose files are in the storage folder, newest first, read from MediaStore
 * on the calling thread.
 */
public class CameraDataAdapter implements LocalDataAdapter {
	private final Drawable mPlaceholder;
	private String mStoragePath;
	private List<LocalData> mData = new ArrayList<LocalData>();
	private Listener mListener;

	/** The item taken out by removeData, and where it was. */
	private LocalData mDataToDelete;
	/**
	 * The id the item had when it was removed; undoDataRemoval puts it back there.
	 */
	private int mDeletedId;

	public CameraDataAdapter(Drawable placeholder, String storagePath) {
		mPlaceholder = placeholder;
		mStoragePath = storagePath;
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void requestLoad(ContentResolver resolver, String path) {
		if (path != null) {
			mStoragePath = path;
		}
		List<LocalData> data = new ArrayList<LocalData>();
		query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, data);
		query(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, data);
		Collections.sort(data, new Comparator<LocalData>() {
			@Override
			public int compare(LocalData a, LocalData b) {
				// The arguments are swapped to sort newest first. The cast holds because query
				// fills the list only with LocalMediaData.
				return Long.compare(((LocalMediaData) b).getDateTaken(),
						((LocalMediaData) a).getDateTaken());
			}
		});
		// An item whose removal is pending stays out until it is deleted or put back.
		if (mDataToDelete != null) {
			for (int i = data.size() - 1; i >= 0; i--) {
				if (data.get(i).getContentUri().equals(mDataToDelete.getContentUri())) {
					data.remove(i);
				}
			}
		}
		mData = data;
		notifyLoaded();
	}

	private void query(ContentResolver resolver, Uri table, boolean isVideo, List<LocalData> out) {
		// The LIKE pattern matches files in the folder and in its subfolders: "/x" matches
		// "/x/a.jpg" and "/x/sub/b.mp4". Column 0 is used as the row id in the item's content URI.
		Cursor c = resolver.query(table, LocalMediaData.PROJECTION,
				MediaStore.MediaColumns.DATA + " LIKE ?", new String[] { mStoragePath + "/%" },
				MediaStore.MediaColumns._ID + " DESC");
		try {
			while (c.moveToNext()) {
				out.add(LocalMediaData.fromCursor(c, ContentUris.withAppendedId(table,
						c.getLong(0)), isVideo));
			}
		} finally {
			c.close();
		}
	}

	@Override
	public void addNewPhoto(ContentResolver resolver, Uri uri) {
		addNewMedia(resolver, uri, false);
	}

	@Override
	public void addNewVideo(ContentResolver resolver, Uri uri) {
		addNewMedia(resolver, uri, true);
	}

	/** The new item goes first (id 0). */
	private void addNewMedia(ContentResolver resolver, Uri uri, boolean isVideo) {
		Cursor c = resolver.query(uri, LocalMediaData.PROJECTION, null, null, null);
		try {
			// If the row is gone, nothing is added and the listener is not told.
			if (!c.moveToFirst()) {
				return;
			}
			mData.add(0, LocalMediaData.fromCursor(c, uri, isVideo));
		} finally {
			c.close();
		}
		if (mListener != null) {
			mListener.onDataInserted(0);
		}
	}

	@Override
	public void flush() {
		mData = new ArrayList<LocalData>();
		notifyLoaded();
	}

	private void notifyLoaded() {
		if (mListener != null) {
			mListener.onDataLoaded();
		}
	}

	@Override
	public LocalData getImageData(int id) {
		return getLocalData(id);
	}

	@Override
	public LocalData getLocalData(int id) {
		return id >= 0 && id < mData.size() ? mData.get(id) : null;
	}

	@Override
	public View getView(Context context, int id) {
		return mData.get(id).getView(context, mPlaceholder);
	}

	@Override
	public int getTotalNumber() {
		return mData.size();
	}

	@Override
	public void removeData(Context context, int id) {
		// Out-of-range ids are ignored. getLocalData likewise returns null for them.
		if (id < 0 || id >= mData.size()) {
			return;
		}
		// An earlier pending removal is carried out now, so only one item is ever held for undo.
		executeDeletion(context);
		mDataToDelete = mData.remove(id);
		mDeletedId = id;
		if (mListener != null) {
			mListener.onDataRemoved(id);
		}
	}

	@Override
	public void executeDeletion(Context context) {
		if (mDataToDelete != null) {
			mDataToDelete.delete(context);
			mDataToDelete = null;
		}
	}

	@Override
	public void undoDataRemoval() {
		if (mDataToDelete == null) {
			return;
		}
		// Clamped in case the list has shrunk since the removal. For example, an item removed at
		// id 5 from a list that now has 3 items goes back at id 3.
		int id = Math.min(mDeletedId, mData.size());
		mData.add(id, mDataToDelete);
		mDataToDelete = null;
		if (mListener != null) {
			mListener.onDataInserted(id);
		}
	}
}
