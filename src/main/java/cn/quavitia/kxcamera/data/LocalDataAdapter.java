package cn.quavitia.kxcamera.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.View;

/**
 * The items of the film strip by id (0 is the first shown). A removal is kept pending until
 * executeDeletion deletes it or undoDataRemoval puts it back.
 */
public interface LocalDataAdapter {

	/** Told of changes so the film strip can follow them. */
	public interface Listener {
		public void onDataLoaded();

		public void onDataInserted(int id);

		public void onDataRemoved(int id);
	}

	public void setListener(Listener listener);

	/** Loads the items from the path, or from the current one when path is null. */
	public void requestLoad(ContentResolver resolver, String path);

	public void addNewPhoto(ContentResolver resolver, Uri uri);

	public void addNewVideo(ContentResolver resolver, Uri uri);

	/** Drops every item. */
	public void flush();

	public LocalData getImageData(int id);

	public LocalData getLocalData(int id);

	public View getView(Context context, int id);

	public int getTotalNumber();

	/** Takes the item out; the removal of an item taken out before it is executed first. */
	public void removeData(Context context, int id);

	public void executeDeletion(Context context);

	public void undoDataRemoval();
}
