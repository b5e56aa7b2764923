/*
 * Switches the activity's action bar between a collapsed layout holding only a settings button and
 * an expanded layout holding flash, camera-switch, anti-shake and HDR buttons. Each switch
 * replaces the custom view, and initView then rebinds fields and listeners on the newly inflated
 * layout. A settings click expands the bar; collapsing happens only when a caller requests the
 * initial state. Button touches are reported to an OnActionBarChangedListener on ACTION_DOWN,
 * while mIsShowed and mIsActionBarControlling record whether the bar is expanded and whether a
 * touch on it is in progress.
 */
package cn.quavitia.kxcamera.ui;

import android.app.ActionBar;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import cn.quavitia.kxcamera.AnimationManager;
import cn.quavitia.kxcamera.CameraPreference;
import cn.quavitia.kxcamera.R;

public class ActionBarEX implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "KX_Camera_ActionBarEX";

	private ActionBar mActionBar;
	private Context mContext;
	private boolean mIsShowed = false;
	private boolean mIsActionBarControlling = false;

	LayoutInflater mInflater;
	private ImageButton mSettingIndicator;

	private ImageButton flashIndicator;

	private ImageButton cameraSwitcherIndicator;

	private OnActionBarChangedListener mListener;

	private CameraPreference mCameraPreference;

	private ImageButton antiShakeIndicator;

	private ImageButton hdrIndicator;

	public ActionBarEX(Context context, ActionBar actionBar, CameraPreference cameraPreference) {
		mContext = context;
		mActionBar = actionBar;
		// With only DISPLAY_SHOW_CUSTOM set, every other display option is cleared, so the bar
		// shows just the custom view.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mInflater = LayoutInflater.from(mContext);
		mCameraPreference = cameraPreference;
	}

	public void setOnActionBarChangedListener(OnActionBarChangedListener l) {
		mListener = l;
	}
	
	public boolean isShowed() {
		return mIsShowed;
	}
	
	public boolean isActionBarControlling() {
		return mIsActionBarControlling;
	}

	public void actionBarSetCustomView(final boolean isInitState) {
		// true collapses the bar, animating the old view out when one exists; false expands it at
		// once with no exit animation.
		if (isInitState) {
			if (mActionBar.getCustomView() != null) {
				View view = mActionBar.getCustomView();
				Animation operatingAnim = AnimationUtils.loadAnimation(
						mContext, R.anim.action_bar_scale_exit);

				// The layout swap waits for the exit animation to end, because setCustomView would
				// otherwise replace the view while it is still animating.
				operatingAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mActionBar.setCustomView(R.layout.activity_action_bar_hide);
						initView(isInitState);
					}
				});

				view.startAnimation(operatingAnim);
			} else {
				mActionBar.setCustomView(R.layout.activity_action_bar_hide);
				initView(isInitState);
			}
		} else {
			mActionBar.setCustomView(R.layout.activity_action_bar);
			initView(isInitState);
		}
	}

	/**
	 * Needs to run after each setCustomView, because the new layout's buttons are fresh views that
	 * carry no listeners yet.
	 */
	private void initView(boolean isInitState) {
		if (isInitState) {
			mIsActionBarControlling = false;
			mSettingIndicator = (ImageButton) mActionBar
					.getCustomView()
					.findViewById(R.id.action_bar_settings_indicator);
			mSettingIndicator.setOnClickListener(this);
			
			mIsShowed = false;
		} else {
			flashIndicator = (ImageButton) mActionBar.getCustomView().findViewById(R.id.action_bar_flash);
			// The flash button is enabled only when the stored scene mode is "auto"; any other
			// mode disables it.
			if ("auto".equals(mCameraPreference.readSceneMode())) {
				enableFlashButton(true);
			} else {
				enableFlashButton(false);
			}
			
			cameraSwitcherIndicator = (ImageButton) mActionBar.getCustomView().findViewById(R.id.action_bar_switcher);

			
			antiShakeIndicator = (ImageButton) mActionBar
					.getCustomView()
					.findViewById(R.id.action_bar_anti_shake);
			
			hdrIndicator = (ImageButton) mActionBar
					.getCustomView()
					.findViewById(R.id.action_bar_hdr);
			
			// The root view is registered as well as the buttons, so touches on empty parts of the
			// bar also set and clear mIsActionBarControlling.
			mActionBar.getCustomView().setOnTouchListener(this);
			flashIndicator.setOnTouchListener(this);
			cameraSwitcherIndicator.setOnTouchListener(this);
			antiShakeIndicator.setOnTouchListener(this);
			hdrIndicator.setOnTouchListener(this);
			
			AnimationManager.startRotateAnimation(mContext, mActionBar.getCustomView(),
					R.anim.action_bar_scale);
			
			mIsShowed = true;
		}

	}

	/**
	 * Picks the icon from the stored flash mode: "off" and "on" get their own icons and any other
	 * value the auto icon. Selected marks the button as disabled, which onTouch checks. Before the
	 * bar is first expanded flashIndicator is null and nothing happens.
	 */
	public void enableFlashButton(boolean enabled) {
		if (null != flashIndicator) {
			if (mCameraPreference.readFlashMode().equals("off")) {
				flashIndicator.setImageResource(R.drawable.kx_btn_no_flash);
			} else if (mCameraPreference.readFlashMode().equals("on")){
				flashIndicator.setImageResource(R.drawable.kx_btn_flash);
			} else {
				flashIndicator.setImageResource(R.drawable.kx_btn_flash_auto);
			}
			flashIndicator.setSelected(!enabled);
		}

	}
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "ACTION_DOWN");
		switch (v.getId()) {
		// Only the collapsed layout's settings button has this click listener, so this is the one
		// path in this class that expands the bar.
		case R.id.action_bar_settings_indicator:
			actionBarSetCustomView(false);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// mIsActionBarControlling stays true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL,
		// even on a disabled button.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mIsActionBarControlling = true;
			
			// A selected view is a disabled button: the touch is consumed and no listener method
			// runs.
			if(v.isSelected()) return true;
			
			switch (v.getId()) {
			case R.id.action_bar_flash:
				if(null != mListener) mListener.onFlashChanged(flashIndicator);
				break;
			case R.id.action_bar_switcher:
				if(null != mListener) mListener.onCameraSwitched();
				break;
			case R.id.action_bar_anti_shake:
				if(null != mListener) mListener.onAntiShakeChanged();
				break;
			case R.id.action_bar_hdr:
				if(null != mListener) mListener.onHDRChanged();
				break;
			default:
				break;
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			mIsActionBarControlling = false;
		}

		// The bar's root takes the touch so that its up or cancel still arrives here; for the
		// buttons, false lets the event continue to the view's own handling.
		return v == mActionBar.getCustomView();
	}

	/**
	 * Callbacks fired on ACTION_DOWN of the matching expanded-bar button; only the flash callback
	 * receives its button.
	 */
	public interface OnActionBarChangedListener {
		public void onCameraSwitched();

		public void onFlashChanged(ImageButton flashButton);

		public void onHDRChanged();

		public void onAntiShakeChanged();
	}
}
