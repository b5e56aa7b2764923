/*
 * Shows camera settings as two half-rings anchored at the bottom of the panel. The inner ring
 * holds one item per key of a PreferenceGroup, and tapping an item builds an outer ring of that
 * preference's values. initialize turns each key into an ImageBean whose click handler builds the
 * value ring. showInRing re-runs initialize on the stored group, so setPreference, setListener and
 * initialize must come first. Tapping a value moves the selection and reports it through the
 * OnPreferenceChangedListener, and in the camera category it also closes the panel. dismiss starts
 * the exit animations, and a Handler message removes the views once the inner ring's animation
 * ends.
 */
package cn.quavitia.kxcamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.quavitia.kxcamera.AnimationManager;
import cn.quavitia.kxcamera.BasePreference;
import cn.quavitia.kxcamera.CameraPreference;
import cn.quavitia.kxcamera.IconListPreference;
import cn.quavitia.kxcamera.PreferenceGroup;
import cn.quavitia.kxcamera.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsPanel extends FrameLayout {
	private static final String TAG = "SettingsPanel";
	/**
	 * mCurrentCategory holds one of these three; initialize assigns only the first two, while the
	 * value click handler also tests the third.
	 */
	public static final int CATEGORY_CAMERA_INT = 1;

	public static final int CATEGORY_FILTER_INT = 2;
	public static final int CATEGORY_VIDEO_INT = 3;

	/**
	 * Called from dismiss right after the exit animation is started, before any view is removed;
	 * its return value is not read.
	 */
	public interface OnDismissListener {
		public boolean dismiss();
	}

	/**
	 * initialize matches the group's title against these with equals to choose the category, so
	 * the match is exact and case-sensitive.
	 */
	public static final String CATEGORY_CAMERA = "Camera settings";
	public static final String CATEGORY_FILTER = "Camera filters";
	public static final String CATEGORY_VIDEO = "Camera video";

	private CameraPreference mCameraPreference;
	/**
	 * Stays -1 until initialize sees a known title; makeItem reads it, so initialize sets it
	 * before building items.
	 */
	private int mCurrentCategory = -1;

	private PreferenceGroup mPreferenceGroup;

	/**
	 * Screen width in pixels, captured once in the constructor; every ring size is a fraction of
	 * it.
	 */
	private int width = 0;

	private Context mContext;

	private DisplayMetrics dm;

	/**
	 * Views of the inner ring, rebuilt on each initialize; the adapter wraps this same list
	 * object, so clearing it also empties the current adapter.
	 */
	private List<View> mKeyList = new ArrayList<View>();

	private RingListView mGroupRing;
	private RingListView mChildRing;

	private RingListAdapter mKeyListAdapter, mChildListAdapter;

	private boolean isGroupPanelShowing = false;
	private boolean isChildPanelShowing = false;

	/**
	 * True between ACTION_DOWN and ACTION_UP on the panel or on any ImageBean, so callers can tell
	 * whether a gesture is in progress.
	 */
	private boolean mIsSettingsPanelControlling = false;
	/**
	 * Set when the exit animation starts and cleared by the handler after the views are removed.
	 */
	private boolean mIsAnimationRunning = false;
	protected OnDismissListener mDismissListener;

	/**
	 * RingListView.onLayout treats this count as the one that needs no shift of the starting
	 * angle.
	 */
	public static final int GROUP_MAX_CHILD = 5;
	public static final int CHILD_MAX_CHILD = 7;
	public static final int REMOVE_ALL_VIEW = 1;

	protected BasePreference.OnPreferenceChangedListener mListener;

	public SettingsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Metrics come from the default display rather than from this view's own size.
		dm = new DisplayMetrics();
		WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowMgr.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;

	}

	public void setPreference(CameraPreference preference) {
		mCameraPreference = preference;
	}

	public void setDismissListener(OnDismissListener l) {
		mDismissListener = l;
	}

	public void setListener(BasePreference.OnPreferenceChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Rebuilds mKeyList from the group's keys and wraps it in a new adapter. A null group or null
	 * title only clears the list, and the previous adapter stays in place.
	 */
	public void initialize(PreferenceGroup group) {

		if (!mKeyList.isEmpty()) {
			mKeyList.clear();
		}

		if (mPreferenceGroup != group) {
			mPreferenceGroup = group;
		}

		if (mPreferenceGroup != null) {

			String title = mPreferenceGroup.getTitle();

			if (title != null) {

				// The video group shares the camera category. Titles that match none of the three
				// leave mKeyList empty and keep the previous mCurrentCategory.
				if (title.equals(CATEGORY_CAMERA) || title.equals(CATEGORY_VIDEO)) {
					mCurrentCategory = CATEGORY_CAMERA_INT;
					// Any scene mode other than "auto", including a null one, counts as active;
					// with no CameraPreference set, white balance stays enabled.
					boolean isSceneMode = false;

					if (mCameraPreference != null) {
						if (!"auto".equals(mCameraPreference.readSceneMode())) {
							isSceneMode = true;
						}
					}

					List<String> keys = group.getKeys();
					for (int i = 0; i < keys.size(); i++) {
						String key = keys.get(i);
						View v = makeItem(key);
						// White balance cannot be changed while a scene mode is active
						if ("pref_camera_whitebalance_key".equals(key) && isSceneMode) {
							v.setEnabled(false);
						}
						// The index in the key list, read back by the click handler to mark this
						// item as selected in the inner ring.
						v.setTag(i);
						mKeyList.add(v);
					}
				} else if (title.equals(CATEGORY_FILTER)) {
					mCurrentCategory = CATEGORY_FILTER_INT;
					List<String> keys = group.getKeys();
					for (int i = 0; i < keys.size(); i++) {
						String key = keys.get(i);
						View v = makeItem(key);
						v.setTag(i);
						mKeyList.add(v);
					}
				}
				mKeyListAdapter = new RingListAdapter(mContext, mKeyList);
			}
		}

	}

	/**
	 * Called from showInRing, so the items, including the white balance enabled state, are rebuilt
	 * from current values each time the ring opens.
	 */
	private void reInit() {
		initialize(mPreferenceGroup);
	}

	private ImageBean makeItem(String prefKey) {
		final IconListPreference pref = mPreferenceGroup.findPreference(prefKey);

		if (null == pref)
			return null;

		int iconBgId = pref.getIconBackgroundId();

		ImageBean imageBean = new ImageBean(mContext);

		// The width and height set here are what RingListView.onLayout reads to size each child on
		// the arc.
		LayoutParams lp = new LayoutParams((int) pref.getWidth(), (int) pref.getHeight());

		final int padding = (int) pref.getPadding();

		imageBean.setLayoutParams(lp);
		imageBean.setBackgroundResource(iconBgId);

		// Filter items draw their title as text, while camera items show the preference icon inset
		// by the padding.
		if (mCurrentCategory == CATEGORY_FILTER_INT) {
			String title = pref.getTitle();
			imageBean.setTitle(title, true);
		} else if (mCurrentCategory == CATEGORY_CAMERA_INT) {
			int iconId = pref.getIconId();
			imageBean.setImageResource(iconId);
			imageBean.setPadding(padding, padding, padding, padding);
		}

		imageBean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Removes the previous value ring first, so at most one outer ring is attached at
				// a time.
				if (isChildPanelShowing) {
					dismissChildRing();
				}

				final int[] entryIconIds = pref.getEntryIconIds();
				final int entryIconBgId = pref.getEntryIconBackgroundId();
				final CharSequence[] entryValues = pref.getEntryValues();
				CharSequence[] entries = pref.getEntries();

				List<ImageView> valueList = new ArrayList<ImageView>();

				// entryValues is indexed in parallel with the icon ids, so it must have at least
				// as many entries. Entry labels are optional and used only while i is within
				// range.
				for (int i = 0; i < entryIconIds.length; i++) {
					final ImageBean valueBean = new ImageBean(mContext);
					// The tag is this value's index, which the value click handler passes to the
					// adapter as the new selection.
					valueBean.setTag(Integer.valueOf(i));
					LayoutParams lp = new LayoutParams((int) pref.getChildWidth(), (int) pref.getChildHeight());
					valueBean.setPadding(padding, padding, padding, padding);
					valueBean.setLayoutParams(lp);
					valueBean.setImageResource(entryIconIds[i]);
					valueBean.setBackgroundResource(entryIconBgId);
					valueBean.setKey(pref.getKey());
					valueBean.setTitle(pref.getTitle(), false);
					if (entryValues != null)
						valueBean.setStringValue(entryValues[i].toString());

					if ((mCurrentCategory == CATEGORY_FILTER_INT) && entries != null && (i < entries.length)) {
						valueBean.setText(entries[i].toString());
					}

					valueBean.setOnImageBeanClickListener(new OnImageBeanClickListener() {				
						@Override
						public boolean onClick(ImageBean imageBean) {

							Object tag = imageBean.getTag();

							// setAdapter removes and re-adds every view, which is what makes the
							// new selected state show.
							if (tag != null && mChildListAdapter != null) {
								mChildListAdapter.setSelection(((Integer) tag).intValue());
								mChildRing.setAdapter(mChildListAdapter);
							}

							// The camera category closes the panel before reporting; the filter
							// category leaves it open.
							if (mCurrentCategory == CATEGORY_CAMERA_INT || mCurrentCategory == CATEGORY_VIDEO_INT) {
								dismiss();
							}

							String value = imageBean.getStringValue();
							String key = imageBean.getKey();

							if (mCurrentCategory == CATEGORY_FILTER_INT) {
								if (key != null && value != null) {
									if (null != mListener) {
										mListener.onFilterPreferencesChanged(key, value);
									}
								}
							} else if (mCurrentCategory == CATEGORY_CAMERA_INT) {
								if (null != mListener && value != null) {
									// The preference is written before the listener is notified.
									// When the value is set but there is no listener, nothing
									// happens at all.
									pref.setValue(imageBean.getStringValue());
									mListener.onSharedPreferenceChanged(imageBean.getKey(), imageBean.getTitle(), value);
								} else if (null == value) {
									Toast.makeText(mContext, R.string.does_not_support_it, Toast.LENGTH_SHORT).show();
								}

							}
							return true;
						}
					});

					valueList.add(valueBean);
				}

				int selection = -1;

				if (mCameraPreference != null) {						
				// Uses the stored value, or the supported default when none is stored. For
				// example, entryValues {"auto","on","off"} with "on" stored gives selection 1.
				String curValue = mCameraPreference.getString(pref.getKey(),	pref.findSupportedDefaultValue());				
					selection = getSelection(entryValues, curValue);
				}
     
				mChildListAdapter = new RingListAdapter(mContext, valueList);

				if (-1 != selection) {
					mChildListAdapter.setSelection(selection);
				}

				// Adds a new outer ring view to the panel each time a key is tapped.
				showOutRing(mContext, mChildListAdapter);

				Object tag = v.getTag();

				// v is the tapped key item; its index marks it selected, and resetting the adapter
				// refreshes the inner ring.
				if (tag != null && mKeyListAdapter != null) {
					mKeyListAdapter.setSelection(((Integer) tag).intValue());
					mGroupRing.setAdapter(mKeyListAdapter);
				}
			}
		});

		return imageBean;
	}

	// Returns the index of value in entryValues, or -1 if it is not there
	private int getSelection(CharSequence[] entryValues, final String value) {
		// Matches through String.equals, so an entry matches only if it is a String with the same
		// characters. For {"a","b"} and "b" the counter reaches 0, then 1, and returns 1.
		int selection = -1;
		if (entryValues != null && value != null) {
			for (CharSequence entry : entryValues) {
				selection++;
				if (value.equals(entry)) {
					return selection;
				}
			}
			return -1;
		}
		return selection;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mIsSettingsPanelControlling = true;
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			mIsSettingsPanelControlling = false;
		}

		// Consumes every touch that reaches the panel, so it does not fall through to views
		// beneath it.
		return true;
	}

	public boolean isSettingsPanelControlling() {
		return mIsSettingsPanelControlling;
	}

	public void showInRing() {
		if (mContext != null) {
			showInRing(mContext);
		}
	}

	/**
	 * Makes the panel visible, adds a fresh inner ring, fills it from a rebuilt adapter and starts
	 * its entry rotation.
	 */
	private void showInRing(final Context context) {
		this.setVisibility(View.VISIBLE);

		float widthDelta = 0.3286908f;
		float heightDelta = 0.31779662f;

		LayoutParams lp = new FrameLayout.LayoutParams((int) (width * widthDelta), (int) ((width * widthDelta) * heightDelta), Gravity.CENTER | Gravity.BOTTOM);

		widthDelta = 0.6643454f;
		heightDelta = 0.3962264f;

		mGroupRing = new RingListView(context);
		mGroupRing.setBackgroundResource(R.drawable.bottom_semicircle2);

		// The ring is 0.664 of the screen width wide and 0.396 of that wide; a 1080 px screen
		// gives 717.49 wide, cast to 717, and 284.29 high, cast to 284.
		final LayoutParams lp1 = new LayoutParams((int) (width * widthDelta), (int) ((width * widthDelta) * heightDelta), Gravity.CENTER | Gravity.BOTTOM);
		this.addView(mGroupRing, lp1);

		// Runs before setAdapter so the ring shows the current group; if no title ever matched,
		// the adapter may be null and the ring stays empty.
		reInit();

		mGroupRing.setAdapter(mKeyListAdapter);
		AnimationManager.startRotateAnimation(mContext, mGroupRing, R.anim.rotate_begin_right);
		isGroupPanelShowing = true;
	}

	private void showOutRing(final Context context, final RingListAdapter adapter) {

		float heightDelta = 0.4303621f;

		mChildRing = new RingListView(context);
		mChildRing.setBackgroundResource(R.drawable.bottom_semicircle3);
		// The outer ring spans the full width and is 0.430 of it high: 1080 px gives 464.79, cast
		// to 464.
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(width, (int) (width * heightDelta), Gravity.CENTER | Gravity.BOTTOM);

		SettingsPanel.this.addView(mChildRing, lp2);

		mChildRing.setAdapter(adapter);
		AnimationManager.startRotateAnimation(mContext, mChildRing, R.anim.rotate_begin_left);
		isChildPanelShowing = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Places a rectangle of the given size centered on the circle point at degrees,
	 * counterclockwise from the +x axis; y is subtracted because screen y grows downward. With
	 * center (100,100), radius 80, 90° and a 40x40 size, the result is Rect(80,0,120,40).
	 */
	private static Rect computeChildRect(int centerX, int centerY, int radius, float degrees, int width, int height) {
		double childCenterX = centerX + radius * Math.cos(Math.toRadians(degrees));
		double childCenterY = centerY - radius * Math.sin(Math.toRadians(degrees));
		return new Rect((int) (childCenterX - width / 2), (int) (childCenterY - height / 2), (int) (width / 2 + childCenterX), (int) (height / 2 + childCenterY));
	}

	/**
	 * Only the inner ring is tracked; this stays true throughout the exit animation until the
	 * handler runs.
	 */
	public boolean isShowing() {
		return isGroupPanelShowing;
	}

	public boolean isAnimationRunning() {
		return mIsAnimationRunning;
	}

	/**
	 * Starts the inner ring's exit animation, whose start callback also animates the outer ring.
	 * The dismiss listener is called at once, not when the animation ends.
	 */
	public void dismiss() {
		if (mGroupRing != null) {

			Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_exit_left);

			operatingAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimationRunning = true;
					if (mChildRing != null) {
						Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_exit_right);
						mChildRing.startAnimation(anim);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal is posted to the handler rather than done inside the animation
					// callback.
					handler.sendEmptyMessage(SettingsPanel.REMOVE_ALL_VIEW);
				}
			});

			mGroupRing.startAnimation(operatingAnim);
		}

		if (mDismissListener != null) {
			mDismissListener.dismiss();
		}

	}

	/**
	 * REMOVE_ALL_VIEW is sent only from dismiss, after mGroupRing was checked to be non-null.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (REMOVE_ALL_VIEW == msg.what) {
				mGroupRing.removeAllViews();

				if (mChildRing != null) {
					mChildRing.removeAllViews();
				}
				// Detaches both rings from the panel without requesting a layout; the fields keep
				// referring to the detached views.
				SettingsPanel.this.removeAllViewsInLayout();

				SettingsPanel.this.setVisibility(View.INVISIBLE);
				isGroupPanelShowing = false;

				mIsAnimationRunning = false;
			}
		};
	};

	/**
	 * Empties and removes the outer ring so the next key tap can add a new one.
	 */
	private void dismissChildRing() {
		if (mChildRing != null) {
			mChildRing.removeAllViews();
			removeView(mChildRing);
			isChildPanelShowing = false;
		}
	}

	private class RingListView extends ViewGroup {
		/**
		 * Inset of the item centers from the ring edge; only the one-argument constructor, the one
		 * used here, loads it.
		 */
		private float margin = 0;

		@Override
		public boolean performAccessibilityAction(int action, Bundle arguments) {
			return super.performAccessibilityAction(action, arguments);
		}

		private RingListAdapter mAdapter;

		public RingListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public RingListView(Context context) {
			super(context);

			margin = getResources().getDimension(R.dimen.settings_indicator_margin);

		}

		@Override
		protected void onFinishInflate() {

			super.onFinishInflate();
		}

		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
		}

		@Override
		protected void onAnimationStart() {
			super.onAnimationStart();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		// Places the children along an arc of the circle through the view's bottom corners and top center
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			final int childCount = getChildCount();

			if (childCount < 1) {

				return;
			}

			// Integer division happens before widening to float, so 7 children give 21, not 21.43,
			// and 5 give 30.
			final float perDegrees = 150 / childCount;

			final int w = getWidth();
			final int h = getHeight();
			// ((w/2)² + h²) / (2h) is the radius of the circle through the bottom corners and the
			// top center, and it is used as both center coordinates. With w=717 and h=284 that is
			// (128164+80656)/568 = 367.
			final int centerX = (w / 2 * (w / 2) + h * h) / (h * 2);
			final int centerY = centerX;
			int radius = centerY - (int) margin;

			float degree = perDegrees;

			// The starting angle shifts 3° per child away from five: 7 children start at 21+6=27°,
			// 3 children at 50−6=44°.
			if (childCount > GROUP_MAX_CHILD) {

				degree = perDegrees + (childCount - GROUP_MAX_CHILD) * 3.0f;
			} else if (childCount < GROUP_MAX_CHILD) {
				degree = perDegrees - (GROUP_MAX_CHILD - childCount) * 3.0f;
			}

			// Iterates backwards, so the last child gets the smallest angle, on the right, and
			// child 0 lands on the left; five children sit at 30, 60, 90, 120 and 150°.
			for (int i = childCount - 1; i >= 0; i--) {
				final View child = getChildAt(i);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				final Rect frame = computeChildRect(centerX, centerY, radius, degree, lp.width, lp.height);
				degree += perDegrees;
				child.layout(frame.left, frame.top, frame.right, frame.bottom);
			}
		}

		/**
		 * Re-adds the adapter's own view instances, so getView reapplies the selection each time;
		 * removing all views first keeps them from being added twice.
		 */
		public void setAdapter(RingListAdapter adapter) {
			removeAllViews();
			mAdapter = adapter;

			if (mAdapter != null)
				for (int i = 0; i < mAdapter.getCount(); i++) {
					addView(adapter.getView(i, null, RingListView.this), i);
				}

			requestLayout();

		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}

	}

	public interface OnImageBeanClickListener {

		public boolean onClick(ImageBean imageBean);
	}

	/**
	 * An ImageView that carries a preference key, title, value and label text, and sends clicks to
	 * an OnImageBeanClickListener.
	 */
	private class ImageBean extends ImageView {

		private OnImageBeanClickListener mListener;

		private String mKey;
		private String mTitle;
		private String mText;
		private String mStringValue;
		private boolean mTitleDrawable = false;

		public ImageBean(Context context) {
			super(context);
		}

		/**
		 * With a listener set, its result is returned and the default click handling, including
		 * the OnClickListener, is skipped.
		 */
		@Override
		public boolean performClick() {

			boolean ret = false;

			if (mListener != null) {
				ret = mListener.onClick(this);
			} else {
				Log.d(TAG, "SettingsPanel performClick");
				ret = super.performClick();
			}

			return ret;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mIsSettingsPanelControlling = true;
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				mIsSettingsPanelControlling = false;
			}

			// Defers to ImageView afterwards so tap detection, and so performClick, still works.
			return super.onTouchEvent(event);
		}

		public void setOnImageBeanClickListener(OnImageBeanClickListener l) {
			mListener = l;
			// The empty listener makes the view clickable, which is what lets ImageView's touch
			// handling call performClick.
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}

		public void setText(String text) {
			mText = text;
		}

		public String getText() {

			return mText;

		}

		public void setKey(String key) {
			mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		/**
		 * The title is drawn in onDraw only when drawable is true; value items pass false and just
		 * store it.
		 */
		public void setTitle(String title, boolean drawable) {
			mTitleDrawable = drawable;
			mTitle = title;

		}

		public String getTitle() {
			return mTitle;
		}

		public void setStringValue(String value) {
			mStringValue = value;
		}

		public String getStringValue() {
			return mStringValue;
		}

		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);

			// Label text takes precedence over the title. It is drawn over a translucent gray arc
			// starting at 20° and sweeping 140° through the bottom of the view, centered at 85% of
			// the height, and is skipped on low-density screens.
			if (mText != null) {
				if (dm.densityDpi != DisplayMetrics.DENSITY_LOW) {

					RectF targetRect = new RectF(0, 0, this.getWidth(), this.getHeight());
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setStrokeWidth(3);
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.GRAY);
					paint.setAlpha(150);
					canvas.drawArc(targetRect, 20, 140, false, paint);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setColor(Color.WHITE);
					paint.setTextSize(getResources().getDimension(R.dimen.settings_panel_text_size));
					canvas.drawText(mText, this.getWidth() / 2, this.getHeight() * 0.85f, paint);
				}
			} else if (mTitle != null) {
				if (mTitleDrawable) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setColor(Color.WHITE);
					paint.setTypeface(Typeface.DEFAULT_BOLD);
					paint.setTextSize(getResources().getDimension(R.dimen.settings_panel_title_size));
					// The bold title is centered horizontally at 55% of the height.
					canvas.drawText(mTitle, this.getWidth() / 2, this.getHeight() * 0.55f, paint);
				}
			}

		}
	}

	/**
	 * Hands out existing views rather than inflating any, and ignores convertView.
	 */
	private class RingListAdapter extends BaseAdapter {
		private List<? extends View> mData;
		private int mSelection = -1;

		public RingListAdapter(Context context, List<? extends View> data) {
			// Assigns the enclosing panel's mContext, since the adapter has no context field of
			// its own.
			mContext = context;
			this.mData = data;
		}

		/**
		 * -1 means nothing is selected; the value takes effect only on the next getView, so the
		 * ring's adapter must be set again.
		 */
		private void setSelection(int selection) {
			mSelection = selection;
		}

		@Override
		public int getCount() {

			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = mData.get(position);

			// Also clears the flag on every other view, so a previous choice does not stay marked.
			if (mSelection == position) {
				v.setSelected(true);
			} else {
				v.setSelected(false);
			}

			return v;
		}

	}
}
