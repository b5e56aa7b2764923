package cn.quavitia.kxcamera.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

/**
 * An item of the film strip: the live camera preview or a photo or video of the storage folder.
 */
public interface LocalData {
	public static final int LOCAL_CAMERA_PREVIEW = 1;
	public static final int LOCAL_IMAGE = 2;
	public static final int LOCAL_VIDEO = 3;

	public Uri getContentUri();

	public String getMimeType();

	/** One of the LOCAL_* types. */
	public int getLocalDataType();

	/** The view that shows the item; placeholder stands in for a picture that cannot be read. */
	public View getView(Context context, Drawable placeholder);

	/** Deletes the item's file and its MediaStore row. */
	public boolean delete(Context context);
}
