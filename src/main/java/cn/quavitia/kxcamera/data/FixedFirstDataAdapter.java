/*
 * Wraps another adapter and shows a fixed item at id 0 in front of it. It sets itself as the
 * wrapped adapter's listener in the constructor and relays each event with the id raised by one.
 * Calls from outside go the other way: the id is lowered by one and the call is passed through.
 * Loads, new media, flush and deletion are passed on unchanged.
 */
package cn.quavitia.kxcamera.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.View;

/**
 * The wrapped adapter's items behind a fixed first item (id 0, the live preview), which cannot be
 * removed. Ids above 0 are the wrapped adapter's ids plus one.
 */
public class FixedFirstDataAdapter implements LocalDataAdapter, LocalDataAdapter.Listener {
	private final LocalDataAdapter mAdapter;
	private final LocalData mFirst;
	private Listener mListener;

	public FixedFirstDataAdapter(LocalDataAdapter wrapped, LocalData first) {
		mAdapter = wrapped;
		mFirst = first;
		// Replaces any listener already set on the wrapped adapter.
		mAdapter.setListener(this);
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onDataLoaded() {
		if (mListener != null) {
			mListener.onDataLoaded();
		}
	}

	@Override
	public void onDataInserted(int id) {
		if (mListener != null) {
			// Wrapped id 0 becomes id 1 here, because id 0 is the fixed item.
			mListener.onDataInserted(id + 1);
		}
	}

	@Override
	public void onDataRemoved(int id) {
		if (mListener != null) {
			mListener.onDataRemoved(id + 1);
		}
	}

	@Override
	public void requestLoad(ContentResolver resolver, String path) {
		mAdapter.requestLoad(resolver, path);
	}

	@Override
	public void addNewPhoto(ContentResolver resolver, Uri uri) {
		mAdapter.addNewPhoto(resolver, uri);
	}

	@Override
	public void addNewVideo(ContentResolver resolver, Uri uri) {
		mAdapter.addNewVideo(resolver, uri);
	}

	@Override
	public void flush() {
		mAdapter.flush();
	}

	@Override
	public LocalData getImageData(int id) {
		return getLocalData(id);
	}

	@Override
	public LocalData getLocalData(int id) {
		return id == 0 ? mFirst : mAdapter.getLocalData(id - 1);
	}

	@Override
	public View getView(Context context, int id) {
		// The fixed item gets no placeholder.
		return id == 0 ? mFirst.getView(context, null) : mAdapter.getView(context, id - 1);
	}

	@Override
	public int getTotalNumber() {
		// Counts the fixed item too, so the total is at least 1 even when the wrapped adapter is
		// empty.
		return mAdapter.getTotalNumber() + 1;
	}

	@Override
	public void removeData(Context context, int id) {
		// Id 0, the fixed item, cannot be removed; id 1 removes the wrapped adapter's id 0.
		if (id > 0) {
			mAdapter.removeData(context, id - 1);
		}
	}

	@Override
	public void executeDeletion(Context context) {
		mAdapter.executeDeletion(context);
	}

	@Override
	public void undoDataRemoval() {
		mAdapter.undoDataRemoval();
	}
}
