package cn.quavitia.kxcamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.Map;

import cn.quavitia.kxcamera.data.LocalData;
import cn.quavitia.kxcamera.data.LocalDataAdapter;

/**
 * The adapter's items side by side, one full screen at a time with the view gap between them,
 * item 0 (the camera preview) on the left; the strip scrolls over them. A horizontal drag or
 * fling moves to a neighbour and settles on it; a vertical fling on an item other than the
 * preview reports it promoted (up) or demoted (down). Only the preview and the items next to the
 * current one have views.
 */
public class FilmStripView extends ViewGroup implements LocalDataAdapter.Listener {
	private static final int SETTLE_DURATION = 200;
	private static final int DRAG_NONE = 0;
	private static final int DRAG_HORIZONTAL = 1;
	private static final int DRAG_VERTICAL = 2;

	private LocalDataAdapter mAdapter;
	private Listener mListener;
	private int mViewGap;
	private int mCurrentId = -1;
	private boolean mCentered = true;
	private boolean mEnabled = true;
	/** The views of the items that have one, by item and by id. */
	private Map<LocalData, View> mViews = new HashMap<LocalData, View>();
	private SparseArray<View> mShown = new SparseArray<View>();

	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private VelocityTracker mTracker;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private int mDrag = DRAG_NONE;

	private final Controller mController = new Controller() {
		@Override
		public void goToFirstItem() {
			goTo(0);
		}

		@Override
		public void goToNextItem() {
			if (mCurrentId + 1 < mAdapter.getTotalNumber()) {
				goTo(mCurrentId + 1);
			}
		}
	};

	public FilmStripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	public void setViewGap(int gap) {
		mViewGap = gap;
		requestLayout();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public Controller getController() {
		return mController;
	}

	/** Shows the adapter's first item and follows the adapter's changes. */
	public void setDataAdapter(LocalDataAdapter adapter) {
		mAdapter = adapter;
		mAdapter.setListener(this);
		mCurrentId = mAdapter.getTotalNumber() > 0 ? 0 : -1;
		bindViews();
	}

	/** True when the preview fills the strip. */
	public boolean inCameraFullscreen() {
		return isCameraPreview() && mCentered;
	}

	public int getCurrentId() {
		return mCurrentId;
	}

	public boolean isCameraPreview() {
		LocalData data = mCurrentId < 0 ? null : mAdapter.getLocalData(mCurrentId);
		return data != null && data.getLocalDataType() == LocalData.LOCAL_CAMERA_PREVIEW;
	}

	/** A disabled strip ignores touches. */
	public void setEnable(boolean enable) {
		mEnabled = enable;
	}

	private int itemWidth() {
		return getWidth() + mViewGap;
	}

	/** Makes id current and settles on it. */
	private void goTo(int id) {
		if (id == mCurrentId && mCentered) {
			return;
		}
		if (mCentered) {
			mListener.onCurrentDataOffCentered(mCurrentId);
		}
		setCurrent(id);
		mScroller.forceFinished(true);
		mScroller.startScroll(getScrollX(), 0, id * itemWidth() - getScrollX(), 0, SETTLE_DURATION);
		postInvalidateOnAnimation();
		mCentered = true;
		mListener.onCurrentDataCentered(id);
	}

	/** The item that loses the focus is reported before the one that gains it. */
	private void setCurrent(int id) {
		int old = mCurrentId;
		mCurrentId = id;
		bindViews();
		if (old != id) {
			if (old >= 0) {
				mListener.onDataFocusChanged(old, false);
			}
			if (id >= 0) {
				mListener.onDataFocusChanged(id, true);
			}
		}
	}

	/** Puts the current item in place at once. */
	private void snap() {
		mScroller.forceFinished(true);
		if (mCurrentId >= 0) {
			scrollTo(mCurrentId * itemWidth(), 0);
		}
	}

	/** Gives views to the preview and the items next to the current one, and drops the others. */
	private void bindViews() {
		Map<LocalData, View> views = new HashMap<LocalData, View>();
		SparseArray<View> shown = new SparseArray<View>();
		int total = mAdapter.getTotalNumber();
		for (int id : new int[] { 0, mCurrentId - 1, mCurrentId, mCurrentId + 1 }) {
			if (id < 0 || id >= total || shown.get(id) != null) {
				continue;
			}
			LocalData data = mAdapter.getLocalData(id);
			View view = mViews.remove(data);
			if (view == null) {
				view = mAdapter.getView(getContext(), id);
			}
			views.put(data, view);
			shown.put(id, view);
		}
		for (View view : mViews.values()) {
			removeView(view);
		}
		for (int i = 0; i < shown.size(); i++) {
			if (shown.valueAt(i).getParent() == null) {
				addView(shown.valueAt(i));
			}
		}
		mViews = views;
		mShown = shown;
		requestLayout();
	}

	@Override
	public void onDataLoaded() {
		mListener.onReload();
		setCurrent(Math.min(Math.max(mCurrentId, 0), mAdapter.getTotalNumber() - 1));
		snap();
	}

	/** The current item stays in view unless the new one takes its place. */
	@Override
	public void onDataInserted(int id) {
		setCurrent(mCurrentId < 0 ? 0 : mCurrentId > id ? mCurrentId + 1 : mCurrentId);
		snap();
	}

	/** The item that follows the removed one takes its place, or the one before if none does. */
	@Override
	public void onDataRemoved(int id) {
		setCurrent(mCurrentId > id ? mCurrentId - 1
				: Math.min(mCurrentId, mAdapter.getTotalNumber() - 1));
		snap();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < mShown.size(); i++) {
			int left = mShown.keyAt(i) * (r - l + mViewGap);
			mShown.valueAt(i).layout(left, 0, left + r - l, b - t);
		}
		if (mDrag == DRAG_NONE && mScroller.isFinished()) {
			snap();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	/** Also takes the touches that no item takes. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return mEnabled && mAdapter != null;
	}

	/** Follows a gesture; true while it drags the strip or an item. */
	private boolean track(MotionEvent ev) {
		if (!mEnabled || mAdapter == null) {
			return false;
		}
		if (mTracker == null) {
			mTracker = VelocityTracker.obtain();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTracker.clear();
			mTracker.addMovement(ev);
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDrag = DRAG_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			mTracker.addMovement(ev);
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			if (mDrag == DRAG_NONE && Math.abs(dx) > mTouchSlop && Math.abs(dx) >= Math.abs(dy)) {
				mDrag = DRAG_HORIZONTAL;
				mScroller.forceFinished(true);
				if (mCentered) {
					mCentered = false;
					mListener.onCurrentDataOffCentered(mCurrentId);
				}
			} else if (mDrag == DRAG_NONE && Math.abs(dy) > mTouchSlop && !isCameraPreview()) {
				mDrag = DRAG_VERTICAL;
			}
			if (mDrag == DRAG_HORIZONTAL) {
				int max = (mAdapter.getTotalNumber() - 1) * itemWidth();
				int x = getScrollX() + Math.round(mLastX - ev.getX());
				scrollTo(Math.max(0, Math.min(max, x)), 0);
			}
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			mTracker.addMovement(ev);
			mTracker.computeCurrentVelocity(1000);
			release(mTracker.getXVelocity(), mTracker.getYVelocity());
			break;
		case MotionEvent.ACTION_CANCEL:
			release(0, 0);
			break;
		}
		return mDrag != DRAG_NONE;
	}

	/** A horizontal fling goes one item its way, a drag to the nearest item. */
	private void release(float vx, float vy) {
		int drag = mDrag;
		mDrag = DRAG_NONE;
		if (drag == DRAG_HORIZONTAL) {
			int id = Math.round((float) getScrollX() / itemWidth());
			if (Math.abs(vx) > mMinFlingVelocity) {
				id = mCurrentId + (vx < 0 ? 1 : -1);
			}
			goTo(Math.max(0, Math.min(mAdapter.getTotalNumber() - 1, id)));
		} else if (drag == DRAG_VERTICAL && Math.abs(vy) > mMinFlingVelocity) {
			if (vy < 0) {
				mListener.onDataPromoted(mCurrentId);
			} else {
				mListener.onDataDemoted(mCurrentId);
			}
		}
	}

	/** Moves the strip for the activity and the bottom bar. */
	public interface Controller {
		public void goToFirstItem();

		public void goToNextItem();
	}

	/** What the strip tells the activity. */
	public interface Listener {
		public void onReload();

		public void onCurrentDataCentered(int dataID);

		public void onCurrentDataOffCentered(int dataID);

		public void onDataFocusChanged(int dataID, boolean focused);

		public void onDataDemoted(int dataID);

		public void onDataPromoted(int dataID);

		public void setSystemDecorsVisibility(boolean visible);

		public void onToggleSystemDecorsVisibility(int dataID);

		public void onDataFullScreenChange(int dataID, boolean full);
	}
}
