/*
 * Records video from the open camera into an .mp4 under the preferred storage path, then hands the
 * finished file to the activity's MediaSaveService so the new item shows up through
 * notifyNewMedia. The camera opens in onResumeAfterSuper and closes in onPauseAfterSuper. Any
 * recording still running is stopped first in onPauseBeforeSuper. A non-null mRecorder is the only
 * sign that a recording is in progress, and toggleRecording, surfaceCreated and onCameraSwitched
 * all branch on it. Flash, HDR, anti-shake and the settings ring write their values to
 * mPreference, and applyParameters pushes the stored values to the camera in one setParameters
 * call.
 */
package cn.quavitia.kxcamera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
import android.widget.Toast;

import cn.quavitia.kxcamera.ui.SettingsPanel;
import cn.quavitia.kxcamera.util.CameraUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records video with MediaRecorder on the unlocked camera into an .mp4 in the storage folder.
 * Flash here is the torch; the "Camera video" ring sets white balance and the quality of the
 * next recording.
 */
public class VideoModule implements CameraModule, SurfaceHolder.Callback,
		BasePreference.OnPreferenceChangedListener {
	private static final String TAG = "KX_VideoModule";
	public static final String KEY_VIDEO_QUALITY = "pref_video_quality_key";

	private CameraActivity mActivity;
	private CameraPreference mPreference;
	private SurfaceView mPreview;
	private ImageButton mRecordButton;
	private ImageButton mSettingsButton;
	private SettingsPanel mSettingsPanel;
	private TextView mRecordingTimeView;
	private Camera mCamera;
	private int mCameraId;

	private MediaRecorder mRecorder;
	private String mVideoPath;
	private long mRecordingStartTime;
	private long mRecordingDate;
	private final CameraUtil.TitleMaker mTitles =
			new CameraUtil.TitleMaker("'VID'_yyyyMMdd_HHmmss");

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Shows the time since mRecordingStartTime as minutes:seconds and reposts itself every second
	 * until stopRecording removes it. For example, 125 s since start gives 125 / 60 = 2 and 125 %
	 * 60 = 5, shown as "02:05".
	 */
	private final Runnable mUpdateRecordingTime = new Runnable() {
		@Override
		public void run() {
			long seconds = (SystemClock.uptimeMillis() - mRecordingStartTime) / 1000;
			mRecordingTimeView.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void init(CameraActivity activity, View root) {
		mActivity = activity;
		mPreference = new CameraPreference(activity);
		LayoutInflater.from(activity).inflate(R.layout.video_module, (ViewGroup) root);
		mPreview = (SurfaceView) root.findViewById(R.id.camera_preview);
		mPreview.getHolder().addCallback(this);
		mRecordingTimeView = (TextView) root.findViewById(R.id.recording_time);
		mRecordButton = (ImageButton) root.findViewById(R.id.record_button);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRecording();
			}
		});
		mSettingsPanel = (SettingsPanel) root.findViewById(R.id.settings_panel);
		mSettingsPanel.setPreference(mPreference);
		mSettingsPanel.setListener(this);
		mSettingsButton = (ImageButton) root.findViewById(R.id.settings_button);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSettingsPanel.isShowing()) {
					mSettingsPanel.dismiss();
				} else {
					// The ring is rebuilt on every open, so its lists follow whichever camera is
					// open at that moment.
					mSettingsPanel.initialize(makeSettings());
					mSettingsPanel.showInRing();
				}
			}
		});
	}

	/** White balance and quality, each kept to what the open camera supports. */
	private PreferenceGroup makeSettings() {
		IconListPreference wb = new IconListPreference(mActivity,
				CameraPreference.KEY_WHITE_BALANCE,
				mActivity.getString(R.string.pref_camera_whitebalance_title),
				R.array.pref_camera_whitebalance_entries,
				R.array.pref_camera_whitebalance_entryvalues, R.drawable.kx_ic_wb,
				R.array.pref_camera_whitebalance_icons, Camera.Parameters.WHITE_BALANCE_AUTO);
		IconListPreference quality = new IconListPreference(mActivity, KEY_VIDEO_QUALITY,
				mActivity.getString(R.string.pref_video_quality_title),
				R.array.pref_video_quality_entries, R.array.pref_video_quality_entryvalues,
				R.drawable.kx_ic_video_quality, R.array.pref_video_quality_icons,
				String.valueOf(CamcorderProfile.QUALITY_HIGH));
		// Keeps only the qualities with a CamcorderProfile on the current camera id. Each entry
		// value must parse as an integer, because parseInt throws on anything else.
		List<String> qualities = new ArrayList<String>();
		for (CharSequence q : quality.getEntryValues()) {
			if (CamcorderProfile.hasProfile(mCameraId, Integer.parseInt(q.toString()))) {
				qualities.add(q.toString());
			}
		}
		wb.filterUnsupported(mCamera == null ? null
				: mCamera.getParameters().getSupportedWhiteBalance());
		quality.filterUnsupported(qualities);
		return new PreferenceGroup(SettingsPanel.CATEGORY_VIDEO, wb, quality);
	}

	private void openCamera() {
		// If the open fails, mCamera stays null. toggleRecording then ignores the record button,
		// and the flash and scene toggles show the unsupported toast.
		mCameraId = CameraHolder.instance().getPreferredCameraId(mPreference);
		mCamera = CameraHolder.instance().openForModule(mActivity, mCameraId);
		if (mCamera == null) {
			return;
		}
		applyParameters();
		startPreview();
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The preview is stopped before CameraHolder releases the camera, and mCamera is
			// cleared so later calls see that no camera is open.
			mCamera.stopPreview();
			CameraHolder.instance().release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mPreview.getHolder());
			mCamera.startPreview();
		} catch (IOException e) {
			// A failed preview is only logged; the camera stays open.
			Log.e(TAG, "preview failed", e);
		}
	}

	/** Scene mode, white balance and torch from the preferences, where the camera has them. */
	private void applyParameters() {
		Camera.Parameters p = mCamera.getParameters();
		String scene = mPreference.readSceneMode();
		// Each value is set only when the camera lists it, so an unsupported stored value leaves
		// that parameter as the camera had it.
		if (p.getSupportedSceneModes() != null && p.getSupportedSceneModes().contains(scene)) {
			p.setSceneMode(scene);
		}
		String wb = mPreference.getString(CameraPreference.KEY_WHITE_BALANCE,
				Camera.Parameters.WHITE_BALANCE_AUTO);
		if (p.getSupportedWhiteBalance() != null && p.getSupportedWhiteBalance().contains(wb)) {
			p.setWhiteBalance(wb);
		}
		if (p.getSupportedFlashModes() != null
				&& p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			// Any stored flash mode other than "on" turns the torch off.
			p.setFlashMode("on".equals(mPreference.readFlashMode())
					? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		}
		mCamera.setParameters(p);
	}

	private void toggleRecording() {
		if (mRecorder != null) {
			stopRecording();
		} else if (mCamera != null) {
			startRecording();
		}
	}

	private void startRecording() {
		mRecordingDate = System.currentTimeMillis();
		File dir = new File(mPreference.readPreferredStoragePath());
		dir.mkdirs();
		mVideoPath = new File(dir, mTitles.title(mRecordingDate) + ".mp4").getPath();
		int quality = Integer.parseInt(mPreference.getString(KEY_VIDEO_QUALITY,
				String.valueOf(CamcorderProfile.QUALITY_HIGH)));
		// The camera must be unlocked before setCamera so MediaRecorder can use it.
		// releaseRecorder takes it back afterwards.
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		// The recorder writes to the file through a duplicate of its descriptor made in prepare.
		try (FileOutputStream out = new FileOutputStream(mVideoPath)) {
			// MediaRecorder needs its sources set before setProfile or setOutputFormat, and the
			// output file before prepare, so this order must be kept.
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Fallback order: the stored quality, then QUALITY_HIGH, then the manual MPEG-4 setup
			// below if neither profile exists.
			if (!CamcorderProfile.hasProfile(mCameraId, quality)) {
				quality = CamcorderProfile.QUALITY_HIGH;
			}
			if (CamcorderProfile.hasProfile(mCameraId, quality)) {
				mRecorder.setProfile(CamcorderProfile.get(mCameraId, quality));
			} else {
				// No profile known for this camera: MPEG-4 with H.264 at the preview size.
				Camera.Size size = mCamera.getParameters().getPreviewSize();
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setVideoSize(size.width, size.height);
				mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			// The camera's mounting orientation is written as a hint in the file, so players
			// rotate the video to match.
			mRecorder.setOrientationHint(CameraHolder.getCameraInfo(mCameraId).orientation);
			mRecorder.setOutputFile(out.getFD());
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			// releaseRecorder clears mRecorder and reconnects the camera, so the button can try
			// again. The partly written file is deleted.
			Log.e(TAG, "could not start recording " + mVideoPath, e);
			releaseRecorder();
			new File(mVideoPath).delete();
			return;
		}
		// The start time is taken only after start succeeds. Running the timer once shows the
		// first value at once and schedules the next tick.
		mRecordingStartTime = SystemClock.uptimeMillis();
		mRecordButton.setImageResource(R.drawable.kx_btn_stop);
		mRecordButton.setSelected(true);
		mRecordingTimeView.setVisibility(View.VISIBLE);
		mUpdateRecordingTime.run();
	}

	private void stopRecording() {
		boolean recorded = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped before any frame was written: there is no video to keep.
			recorded = false;
		}
		// The duration is measured before the recorder is released, and it is passed to addVideo
		// with the recording's wall-clock date.
		long duration = SystemClock.uptimeMillis() - mRecordingStartTime;
		releaseRecorder();
		mRecordButton.setImageResource(R.drawable.kx_btn_record);
		mRecordButton.setSelected(false);
		mHandler.removeCallbacks(mUpdateRecordingTime);
		mRecordingTimeView.setVisibility(View.GONE);
		// When no save service is connected, the file stays on disk but is not added, and no
		// new-media notice is sent.
		MediaSaveService service = mActivity.getMediaSaveService();
		if (!recorded) {
			new File(mVideoPath).delete();
		} else if (service != null) {
			service.addVideo(mVideoPath, duration, mRecordingDate,
					new MediaSaveService.OnMediaSavedListener() {
						@Override
						public void onMediaSaved(Uri uri) {
							mActivity.notifyNewMedia(uri);
						}
					}, mActivity.getContentResolver());
		}
	}

	/** Frees the recorder and takes the camera back from it. */
	private void releaseRecorder() {
		mRecorder.release();
		// Clearing mRecorder marks the module idle, which allows camera switching and preview
		// restarts again.
		mRecorder = null;
		CameraManagerFactory.getAndroidCameraManager().reconnect(mCamera,
				mActivity.getCameraOpenErrorCallback());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held key repeats its down events.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (event.getRepeatCount() == 0) {
				toggleRecording();
			}
			// The camera key is consumed even on repeats, so a held key never reaches other
			// handlers.
			return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		if (mSettingsPanel.isShowing()) {
			mSettingsPanel.dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void onPauseBeforeSuper() {
		// Stopping here, before the activity's own pause and before closeCamera, lets the
		// recording be finalized and saved while the camera is still open.
		if (mRecorder != null) {
			stopRecording();
		}
	}

	@Override
	public void onPauseAfterSuper() {
		closeCamera();
	}

	@Override
	public void onResumeBeforeSuper() {
	}

	@Override
	public void onResumeAfterSuper() {
		openCamera();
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
		// Follows the visibility that onPreviewFocusChanged sets on the record button.
		return mRecordButton.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onPreviewFocusChanged(boolean previewFocused) {
		// INVISIBLE rather than GONE keeps the buttons' space in the layout.
		int visibility = previewFocused ? View.VISIBLE : View.INVISIBLE;
		mRecordButton.setVisibility(visibility);
		mSettingsButton.setVisibility(visibility);
	}

	@Override
	public void enableUIControls(boolean enable) {
		mRecordButton.setEnabled(enable);
		mSettingsButton.setEnabled(enable);
	}

	@Override
	public void onOrientationChanged(int orientation) {
	}

	@Override
	public void onCameraSwitched() {
		// Switching is ignored while recording or when there is only one camera. The next id wraps
		// around: with two cameras, id 1 gives (1 + 1) % 2 = 0.
		if (mRecorder == null && CameraHolder.instance().getNumberOfCameras() > 1) {
			mPreference.putString(CameraPreference.KEY_CAMERA_ID,
					String.valueOf((mCameraId + 1) % CameraHolder.instance().getNumberOfCameras()));
			// The camera is closed and reopened, and openCamera picks the id through
			// getPreferredCameraId on mPreference.
			closeCamera();
			openCamera();
		}
	}

	/** Video flash is on or off (the torch); the button shows the stored mode. */
	@Override
	public void onFlashChanged(ImageButton flashButton) {
		if (!supports(mCamera == null ? null : mCamera.getParameters().getSupportedFlashModes(),
				Camera.Parameters.FLASH_MODE_TORCH)) {
			return;
		}
		// Flips the stored mode: "on" becomes "off", and anything else becomes "on". The button
		// icon follows the new value.
		boolean on = !"on".equals(mPreference.readFlashMode());
		mPreference.putString(CameraPreference.KEY_FLASH_MODE, on ? "on" : "off");
		flashButton.setImageResource(on ? R.drawable.kx_btn_flash : R.drawable.kx_btn_no_flash);
		applyParameters();
	}

	@Override
	public void onHDRChanged() {
		toggleSceneMode("hdr");
	}

	@Override
	public void onAntiShakeChanged() {
		toggleSceneMode("steadyphoto");
	}

	/** Switches between the scene mode and "auto", when the camera has that scene mode. */
	private void toggleSceneMode(String scene) {
		if (!supports(mCamera == null ? null : mCamera.getParameters().getSupportedSceneModes(),
				scene)) {
			return;
		}
		// Pressing the same mode twice returns to "auto". For example, stored "hdr" and
		// toggleSceneMode("hdr") give "auto".
		String mode = scene.equals(mPreference.readSceneMode()) ? "auto" : scene;
		mPreference.putString(CameraPreference.KEY_SCENE_MODE, mode);
		applyParameters();
		// The flash button is enabled only while the scene mode is "auto".
		mActivity.getActionBarEX().enableFlashButton("auto".equals(mode));
	}

	/** Tells the user when the camera lacks the value. */
	private boolean supports(List<String> supported, String value) {
		// A null list, meaning no camera or no such parameter, counts as unsupported and also
		// shows the toast.
		if (supported != null && supported.contains(value)) {
			return true;
		}
		Toast.makeText(mActivity, R.string.does_not_support_it, Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public void onFilterPreferencesChanged(String key, String value) {
	}

	/** White balance goes to the camera now; the quality is read at the next recording. */
	@Override
	public void onSharedPreferenceChanged(String key, String title, String value) {
		if (CameraPreference.KEY_WHITE_BALANCE.equals(key) && mCamera != null) {
			Camera.Parameters p = mCamera.getParameters();
			// The value comes from the ring's list, which makeSettings filtered to the camera's
			// supported white balances.
			p.setWhiteBalance(value);
			mCamera.setParameters(p);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// No preview restart while recording, because the camera is then unlocked and in use by
		// MediaRecorder.
		if (mCamera != null && mRecorder == null) {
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
