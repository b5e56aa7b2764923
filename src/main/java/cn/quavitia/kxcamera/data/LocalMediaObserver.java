package cn.quavitia.kxcamera.data;

import android.database.ContentObserver;

/**
 * Records whether media changed while the activity was paused, so it reloads on resume.
 */
public class LocalMediaObserver extends ContentObserver {
	private volatile boolean mActivityPaused = false;
	private volatile boolean mChangedDuringPause = false;

	public LocalMediaObserver() {
		super(null);
	}

	@Override
	public void onChange(boolean selfChange) {
		if (mActivityPaused) {
			mChangedDuringPause = true;
		}
	}

	/** A new pause starts with no change recorded. */
	public void setActivityPaused(boolean paused) {
		if (paused) {
			mChangedDuringPause = false;
		}
		mActivityPaused = paused;
	}

	public boolean isMediaDataChangedDuringPause() {
		return mChangedDuringPause;
	}
}
