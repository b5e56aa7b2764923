/*
 * Takes a panorama as a timed series of still pictures. Pressing the shutter starts a loop:
 * mTakeFrame counts and takes a picture, and mJpegCallback restarts the preview, stores the JPEG,
 * and either schedules the next frame after FRAME_INTERVAL or ends at MAX_FRAMES. finishPanorama
 * runs on a second shutter press, on pause, or after the last frame; it decodes and stitches the
 * frames, compresses the result and hands it to MediaSaveService. The camera is opened through
 * CameraHolder in onResumeAfterSuper and released in onPauseAfterSuper. The preview is started
 * both on resume and on surface creation, whenever a camera is open.
 */
package cn.quavitia.kxcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The shutter starts a panorama: a picture each second while the user pans, up to MAX_FRAMES;
 * the shutter again stops early. The frames are stitched left to right, each scaled to the first
 * one's height, into one JPEG.
 */
public class PanoramaModule implements CameraModule, SurfaceHolder.Callback {
	private static final String TAG = "KX_PanoramaModule";
	private static final int MAX_FRAMES = 8;
	/**
	 * The delay is counted from each JPEG callback, not from the previous shot, so eight frames
	 * take at least seven seconds plus capture time.
	 */
	private static final long FRAME_INTERVAL = 1000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * JPEG bytes in order of arrival, which is the left-to-right order of the stitched picture.
	 */
	private final List<byte[]> mFrames = new ArrayList<byte[]>();
	private CameraActivity mActivity;
	private CameraPreference mPreference;
	private SurfaceView mPreview;
	private ImageButton mShutterButton;
	private TextView mCountView;
	private Camera mCamera;
	private boolean mCapturing;
	/**
	 * mShots counts pictures requested, not frames kept, so a null or empty JPEG still uses up one
	 * of the MAX_FRAMES slots.
	 */
	private int mShots;

	private final Runnable mTakeFrame = new Runnable() {
		@Override
		public void run() {
			mShots++;
			// The counter is updated before the picture is taken, so the third request shows
			// "3/8".
			mCountView.setText(mShots + "/" + MAX_FRAMES);
			mCamera.takePicture(null, null, mJpegCallback);
		}
	};

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The camera stops its preview for each picture. A frame that arrives after the
			// panorama was stopped or the module closed is dropped.
			if (mCamera == null) {
				return;
			}
			mCamera.startPreview();
			if (!mCapturing) {
				return;
			}
			if (data != null && data.length > 0) {
				mFrames.add(data);
			}
			// After the eighth request's JPEG arrives, mShots equals MAX_FRAMES and the panorama
			// ends instead of scheduling another frame.
			if (mShots < MAX_FRAMES) {
				mHandler.postDelayed(mTakeFrame, FRAME_INTERVAL);
			} else {
				finishPanorama();
			}
		}
	};

	@Override
	public void init(CameraActivity activity, View root) {
		mActivity = activity;
		mPreference = new CameraPreference(activity);
		LayoutInflater.from(activity).inflate(R.layout.panorama_module, (ViewGroup) root);
		mPreview = (SurfaceView) root.findViewById(R.id.camera_preview);
		mPreview.getHolder().addCallback(this);
		mCountView = (TextView) root.findViewById(R.id.panorama_count);
		mShutterButton = (ImageButton) root.findViewById(R.id.shutter_button);
		mShutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCapturing) {
					// A second tap ends the panorama early and saves the frames taken so far.
					finishPanorama();
				} else if (mCamera != null) {
					mCapturing = true;
					// The state is reset before the first frame, so the count restarts at 1 and no
					// frames from an earlier run are stitched.
					mShots = 0;
					mFrames.clear();
					mCountView.setVisibility(View.VISIBLE);
					mShutterButton.setSelected(true);
					mHandler.post(mTakeFrame);
				}
			}
		});
	}

	/** Stops taking frames and saves what was taken. */
	private void finishPanorama() {
		mCapturing = false;
		// Removing the pending frame stops the loop. A picture already being taken is dropped in
		// the callback, because mCapturing is now false.
		mHandler.removeCallbacks(mTakeFrame);
		mCountView.setVisibility(View.GONE);
		mShutterButton.setSelected(false);
		MediaSaveService service = mActivity.getMediaSaveService();
		// With no frames or no bound service, nothing is saved. In that case the frames stay in
		// mFrames until the next shutter press clears them.
		if (mFrames.isEmpty() || service == null) {
			return;
		}
		Bitmap panorama = stitch();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stitched bitmap is compressed at JPEG quality 90.
		panorama.compress(Bitmap.CompressFormat.JPEG, 90, out);
		long date = System.currentTimeMillis();
		service.addImage(out.toByteArray(),
				new SimpleDateFormat("'PANO'_yyyyMMdd_HHmmss").format(new Date(date)), date,
				panorama.getWidth(), panorama.getHeight(), 0,
				mPreference.readPreferredStoragePath(), new MediaSaveService.OnMediaSavedListener() {
					@Override
					public void onMediaSaved(Uri uri) {
						mActivity.notifyNewMedia(uri);
					}
				}, mActivity.getContentResolver());
		// Only the compressed bytes go to the service, so the bitmap can be freed right after
		// addImage returns.
		panorama.recycle();
		mFrames.clear();
	}

	/** The frames side by side, each scaled to the first one's height. */
	private Bitmap stitch() {
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for (byte[] jpeg : mFrames) {
			bitmaps.add(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		}
		// The first frame sets the height. Each frame's width is scaled by that height over its
		// own height; e.g. a 1000x750 frame next to a 960-high first frame becomes 1000*960/750 =
		// 1280 wide.
		int height = bitmaps.get(0).getHeight();
		int width = 0;
		for (Bitmap b : bitmaps) {
			// The multiplication comes before the integer division to limit rounding. The same
			// expression is used when drawing, so the drawn widths add up exactly to the bitmap
			// width.
			width += b.getWidth() * height / b.getHeight();
		}
		Bitmap panorama = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(panorama);
		int x = 0;
		for (Bitmap b : bitmaps) {
			int w = b.getWidth() * height / b.getHeight();
			// A null source rectangle draws the whole frame, scaled into its slot.
			canvas.drawBitmap(b, null, new Rect(x, 0, x + w, height), null);
			x += w;
			// Each decoded frame is freed once it is drawn; only the panorama bitmap is returned.
			b.recycle();
		}
		return panorama;
	}

	private void startPreview() {
		try {
			// If setPreviewDisplay throws, startPreview is skipped and the failure is only logged.
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "preview failed", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onPauseBeforeSuper() {
		if (mCapturing) {
			// Pausing during a panorama saves what was taken rather than losing it.
			finishPanorama();
		}
	}

	@Override
	public void onPauseAfterSuper() {
		if (mCamera != null) {
			mCamera.stopPreview();
			CameraHolder.instance().release();
			// Clearing mCamera makes a JPEG that arrives after release return early in
			// mJpegCallback.
			mCamera = null;
		}
	}

	@Override
	public void onResumeBeforeSuper() {
	}

	@Override
	public void onResumeAfterSuper() {
		// openForModule may give null; in that case no preview starts and the shutter does nothing
		// until the next resume.
		mCamera = CameraHolder.instance().openForModule(mActivity,
				CameraHolder.instance().getPreferredCameraId(mPreference));
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		return false;
	}

	@Override
	public void onMediaSaveServiceConnected(MediaSaveService s) {
	}

	@Override
	public boolean arePreviewControlsVisible() {
		// The shutter button's own visibility is what onPreviewFocusChanged toggles, so it serves
		// as the controls' state.
		return mShutterButton.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onPreviewFocusChanged(boolean previewFocused) {
		mShutterButton.setVisibility(previewFocused ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void enableUIControls(boolean enable) {
		mShutterButton.setEnabled(enable);
	}

	@Override
	public void onOrientationChanged(int orientation) {
	}

	/** Panorama frames are taken with the camera's own settings; the action bar changes none. */
	@Override
	public void onCameraSwitched() {
	}

	@Override
	public void onFlashChanged(ImageButton flashButton) {
	}

	@Override
	public void onHDRChanged() {
	}

	@Override
	public void onAntiShakeChanged() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This covers a surface created after the camera was already opened on resume.
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
