package cn.quavitia.kxcamera.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

/**
 * The live camera preview as an item: its view is the camera layout holding camera_app_root.
 */
public class CameraPreviewData implements LocalData {
	private final View mView;

	/** width and height become the view's layout size; the film strip shows it full screen. */
	public CameraPreviewData(View view, int width, int height) {
		mView = view;
		mView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
	}

	@Override
	public Uri getContentUri() {
		return null;
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public int getLocalDataType() {
		return LOCAL_CAMERA_PREVIEW;
	}

	@Override
	public View getView(Context context, Drawable placeholder) {
		return mView;
	}

	/** The preview is never deleted. */
	@Override
	public boolean delete(Context context) {
		return false;
	}
}
