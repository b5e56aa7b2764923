/*
 * A RelativeLayout bar whose six buttons are looked up after inflation and whose clicks are routed
 * by view id. The return button asks a film-strip controller to go to the first item, the gallery
 * button opens the album list activity directly, and delete, share, filter and remove-ad are
 * forwarded to a Listener. Controller and listener are set from outside; while either is null, the
 * buttons that depend on it do nothing.
 */
package cn.quavitia.kxcamera.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.quavitia.kxcamera.R;
import cn.quavitia.kxcamera.album.ImageAlbumListActivity;

public class BottomBar extends RelativeLayout implements View.OnClickListener{
	@SuppressWarnings("unused")
	private static final String TAG = "KX_Camera_BottomBar";
	private Context mContext;
	private ImageButton mReturnBtn;
	private ImageButton mGalleryBtn;
	private ImageButton mDeleteBtn;
	private ImageButton mShareBtn;
	private ImageButton mFilterBtn;
	private ImageButton mRemoveAdBtn;

	private FilmStripView.Controller mController;
	
	private Listener mListener;

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Children exist only once inflation finishes, so the buttons are bound here rather than in
	 * the constructor; each id must be present in the layout, or findViewById returns null and
	 * setOnClickListener throws.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mReturnBtn = (ImageButton) findViewById(R.id.bottom_bar_return);
		mGalleryBtn = (ImageButton) findViewById(R.id.bottom_bar_gallery);
		mDeleteBtn = (ImageButton) findViewById(R.id.bottom_bar_delete);
		mShareBtn = (ImageButton) findViewById(R.id.bottom_bar_share);
		mFilterBtn = (ImageButton) findViewById(R.id.bottom_bar_filter);
		mRemoveAdBtn = (ImageButton) findViewById(R.id.bottom_bar_removead);

		mReturnBtn.setOnClickListener(this);
		mGalleryBtn.setOnClickListener(this);
		mDeleteBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mFilterBtn.setOnClickListener(this);
		mRemoveAdBtn.setOnClickListener(this);

	}

	public void setFilmStripController(FilmStripView.Controller controller) {
		mController = controller;
	}
	
	public void setListener(Listener l) {
		mListener = l;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_bar_return:
			if (mController != null) {
				mController.goToFirstItem();
			}
			break;
		case R.id.bottom_bar_removead:
			if (mListener != null) {
				mListener.onRemoveAdButtonClicked();
			}
			break;
		case R.id.bottom_bar_gallery:
			// Starts the album list activity from the context given at construction, needing
			// neither controller nor listener.
			mContext.startActivity(new Intent(mContext,ImageAlbumListActivity.class));
			break;
		case R.id.bottom_bar_delete:
			if (mListener != null) {
				mListener.onDeleteButtonClicked();
			}
			break;
		case R.id.bottom_bar_share:
			if (mListener != null) {
				mListener.onShareButtonClicked();
			}
			break;
		case R.id.bottom_bar_filter:
			if (mListener != null) {
				mListener.onFilterButtonClicked();
			}
			break;
		}
	}
	
	public interface Listener {
		public void onShareButtonClicked();

		public void onDeleteButtonClicked();

		public void onFilterButtonClicked();

		public void onRemoveAdButtonClicked();
	}

}
