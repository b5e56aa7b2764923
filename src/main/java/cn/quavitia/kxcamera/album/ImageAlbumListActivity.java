/*
 * Lists the device's image folders from the media store with a photo count for each, and lets the
 * user create a new folder under the camera directory that becomes the stored save location. In an
 * edit mode, rows can be marked and those folders deleted from disk and from the media store.
 * onCreate queries the store once and hands the cursor to the inner adapter, which builds
 * index-aligned name and path lists plus a name-to-count map. The activity and the adapter share
 * kxAlbumPath, kxAlbumName and the "pref_camera_storage_key" preference. Tapping a row outside
 * edit mode opens a detail screen for a result.
 */
package cn.quavitia.kxcamera.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavitia.kxcamera.R;
import cn.quavitia.kxcamera.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;
import net.youmi.android.spot.SpotManager;

public class ImageAlbumListActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		DialogInterface.OnDismissListener {

	private static final String TAG = "ImageAlbumListActivity";
	/**
	 * Result codes for the detail screen; only RES_CODE_FINISH_IN_BACKGROUND is acted on in
	 * onActivityResult, by finishing this screen too.
	 */
	public static final int RES_CODE_FINISH_IN_BACKGROUND = 1;
	public static final int RES_CODE_DONT_FINISH = RES_CODE_FINISH_IN_BACKGROUND + 1;
	private static final int REQ_CODE_IS_FINISH = 1;
	/**
	 * Matches the -1 that ArrayList.indexOf returns for a missing value.
	 */
	private static final int NOT_FOUND = -1;

	private SharedPreferences mPrefs;
	private ListView mAlbumListView;
	private ImageButton mReturnButton;

	private ImageButton mAddButton;
	private ImageButton mEditButton;

	private AlbumListAdapter mAlbumListAdapter;
	/**
	 * While true, row taps toggle delete marks instead of opening a folder, and the edit button
	 * commits the deletion.
	 */
	private boolean isChoiceMode = false;

	private Dialog mDialog;
	private EditText mNewAlbum;
	private Button mPositiveButton;
	private Button mNegativeButton;
	private View dialogContainer;
	private LayoutInflater inflater;

	AdView bannerView;

	/**
	 * The current save folder, set in the adapter constructor and replaced by setKXAlbumName.
	 */
	String kxAlbumPath = "";
	String kxAlbumName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_album_list);
		String[] projection = { Media._ID, Media.DATA, Media.BUCKET_ID,
				Media.BUCKET_DISPLAY_NAME, Media.MINI_THUMB_MAGIC };
		Cursor cursor = this.getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

		// mPrefs must be assigned before the adapter is built, because the adapter constructor
		// reads the stored folder from it.
		mPrefs = this.getSharedPreferences(this.getPackageName()
				+ "_preferences", Context.MODE_PRIVATE);
		mAlbumListAdapter = new AlbumListAdapter(this, cursor,
				R.layout.album_list_item);
		// The adapter copies everything it needs while it is constructed, so the cursor can be
		// closed here.
		if (cursor != null) {
			cursor.close();
		}
		mAlbumListView = (ListView) this.findViewById(R.id.album_list);
		mAlbumListView.setAdapter(mAlbumListAdapter);
		mAlbumListView.setOnItemClickListener(this);

		mReturnButton = (ImageButton) this.findViewById(R.id.album_list_return);
		mAddButton = (ImageButton) this.findViewById(R.id.album_list_add);
		mEditButton = (ImageButton) this.findViewById(R.id.album_list_edit);

		mReturnButton.setOnClickListener(this);
		mAddButton.setOnClickListener(this);
		mEditButton.setOnClickListener(this);

		inflater = LayoutInflater.from(this);

		// 插屏广告
		SpotManager.getInstance(this).loadSpotAds();
		AdView adView = new AdView(this, AdSize.FIT_SCREEN);
		LinearLayout bannerLayout = (LinearLayout) this
				.findViewById(R.id.adview);
		bannerLayout.addView(adView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQ_CODE_IS_FINISH == requestCode) {
			if (RES_CODE_FINISH_IN_BACKGROUND == resultCode) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.album_list_return:
			this.onBackPressed();
			break;
		case R.id.album_list_add:
			// Only one new-folder dialog is opened at a time.
			if (mDialog == null || !mDialog.isShowing()) {
				this.showDialog(null);
			}
			break;
		case R.id.album_list_edit:
			// The first press enters edit mode; the second deletes the marked rows and leaves it.
			if (isChoiceMode) {
				this.isChoiceMode = false;
				mAlbumListAdapter.deleteSelection();
				mEditButton.setImageResource(R.drawable.kx_btn_edit);
			} else {
				this.isChoiceMode = true;
				mEditButton.setImageResource(R.drawable.kx_btn_ok);
			}
			break;
		case R.id.positive_button:
			String albumName = this.mNewAlbum.getText().toString();
			if ("".equals(albumName)) {
				this.mNewAlbum.setHint(R.string.album_name_cant_be_empty);
			} else {
				// For a name "Trip" this gives Storage.DCIM + "/Trip"; mkdir creates only this
				// last level.
				String albumPath = Storage.DCIM + "/" + albumName;
				File albumFile = new File(albumPath);
				if (!albumFile.exists()) {
					albumFile.mkdir();
				}
				Editor editor = mPrefs.edit();
				// Uses the same key that the adapter constructor reads, so the new folder is still
				// current after the screen is reopened.
				editor.putString("pref_camera_storage_key", albumPath);
				editor.commit();
				// The new row is added before the dialog closes and the list redraws.
				mAlbumListAdapter.setKXAlbumName(albumName);
				this.mDialog.dismiss();
				mAlbumListAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.negative_button:
			this.mDialog.dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (isChoiceMode) {
			mAlbumListAdapter.setCheckedPosition(position);
			// Invalidating makes getView rebuild every row, so the delete label follows the new
			// mark.
			mAlbumListAdapter.notifyDataSetInvalidated();
		} else {
			Intent i = new Intent(this, ImageAlbumDetailActivity.class);
			// Passes the folder's display name, not its path, under the BUCKET_DISPLAY_NAME key.
			i.putExtra(Media.BUCKET_DISPLAY_NAME,
					mAlbumListAdapter.getItem(position));
			this.startActivityForResult(i, REQ_CODE_IS_FINISH);
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves edit mode and drops all marks without deleting anything.
		if (isChoiceMode) {
			this.isChoiceMode = false;
			mAlbumListAdapter.onBackPressed();
			mEditButton.setImageResource(R.drawable.kx_btn_edit);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * getCount, getItem and getView read mAlbumList, mAlbumPathList and mAlbumMap, not
	 * ArrayAdapter's own storage. The two lists must stay index-aligned, and the map is keyed by
	 * display name.
	 */
	private class AlbumListAdapter extends ArrayAdapter<String> {

		/**
		 * Positions of the marked rows, in the order they were tapped.
		 */
		private ArrayList<Integer> mCheckedList = new ArrayList<Integer>();
		private int mLayout;
		private LayoutInflater mInflater;
		private ArrayList<String> mAlbumList = new ArrayList<String>();
		private ArrayList<String> mAlbumPathList = new ArrayList<String>();
		/**
		 * A count of 0 marks a folder that was added here and has no images in the media store
		 * yet.
		 */
		private HashMap<String, Integer> mAlbumMap = new HashMap<String, Integer>();

		public AlbumListAdapter(Context context, Cursor cursor, int textViewRes) {
			super(context, textViewRes);
			this.mLayout = textViewRes;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (cursor != null) {
				// Each row is one image. For three images in "Camera" and one in "Screenshots",
				// the lists become [Camera, Screenshots] with counts 3 and 1. Two folders with the
				// same display name share one row, and the path of the first one seen is kept.
				while (cursor.moveToNext()) {
					String currentAlbum = cursor.getString(cursor
							.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));
					if (mAlbumMap.containsKey(currentAlbum)) {
						int count = mAlbumMap.get(currentAlbum) + 1;
						mAlbumMap.remove(currentAlbum);
						mAlbumMap.put(currentAlbum, count);
					} else {
						String currentAlbumPath = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
						// Strips the file name, so "/x/DCIM/Camera/a.jpg" yields "/x/DCIM/Camera".
						int splitIndex = currentAlbumPath.lastIndexOf("/");
						currentAlbumPath = currentAlbumPath.substring(0,
								splitIndex);
						mAlbumPathList.add(currentAlbumPath);

						mAlbumList.add(currentAlbum);
						mAlbumMap.put(currentAlbum, 1);
					}
				}
			}

			// With no stored preference, Storage.DIRECTORY is used, and its last path segment
			// becomes the name.
			kxAlbumPath = mPrefs.getString("pref_camera_storage_key",
					Storage.DIRECTORY);
			kxAlbumName = kxAlbumPath.substring(kxAlbumPath
					.lastIndexOf("/") + 1);

			// The current folder is always listed, even when it holds no images.
			if (!mAlbumMap.containsKey(kxAlbumName)) {
				mAlbumList.add(kxAlbumName);
				mAlbumPathList.add(kxAlbumPath);
				mAlbumMap.put(kxAlbumName, 0);
			}
		}
		
		/**
		 * Makes the name current. If it is not yet listed, a previous chosen album that had no
		 * images is first dropped from the list and its directory removed.
		 */
		public void setKXAlbumName(String name) {
			// When the name is already listed, no row is added and only the current name and path
			// change.
			if (!mAlbumMap.containsKey(name)) {
				if (mAlbumMap.containsKey(kxAlbumName) && mAlbumMap.get(kxAlbumName) == 0) {
					Log.d(TAG, " mAlbumMap.get(kxAlbumName) == 0");
					mAlbumMap.remove(kxAlbumName);
					int index = mAlbumList.indexOf(kxAlbumName);
					mAlbumList.remove(index);
					mAlbumPathList.remove(index);
					// File.delete removes a directory only when it is empty.
					File kxAlbumFile = new File(kxAlbumPath);
					if (kxAlbumFile.exists()) {
						kxAlbumFile.delete();
					}
				}
				mAlbumList.add(name);
				mAlbumPathList.add(Storage.DCIM + "/" + name);
				mAlbumMap.put(name, 0);
			}
			kxAlbumName = name;
			// The path is always rebuilt under Storage.DCIM rather than taken from mAlbumPathList.
			kxAlbumPath = Storage.DCIM + "/" + name;
		}

		public void onBackPressed() {
			this.mCheckedList.clear();
			this.notifyDataSetInvalidated();
		}

		public void deleteSelection() {
			if (mCheckedList.isEmpty()) {
				return;
			}

			// Positions are resolved against the unchanged lists here; the rows themselves are
			// removed only in the second loop.
			for (int sequence : mCheckedList) {
				String deletePath = mAlbumPathList.get(sequence);
				String deleteAlbum = mAlbumList.get(sequence);
				mAlbumMap.remove(deleteAlbum);
				File deleteFile = new File(deletePath);
				delete(deleteFile);
				// When the deleted folder was the save location, the preference falls back to
				// Storage.DIRECTORY.
				if (deletePath.equals(kxAlbumPath)) {
					Editor editor = mPrefs.edit();
					editor.putString("pref_camera_storage_key",
							Storage.DIRECTORY);
					editor.commit();
				}
				// Only this folder's media rows go; another folder may share its display name.
				String where = Media.BUCKET_ID + "=?";
				// The bucket id is matched as the hash code of the lowercased folder path, the
				// form the media store uses for bucket ids.
				ImageAlbumListActivity.this.getContentResolver().delete(
						Media.EXTERNAL_CONTENT_URI, where,
						new String[] { String.valueOf(deletePath.toLowerCase().hashCode()) });
			}

			// Remove from the highest index down so earlier removals don't shift later ones.
			Collections.sort(mCheckedList, Collections.<Integer> reverseOrder());
			for (int sequence : mCheckedList) {
				// sequence is an unboxed int, so these calls remove by index, not by value.
				mAlbumPathList.remove(sequence);
				mAlbumList.remove(sequence);
			}

			mCheckedList.clear();
			this.notifyDataSetChanged();
		}

		/**
		 * Children are deleted first, because File.delete will not remove a directory that still
		 * has entries. listFiles returns null when the directory cannot be read.
		 */
		private void delete(File file) {
			if (file.isFile()) {
				file.delete();
				return;
			}

			if (file.isDirectory()) {
				File[] childFiles = file.listFiles();
				if (childFiles == null || childFiles.length == 0) {
					file.delete();
					return;
				}

				for (int i = 0; i < childFiles.length; i++) {
					delete(childFiles[i]);
				}
				file.delete();
			}
		}

		public void setCheckedPosition(int position) {
			// If exist, then remove. Otherwise, add.
			if (isPositionChecked(position)) {
				cancelCheckedPos(position);
			} else {
				mCheckedList.add(position);
			}
		}

		private boolean isPositionChecked(int position) {
			// The int is boxed, so contains compares values rather than indexes.
			return mCheckedList.contains(position);
		}

		private void cancelCheckedPos(int position) {
			// The value is looked up first, because remove(position) with an int would remove by
			// index instead.
			int i = mCheckedList.indexOf(position);
			if (NOT_FOUND != i) {
				mCheckedList.remove(i);
			}
		}

		public int getCount() {
			return mAlbumList.size();

		}

		public String getItem(int position) {
			return mAlbumList.get(position);
		}

		public long getItemId(int position) {
			// ArrayAdapter returns the position itself as the id.
			return super.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each redraw shows
			// the current marks and counts.
			View item = mInflater.inflate(mLayout, parent, false);
			TextView albumTitle = (TextView) item
					.findViewById(R.id.album_title);
			TextView albumCount = (TextView) item
					.findViewById(R.id.album_photo_count);
			TextView del = (TextView) item.findViewById(R.id.album_delete);
			if (isPositionChecked(position)) {
				del.setVisibility(TextView.VISIBLE);
			} else {
				del.setVisibility(TextView.INVISIBLE);
			}
			String albumString = mAlbumList.get(position);
			albumTitle.setText(albumString);
			albumCount.setText(String.valueOf(mAlbumMap.get(albumString)));
			return item;
		}
	}

	/**
	 * The dialog gets a fresh view each time, and initDialogView rebinds mNewAlbum to it, so
	 * onClick reads the open dialog's text.
	 */
	protected Dialog createDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog_folder_list);
		dialogContainer = inflater.inflate(
				R.layout.activity_image_album_list_dialog, null);
		this.initDialogView(dialogContainer);
		dialog.setCanceledOnTouchOutside(false);
		// This must run before addContentView, because window features cannot be requested once
		// content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int h = dm.heightPixels;
		int w = dm.widthPixels;
		// On a 1080x1920 screen the content is 864 wide and 768 high.
		params.height = (int) (h * 0.4f);
		params.width = (int) (w * 0.8f);
		dialog.addContentView(dialogContainer, params);
		return dialog;
	}

	protected void showDialog(Bundle args) {
		Dialog dialog = createDialog();
		mDialog = dialog;

		// onClick passes null, so no state is restored there.
		if (args != null) {
			dialog.onRestoreInstanceState(args);
		}

		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	private void initDialogView(View v) {
		mNewAlbum = (EditText) v.findViewById(R.id.edit_new_album);
		mPositiveButton = (Button) v.findViewById(R.id.positive_button);
		mNegativeButton = (Button) v.findViewById(R.id.negative_button);

		mPositiveButton.setOnClickListener(this);
		mNegativeButton.setOnClickListener(this);
	}
}
