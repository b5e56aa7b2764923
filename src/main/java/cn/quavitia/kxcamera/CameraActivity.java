/*
 * This activity hosts one camera module at a time (photo, video or panorama) inside a frame that
 * the film strip shows as its first item, with stored media listed after it. onCreate builds the
 * action bar, bottom bar, drawer-based module switcher and a data adapter that pins the camera
 * preview at id 0. It then picks the starting module from the launching intent and registers
 * observers on external images and videos. Lifecycle callbacks are forwarded to the current module
 * around the super calls, and a module switch pauses and clears the old module before the new one
 * is built and resumed. Deletions are staged in the adapter and either undone from the undo bar or
 * committed on the next touch down.
 */
package cn.quavitia.kxcamera;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quavitia.kxcamera.data.CameraDataAdapter;
import cn.quavitia.kxcamera.data.CameraPreviewData;
import cn.quavitia.kxcamera.data.FixedFirstDataAdapter;
import cn.quavitia.kxcamera.data.LocalData;
import cn.quavitia.kxcamera.data.LocalDataAdapter;
import cn.quavitia.kxcamera.data.LocalMediaObserver;
import cn.quavitia.kxcamera.ui.ActionBarEX;
import cn.quavitia.kxcamera.ui.BottomBar;
import cn.quavitia.kxcamera.ui.FilmStripView;
import cn.quavitia.kxcamera.ui.ModuleSwitcher;
import cn.quavitia.kxcamera.ui.ScreenToast;
import cn.quavitia.kxcamera.util.CameraUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import net.coocent.android.xmlparser.GiftEntity;
import net.coocent.android.xmlparser.LoadAppInfoListener;
import net.coocent.android.xmlparser.PromotionSDK;
import net.coocent.kximagefilter.filtershow.FilterShowActivity;
import net.youmi.android.AdManager;
import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;
import net.youmi.android.spot.SpotManager;

public class CameraActivity extends Activity implements ModuleSwitcher.ModuleSwitchListener,
		LoadAppInfoListener {
	private static final String TAG = "KX_CameraActivity";
	/**
	 * Lower bounds applied in onDrawerSlide, so the drawer is never drawn below 85% size or 75%
	 * opacity while it slides.
	 */
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.75f;
	/**
	 * Message code handled by MainHandler; onCreate posts it to close the drawer that was opened
	 * at launch.
	 */
	private static final int CLOSE_DRAWER_LAYOUT = 1;

	/**
	 * Request code shared by share, edit and settings launches; onActivityResult uses it to keep
	 * the next onResume from jumping back to the preview.
	 */
	public static final int REQ_CODE_DONT_SWITCH_TO_PREVIEW = 142;

	/**
	 * Set by setDrawerLockMode and read only by the drawer listener, which closes the switcher
	 * drawer if a drag starts while this is LOCKED_CLOSED.
	 */
	private int mLockMode = DrawerLayout.LOCK_MODE_LOCKED_OPEN;

	private ActionBar mActionBar;
	private ActionBarEX mActionBarEX;
	private BottomBar mBottomBar;
	private DrawerLayout mDrawerLayout;
	private FilmStripView mFilmStripView;
	private CameraModule mCurrentModule;

	private FrameLayout mCameraModuleRootView;

	private ModuleSwitcher mModuleSwitcher;

	private int mCurrentModuleIndex;

	/**
	 * Id last reported by onDataFocusChanged; id 0 is the camera preview slot, so share, edit and
	 * delete act on this value.
	 */
	private int mCurrentPhotoID = 0;

	private MediaSaveService mMediaSaveService;
	private ScreenToast mStorageToast;

	private LocalDataAdapter mWrappedDataAdapter;
	private CameraPreviewData mCameraPreviewData;
	private LocalMediaObserver mLocalImagesObserver;
	private LocalMediaObserver mLocalVideosObserver;
	private LocalDataAdapter mDataAdapter;
	private AnimationManager mAnimationManager;
	private TextView mGalleryBtn;

	private Handler mHandler = null;

	private int mLastRawOrientation;
	/**
	 * Starts at 50,000,000 bytes, which equals the threshold at or below which updateStorageHint
	 * shows the low-space message.
	 */
	private long mStorageSpaceBytes = 50000000L;
	private CameraPreference mPreference;
	private String mStoragePath;
	private TextView mUndoDeletionBar;
	/**
	 * Set while a removal is staged in the adapter and not yet executed; dispatchTouchEvent and
	 * performDeletion read it.
	 */
	private boolean mPendingDeletion = false;
	private boolean mDrawerOpened = false;
	/**
	 * True between ACTION_DOWN and ACTION_UP on the undo bar, so that touch does not commit the
	 * deletion it is meant to undo.
	 */
	private boolean mIsUndoingDeletion = false;
	/**
	 * Guards launchEditor against a second launch until onActivityResult clears it.
	 */
	private boolean mIsEditActivityInProgress = false;
	/**
	 * Cleared only by onActivityResult for REQ_CODE_DONT_SWITCH_TO_PREVIEW, and reset to true in
	 * each onResume.
	 */
	private boolean mResetToPreviewOnResume = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, which follows.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.activity_camera);
		// Starts the promotion SDK and its app-info load task; the result arrives in
		// onAppInfoLoaded.
		PromotionSDK.InitMyActionBar(this, this);
		PromotionSDK.starAppInfoLoadTask();

		/*
		 *有米广告启动
		 */
		AdManager.getInstance(this).init("YOUR_APP_ID",
				"YOUR_APP_SECRET", false);
		// Interstitial ads are loaded here so that onFilterButtonClicked can show one without
		// waiting.
		SpotManager
				.getInstance(this)
				.loadSpotAds();
		SpotManager.getInstance(this).setAnimationType(
				SpotManager.ANIM_ADVANCE);
		SpotManager.getInstance(this).setSpotOrientation(0);
		AdView adView = new AdView(this, AdSize.FIT_SCREEN);
		mAdLayout = (LinearLayout) findViewById(R.id.adview);
		mAdLayout.addView(adView);
		mPreference = new CameraPreference(this);

		mActionBar = getActionBar();
		mActionBarEX = new ActionBarEX(this, mActionBar, mPreference);
		mActionBarEX.actionBarSetCustomView(true);

		mBottomBar = (BottomBar) findViewById(R.id.bottom_bar);

		// The action bar starts visible, so the bottom bar and ad strip start hidden, the same
		// state setActionBarVisibility(true) produces.
		mBottomBar.setVisibility(View.INVISIBLE);
		mAdLayout.setVisibility(View.GONE);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerListener(mDrawerListener);

		mModuleSwitcher = (ModuleSwitcher) findViewById(R.id.module_switcher);
		mModuleSwitcher.setSwitchListener(this);

		LayoutInflater inflater = getLayoutInflater();
		// Inflated without a parent; the view reaches the screen through CameraPreviewData, which
		// the film strip shows as its first item.
		View cameraRoot = inflater
				.inflate(R.layout.camera, null, false);
		mCameraModuleRootView = (FrameLayout) cameraRoot
				.findViewById(R.id.camera_app_root);
		mCameraPreviewData = new CameraPreviewData(cameraRoot,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mStoragePath = mPreference.readPreferredStoragePath();
		// FixedFirstDataAdapter keeps the camera preview at id 0 ahead of the stored media, which
		// use the placeholder colour until their content loads.
		mWrappedDataAdapter = new FixedFirstDataAdapter(
				new CameraDataAdapter(new ColorDrawable(getResources()
						.getColor(R.color.photo_placeholder)), mStoragePath),
				mCameraPreviewData);

		mFilmStripView = (FilmStripView) findViewById(R.id.filmstrip_view);
		mFilmStripView.setViewGap(getResources().getDimensionPixelSize(
				R.dimen.camera_film_strip_gap));
		mFilmStripView.setListener(mFilmStripListener);
		mBottomBar.setFilmStripController(mFilmStripView.getController());
		mBottomBar.setListener(mBottomBarListener);

		mGalleryBtn = (TextView) findViewById(R.id.btn_go_galley);
		mGalleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoGallery();
			}

		});

		mAnimationManager = new AnimationManager();

		// Video intents open the video module, everything else the photo module
		int currentIntentIndex = ModuleSwitcher.PHOTO_MODULE_INDEX;

		// An action that matches none of these checks keeps the photo module.
		if (MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(getIntent()
				.getAction())
				|| MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent()
						.getAction())) {
			currentIntentIndex = ModuleSwitcher.VIDEO_MODULE_INDEX;
		} else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(getIntent().getAction())
				|| MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals((getIntent().getAction()))) {
			currentIntentIndex = ModuleSwitcher.PHOTO_MODULE_INDEX;
		} else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent()
				.getAction())
				|| MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(getIntent()
						.getAction())) {
			currentIntentIndex = ModuleSwitcher.PHOTO_MODULE_INDEX;
		}
		// Created before the module; it is enabled in onResume and disabled in onPause.
		mOrientationListener = new MyOrientationEventListener(this);
		// setModuleFromIndex only constructs the module; init attaches it to the root frame, and
		// its resume hooks run later in onResume.
		setModuleFromIndex(currentIntentIndex);
		mCurrentModule.init(this, mCameraModuleRootView);


		mDataAdapter = mWrappedDataAdapter;

		mFilmStripView.setDataAdapter(mDataAdapter);

		// The first load passes a null path; onResume passes mStoragePath only after
		// updateStoragePath reports a change.
		mDataAdapter.requestLoad(getContentResolver(), null);
		mLocalImagesObserver = new LocalMediaObserver();
		mLocalVideosObserver = new LocalMediaObserver();
		// The observers record changes made while the activity is paused, and onResume checks them
		// to decide whether to reload.
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mLocalImagesObserver);
		getContentResolver().registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mLocalVideosObserver);
		mHandler = new MainHandler();
		// The switcher drawer is shown at launch, and the delayed message closes it after 2000 ms.
		mDrawerLayout.openDrawer(Gravity.LEFT);
		mHandler.sendEmptyMessageDelayed(CLOSE_DRAWER_LAYOUT, 2000);

		updateUi();

	}

	/**
	 * Maps a switcher index to a new module instance. An index outside the listed cases falls back
	 * to the photo module and also rewrites mCurrentModuleIndex, so the switcher and the later
	 * equality check in onModuleSelected agree with the module actually built.
	 */
	private void setModuleFromIndex(int moduleIndex) {
		mCurrentModuleIndex = moduleIndex;
		switch (moduleIndex) {
		case ModuleSwitcher.PANORAMA_MODULE_INDEX:
			mCurrentModule = new PanoramaModule();
			break;
		case ModuleSwitcher.HAZY_MODULE_INDEX:
			break;
		case ModuleSwitcher.PHOTO_MODULE_INDEX:
			mCurrentModule = new PhotoModule();
			break;
		case ModuleSwitcher.VIDEO_MODULE_INDEX:
			mCurrentModule = new VideoModule();
			break;
		default:
			mCurrentModule = new PhotoModule();
			mCurrentModuleIndex = ModuleSwitcher.PHOTO_MODULE_INDEX;
		}

		// Action bar changes go to the current module, so this listener has to be set again after
		// every switch.
		mActionBarEX.setOnActionBarChangedListener(mCurrentModule);
		mModuleSwitcher.setCurrentIndex(mCurrentModuleIndex);
	}

	/**
	 * Called when a key is pressed down.
	 * 
	 * @param keyCode
	 *            the key code.
	 * @param event
	 *            the key event.
	 * @return true if it is consumed, false if it is not.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The module sees each key first and the activity's default handling runs only when the
		// module does not consume it.
		if (mCurrentModule != null) {
			if (mCurrentModule.onKeyDown(keyCode, event))
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called when a key is released.
	 * 
	 * @param keyCode
	 *            the key code.
	 * @param event
	 *            the key event.
	 * @return true if it is consumed, false if it is not.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		// While the user is browsing media, back returns the strip to the preview item instead of
		// leaving. In full-screen preview the module may consume back; if it does not, the storage
		// toast is cancelled and exit is handed to the promotion SDK instead of calling super.
		if (!mFilmStripView.inCameraFullscreen()) {
			mFilmStripView.getController().goToFirstItem();
			setActionBarVisibility(true);
		} else if (!mCurrentModule.onBackPressed()) {
			if (mStorageToast != null) {
				mStorageToast.cancel();
			}
			/*
			 * 退出提示
			 */
			PromotionSDK.exitWithRate(false, null);
		}

	}

	@Override
	protected void onDestroy() {
		// Unregisters the two observers registered in onCreate.
		getContentResolver().unregisterContentObserver(mLocalImagesObserver);
		getContentResolver().unregisterContentObserver(mLocalVideosObserver);
		PromotionSDK.onDes();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Orientation updates stop before the module pauses; the two module hooks bracket
		// super.onPause so the module can act on either side of it.
		mOrientationListener.disable();
		mCurrentModule.onPauseBeforeSuper();
		super.onPause();
		mCurrentModule.onPauseAfterSuper();
		// While paused, the observers only flag changes so that onResume can reload once.
		mLocalImagesObserver.setActivityPaused(true);
		mLocalVideosObserver.setActivityPaused(true);
		// mDrawerOpened is kept by the drawer listener, so an open switcher is closed before the
		// activity leaves the screen.
		if (mDrawerOpened)
			mDrawerLayout.closeDrawers();
		/*
		 * 友盟
		 */
		MobclickAgent.onPause(this);
	}

	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onResume() {
		mLocalImagesObserver.setActivityPaused(false);
		mLocalVideosObserver.setActivityPaused(false);
		/*
		 * 友盟
		 */
		MobclickAgent.onResume(this);
		if (mCurrentModule != null) {
			mCurrentModule.onResumeBeforeSuper();
		}
		// True only when the preferred path differs from mStoragePath; in that case free space is
		// measured again and the hint is refreshed.
		boolean needRequestToLoad = updateStoragePath();
		if (needRequestToLoad) {
			updateStorageSpaceAndHint();
		}
		super.onResume();
		mOrientationListener.enable();
		if (mCurrentModule != null)
			mCurrentModule.onResumeAfterSuper();

		// Results sent with REQ_CODE_DONT_SWITCH_TO_PREVIEW clear this flag, so returning from
		// share, edit or settings keeps the strip on the item being viewed.
		if (mResetToPreviewOnResume) {
			mFilmStripView.getController().goToFirstItem();
		}
		mResetToPreviewOnResume = true;
		// Media changed during the pause: reload from the new path if the path changed, otherwise
		// with a null path. With no media change, a path change alone flushes and reloads. For
		// example, returning from settings with a new path and no new files takes the flush
		// branch.
		if (mLocalVideosObserver.isMediaDataChangedDuringPause()
				|| mLocalImagesObserver.isMediaDataChangedDuringPause()) {
			Log.d(TAG, "mLocalVideosObserver");
			if (needRequestToLoad) {
				Log.d(TAG, "mLocalVideosObserver chagend");
				mDataAdapter.requestLoad(getContentResolver(), mStoragePath);
			} else {
				Log.d(TAG, "mLocalVideosObserver null");
				mDataAdapter.requestLoad(getContentResolver(), null);
			}
		} else {
			Log.d(TAG, "mLocalVideosObserver changed else");
			if (needRequestToLoad && mDataAdapter != null) {
				Log.d(TAG, "flush");
				mDataAdapter.flush();
				Log.d(TAG, "flush requestLoad");
				mDataAdapter.requestLoad(getContentResolver(), mStoragePath);
			}
		}
		mResetToPreviewOnResume = true;

		mLocalImagesObserver.setActivityPaused(false);
		mLocalVideosObserver.setActivityPaused(false);

		mAnimationManager.startSlideDismissAnimation(mGalleryBtn);
		PromotionSDK.onResume();
	}

	@Override
	protected void onStart() {

		super.onStart();
		// Binding here and unbinding in onStop keep the save service connection paired with the
		// visible lifetime.
		bindMediaSaveService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindMediaSaveService();
		if (mCurrentModule != null) {
			mCurrentModule.onStop();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// super runs first so the undo bar's touch listener can set mIsUndoingDeletion before the
		// check below. Any other touch down therefore commits a staged deletion.
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			if (mPendingDeletion && !mIsUndoingDeletion) {
				performDeletion();
			}
			// Restores the custom action bar view when the bar is shown and not under the action
			// bar's own control.
			if (mActionBarEX.isShowed()&&!mActionBarEX.isActionBarControlling()) {
				mActionBarEX.actionBarSetCustomView(true);
			}
		}

		// The module receives every event after the view hierarchy, whatever super returned.
		if (mCurrentModule != null) {
			mCurrentModule.dispatchTouchEvent(ev);
		}
		return ret;
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		// The binder is cast to MediaSaveService.LocalBinder, and the service is handed to the
		// module that is current at connection time.
		public void onServiceConnected(ComponentName className, IBinder service) {
			MediaSaveService.LocalBinder binder = (MediaSaveService.LocalBinder) service;
			mMediaSaveService = binder.getService();
			mCurrentModule.onMediaSaveServiceConnected(mMediaSaveService);
		}

		public void onServiceDisconnected(ComponentName className) {
			// The listener is cleared before the reference is dropped.
			if (mMediaSaveService != null) {
				mMediaSaveService.setListener(null);
				mMediaSaveService = null;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clearing mIsEditActivityInProgress lets launchEditor run again. A returned content URI
		// is registered through notifyNewMedia so it appears in the strip.
		if (requestCode == REQ_CODE_DONT_SWITCH_TO_PREVIEW) {
			mResetToPreviewOnResume = false;
			mIsEditActivityInProgress = false;
			if (Activity.RESULT_OK == resultCode && data != null && data.getData() != null) {
				Uri uri = data.getData();
				notifyNewMedia(uri);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void bindMediaSaveService() {
		Intent intent = new Intent(this, MediaSaveService.class);
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

	private void unbindMediaSaveService() {
		if (mConnection != null)
			unbindService(mConnection);
	}

	public MediaSaveService getMediaSaveService() {
		return mMediaSaveService;
	}

	protected boolean updateStoragePath() {

		// equals is called on the preference value, so the preference is expected to return a
		// non-null path. A change is broadcast with the new path under the extra key before
		// returning true.
		String newStoragePath = mPreference.readPreferredStoragePath();
		if (newStoragePath.equals(mStoragePath))
			return false;
		mStoragePath = newStoragePath;
		Intent intent = new Intent("com.android.gallery3d.STORAGE_CHANGE");
		intent.putExtra("pref_camera_storage_key", newStoragePath);
		sendBroadcast(intent);
		return true;
	}

	protected void updateStorageSpace() {
		mStorageSpaceBytes = Storage.getAvailableSpace();
	}

	protected long getStorageSpaceBytes() {
		return mStorageSpaceBytes;
	}

	protected void updateStorageSpaceAndHint() {
		updateStorageSpace();
		updateStorageHint(mStorageSpaceBytes);
	}

	/**
	 * Sentinel values from Storage map to their own messages, and any other value at or below
	 * 50,000,000 bytes counts as low. For example, 40,000,000 shows the low-space text, while
	 * 60,000,000 cancels any shown toast and drops it so the next warning creates a new one.
	 */
	protected void updateStorageHint(long storageSpace) {
		String message = null;
		if (storageSpace == Storage.UNAVAILABLE) {
			message = getString(R.string.no_storage);
		} else if (storageSpace == Storage.PREPARING) {
			message = getString(R.string.preparing_sd);
		} else if (storageSpace == Storage.UNKNOWN_SIZE) {
			message = getString(R.string.access_sd_fail);
		} else if (storageSpace <= 50000000L) {
			message = getString(R.string.spaceIsLow_content);
		}

		if (message != null) {

			// A single toast is reused and only its text changes while warnings continue.
			if (mStorageToast == null) {
				mStorageToast = ScreenToast.makeText(this, message);
			} else {
				mStorageToast.setText(message);
			}
			mStorageToast.show();
		} else if (mStorageToast != null) {
			mStorageToast.cancel();
			mStorageToast = null;
		}

	}

	/**
	 * The media kind comes from the resolver's MIME type prefix. For example, "image/jpeg" is
	 * broadcast as a new picture and added as a photo, and "video/mp4" is broadcast as a new
	 * video. Stitching previews are added as photos without a broadcast, and other types are only
	 * logged.
	 */
	public void notifyNewMedia(Uri uri) {
		ContentResolver cr = getContentResolver();
		String mimeType = cr.getType(uri);
		if (mimeType.startsWith("video/")) {
			sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", uri));
			mDataAdapter.addNewVideo(cr, uri);
		} else if (mimeType.startsWith("image/")) {
			CameraUtil.broadcastNewPicture(this, uri);
			mDataAdapter.addNewPhoto(cr, uri);
		} else if (mimeType.startsWith("application/stitching-preview")) {
			mDataAdapter.addNewPhoto(cr, uri);
		} else {
			Log.w(TAG, "Unknown new media with MIME type:" + mimeType + ", uri:"
					+ uri);
		}
	}

	public CameraManager.CameraOpenErrorCallback getCameraOpenErrorCallback() {
		return mCameraOpenErrorCallback;
	}

	public ActionBarEX getActionBarEX() {
		return mActionBarEX;
	}

	private BottomBar.Listener mBottomBarListener = new BottomBar.Listener() {

		@Override
		public void onShareButtonClicked() {
			// Shares the item last focused in the strip, using its own MIME type; the result code
			// keeps the strip on that item when the user returns.
			LocalData data = mDataAdapter.getImageData(mCurrentPhotoID);
			Uri uri = data.getContentUri();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(data.getMimeType());
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivityForResult(intent, REQ_CODE_DONT_SWITCH_TO_PREVIEW);
		}

		@Override
		public void onFilterButtonClicked() {
			/*
			 * 在FilterShow 显示广告
			 */
			SpotManager
					.getInstance(CameraActivity.this)
					.showSpotAds(CameraActivity.this);
			// A negative id means no current item, so the editor is launched only for ids of 0 or
			// more.
			int id = mFilmStripView.getCurrentId();
			if (id >= 0) {
				LocalData data = mDataAdapter.getLocalData(id);
				launchEditor(data);
			}
		}

		@Override
		public void onDeleteButtonClicked() {
			// Id 0 is the camera preview, so only media items are removed.
			if (mCurrentPhotoID > 0) {
				removeData(mCurrentPhotoID);
			}
		}

		@Override
		public void onRemoveAdButtonClicked() {
		}

	};

	private FilmStripView.Listener mFilmStripListener = new FilmStripView.Listener() {

		@Override
		public void onReload() {

		}

		@Override
		public void onCurrentDataCentered(int dataID) {
			// Preview controls follow the preview slot: they are shown when id 0 or the preview is
			// centred, and hidden when it moves off centre, and only when they are not already in
			// the target state.
			if ((dataID == 0 || mFilmStripView.isCameraPreview())
					&& !arePreviewControlsVisible()) {
				setPreviewControlsVisibility(true);
			}
		}

		@Override
		public void onCurrentDataOffCentered(int dataID) {
			if ((dataID == 0 || mFilmStripView.isCameraPreview())
					&& arePreviewControlsVisible()) {
				setPreviewControlsVisibility(false);
			}
		}

		@Override
		public void onDataFocusChanged(int dataID, boolean focused) {
			// Focus on the preview unlocks the drawer and shows the action bar. Focus on any other
			// item locks the drawer closed and hides the action bar, which in turn reveals the
			// bottom bar and ad strip.
			mCurrentPhotoID = dataID;
			if (dataID == 0 && focused) {
				setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				setActionBarVisibility(true);
			} else {
				setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				setActionBarVisibility(false);
			}
		}

		@Override
		public void onDataDemoted(int dataID) {
			// Swiping an item out of the strip in either direction goes through the same staged
			// removal as the delete button.
			removeData(dataID);
		}

		@Override
		public void onDataPromoted(int dataID) {
			removeData(dataID);
		}

		@Override
		public void setSystemDecorsVisibility(boolean visible) {
		}

		@Override
		public void onToggleSystemDecorsVisibility(int dataID) {
		}

		@Override
		public void onDataFullScreenChange(int dataID, boolean full) {
		}

		private boolean isCameraPreview(int dataId) {
			// A missing item counts as not being the preview.
			LocalData data = mDataAdapter.getLocalData(dataId);
			if (data == null)
				return false;
			return data.getLocalDataType() == LocalData.LOCAL_CAMERA_PREVIEW;
		}

	};

	private boolean arePreviewControlsVisible() {
		return mCurrentModule.arePreviewControlsVisible();
	}

	private void setPreviewControlsVisibility(boolean visible) {
		mCurrentModule.onPreviewFocusChanged(visible);
	}

	/**
	 * Runs the same resume hooks that onResume runs, without the activity super call, because the
	 * activity is already resumed during a switch.
	 */
	private void openModule(CameraModule module) {
		module.init(this, mCameraModuleRootView);
		module.onResumeBeforeSuper();
		module.onResumeAfterSuper();
	}

	private void closeModule(CameraModule module) {
		module.onPauseBeforeSuper();
		module.onPauseAfterSuper();
		// The next module's init starts from an empty frame; clearDisappearingChildren also drops
		// views still animating out.
		mCameraModuleRootView.removeAllViews();
		mCameraModuleRootView.clearDisappearingChildren();
	}

	private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {

		@Override
		public void onDrawerStateChanged(int newState) {
			switch (newState) {

			case DrawerLayout.STATE_DRAGGING:
				// LOCKED_CLOSED is recorded while a media item has focus, so a drag started there
				// closes the switcher at once.
				if (DrawerLayout.LOCK_MODE_LOCKED_CLOSED == mLockMode) {
					mDrawerLayout.closeDrawer(mModuleSwitcher);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			// The slide offset is used directly once it passes the floor. For example, at offset
			// 0.5 scale stays 0.85 and alpha 0.75, and at 0.9 both are 0.9.
			float scale = Math.max(MIN_SCALE, slideOffset);
			float alpha = Math.max(MIN_ALPHA, slideOffset);
			drawerView.setScaleX(scale);
			drawerView.setScaleY(scale);
			drawerView.setAlpha(alpha);
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			mModuleSwitcher.setFocusable(true);
			// While the drawer is open, the strip and module controls ignore input; onDrawerClosed
			// restores both.
			mFilmStripView.setEnable(false);
			mCurrentModule.enableUIControls(false);
			mDrawerOpened = true;
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			mModuleSwitcher.setFocusable(false);
			mFilmStripView.setEnable(true);
			mCurrentModule.enableUIControls(true);
			mDrawerOpened = false;
		}

	};

	private void setDrawerLockMode(int lockMode) {
		mLockMode = lockMode;
	}

	public void setActionBarVisibility(boolean visible) {
		// Acts only when the state changes. The action bar is never shown together with the bottom
		// bar and ad strip.
		boolean isVisible = mActionBar.isShowing();
		if (visible != isVisible) {
			if (visible) {
				mActionBar.show();
				mBottomBar.setVisibility(View.INVISIBLE);
				mAdLayout.setVisibility(View.GONE);
			} else {
				mActionBar.hide();
				mBottomBar.setVisibility(View.VISIBLE);
				mAdLayout.setVisibility(View.VISIBLE);
			}

		}
	}

	public void gotoGallery() {
		// Advances the film strip by one item from the current position.
		mFilmStripView.getController().goToNextItem();
	}

	private boolean isCaptureIntent() {
		if (MediaStore.ACTION_VIDEO_CAPTURE.equals(getIntent()
				.getAction())
				|| MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent()
						.getAction())
				|| MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(getIntent()
						.getAction())) {
			return true;
		}
		return false;
	}

	public interface OnActionBarVisibilityListener {
		public void onActionBarVisibilityChanged(boolean isVisible);
	}

	private MyOrientationEventListener mOrientationListener;

	private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known orientation. So if the user first orient
			// the camera then point the camera to floor or sky, we still have
			// the correct orientation.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			// The stored value lets onModuleSelected give a newly opened module the last known
			// orientation.
			mLastRawOrientation = orientation;
			mCurrentModule.onOrientationChanged(orientation);
		}
	}

	private CameraManager.CameraOpenErrorCallback mCameraOpenErrorCallback = new CameraManager.CameraOpenErrorCallback() {
		@Override
		public void onCameraDisabled(int cameraId) {

		}

		@Override
		public void onDeviceOpenFailure(int cameraId) {

		}

		@Override
		public void onReconnectionFailure(CameraManager mgr) {

		}
	};

	@Override
	public void onModuleSelected(int moduleIndex) {
		// Selecting the module already in use does nothing. Otherwise the old module is paused and
		// its views are cleared before the new one is built, initialised and resumed.
		if (mCurrentModuleIndex != moduleIndex) {
			CameraHolder.instance().keep();
			closeModule(mCurrentModule);
			setModuleFromIndex(moduleIndex);
			openModule(mCurrentModule);
			// The listener reports only changes, so the new module is given the last known
			// orientation directly.
			mCurrentModule.onOrientationChanged(mLastRawOrientation);
			mDrawerLayout.closeDrawers();
		}
	}

	@Override
	public void onSettingsModuleSelected() {
		Intent intent = new Intent(this, AdvancedSettings.class);
		startActivityForResult(intent, REQ_CODE_DONT_SWITCH_TO_PREVIEW);
	}

	private void removeData(int id) {
		// The adapter stages the removal. While more than one item remains the undo bar is
		// offered; otherwise the removal is committed at once. For example, with a total of 1
		// (only the preview slot) it is committed immediately.
		mDataAdapter.removeData(this, id);
		if (mDataAdapter.getTotalNumber() > 1) {
			showUndoDeletionDialog();
		} else {
			mPendingDeletion = true;
			performDeletion();
		}
	}

	private void performDeletion() {
		// Does nothing unless a removal is staged. The bar is hidden without animation, the
		// removal is executed, and the preview controls are reevaluated for whatever item is now
		// current.
		if (mPendingDeletion) {
			hideUndoDeletionBar(false);
			mDataAdapter.executeDeletion(this);
			int currentId = mFilmStripView.getCurrentId();
			mFilmStripListener.onCurrentDataCentered(currentId);
		}
	}

	public void showUndoDeletionDialog() {
		// Any earlier staged removal is committed first, so at most one removal is undoable at a
		// time.
		if (mPendingDeletion) {
			performDeletion();
		}

		mPendingDeletion = true;

		if (mUndoDeletionBar == null) {
			mUndoDeletionBar = (TextView) findViewById(R.id.undo_bar);
			mUndoDeletionBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDataAdapter.undoDataRemoval();
					hideUndoDeletionBar(true);
				}
			});
			// Returns false so the click listener still fires; the flag only shields the undo
			// touch from dispatchTouchEvent.
			mUndoDeletionBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
						mIsUndoingDeletion = true;
					} else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
						mIsUndoingDeletion = false;
					}
					return false;
				}
			});
		}

		mUndoDeletionBar.setClickable(true);
		// Fades the bar in from fully transparent over 200 ms; it stays clickable until hidden.
		mUndoDeletionBar.setAlpha(0.0f);
		mUndoDeletionBar.setVisibility(View.VISIBLE);
		mUndoDeletionBar.animate().setDuration(200).alpha(1f)
				.setListener(null).start();

	}

	private void hideUndoDeletionBar(boolean withAnimation) {
		Log.v(TAG, "Hiding undo deletion bar");
		// The pending flag is cleared first so a later touch down does not commit a removal that
		// was undone or already executed.
		mPendingDeletion = false;
		if (mUndoDeletionBar != null) {
			if (withAnimation) {
				// In the animated path the bar becomes GONE only when the 200 ms fade ends.
				mUndoDeletionBar.animate().setDuration(200).alpha(0f)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animator) {
							}

							@Override
							public void onAnimationEnd(Animator animator) {
								mUndoDeletionBar.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationCancel(Animator animator) {
							}

							@Override
							public void onAnimationRepeat(Animator animator) {
							}
						}).start();
			} else {
				mUndoDeletionBar.setVisibility(View.GONE);
			}
		}
	}

	public void launchEditor(LocalData data) {
		// Opens the filter editor on the item's content URI with read permission and the storage
		// path extra. If no activity matches, a chooser is shown with the same request code.
		if (!mIsEditActivityInProgress) {
			Intent intent = new Intent(this, FilterShowActivity.class);
			intent.setDataAndType(data.getContentUri(), data.getMimeType());
			intent.putExtra("storage_path", mStoragePath);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivityForResult(intent,
						REQ_CODE_DONT_SWITCH_TO_PREVIEW);
			} catch (ActivityNotFoundException e) {
				startActivityForResult(
						Intent.createChooser(intent, null),
						REQ_CODE_DONT_SWITCH_TO_PREVIEW);
			}
			mIsEditActivityInProgress = true;
		}
	}

	private class MainHandler extends Handler {
		public MainHandler() {
			// Bound to the main looper so the drawer is closed on the UI thread.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CLOSE_DRAWER_LAYOUT:
				if (mDrawerLayout != null)
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The ad container found in onCreate; setActionBarVisibility and updateUi toggle it opposite
	 * to the action bar.
	 */
	LinearLayout mAdLayout;

	/**
	 * Called when the load task started in onCreate has finished, with the list it loaded.
	 */
	@Override
	public void onAppInfoLoaded(ArrayList<GiftEntity> arrayList) {
		/*
		 * 初始化对象的数据
		 */
		PromotionSDK.InitAppInfoList(arrayList);
		/*
		 * 更新是否显示new
		 */
		PromotionSDK.UpdateNewcount();
	}

	/*
	 * 广告
	 */
	private boolean mIsRemoveAD = false;

	/**
	 * Unless mIsRemoveAD is set, the promotion icon is shown, and the ad layout while the action
	 * bar is hidden.
	 */
	private void updateUi() {
		if (!mIsRemoveAD) {
			findViewById(R.id.promotion_icon).setVisibility(View.VISIBLE);
			mAdLayout.setVisibility(mActionBar.isShowing() ? View.GONE : View.VISIBLE);
		} else {
			findViewById(R.id.promotion_icon).setVisibility(View.GONE);
			mAdLayout.setVisibility(View.GONE);
		}
	}
}
