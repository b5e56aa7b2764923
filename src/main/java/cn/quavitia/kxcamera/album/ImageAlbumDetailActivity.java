/*
 * Shows, as a grid, every MediaStore image whose bucket display name equals the name passed in the
 * launching intent, and lets the user open or delete them. Grid cells are built by the inner
 * CursorAdapter, which prefers the system thumbnail file and falls back to a downsampled decode of
 * the original. Decodes run one at a time on a lazily created executor, reach the ImageView
 * through a main-thread Handler, and are kept in an LruCache keyed by file path. cancelTask
 * discards the executor before a deletion or on destroy, and getThreadPool builds a new one on the
 * next load.
 */
package cn.quavitia.kxcamera.album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.quavitia.kxcamera.CameraActivity;
import cn.quavitia.kxcamera.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;
import net.youmi.android.spot.SpotManager;

public class ImageAlbumDetailActivity extends Activity implements OnClickListener, OnItemClickListener {
    private static final String TAG = "ImageAlbumDetailActivity";
    
    private ImageButton mReturnButton;
    private ImageButton mChoiceButton;
    private ImageButton mCameraButton;
    private GridView mAlbumDetailView;
    private ImageAdapter mAdapter;
    private Cursor mMainCursor;
    /**
     * When true, bindView shows each cell's delete button and a tap deletes the image instead of
     * opening it; onClick and onBackPressed flip it back and rebind.
     */
    private boolean deleteMode = false;
    /**
     * Shared by the adapter's UI-thread lookups and the worker thread's inserts; keys are file
     * paths, either a thumbnail path or the original image path.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Stays null when no album name arrives; the code reads column 0 as _ID and column 1 as DATA,
     * so this order must be kept.
     */
    private String[] imageColumns = null; 
    
    /**
     * Created on first use by getThreadPool and dropped by cancelTask.
     */
    private ExecutorService mThreadPool = null;
    
    private String mAlbumName; // Display Name
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_album_detail);
        
        // Get the album name
        mAlbumName = getIntent().getStringExtra(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        
        // Initialize the memory cache
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // One eighth of the heap limit, in KB: a 64 MB limit gives 65536 KB and a cache of 8192
        // KB.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) { //in KB
                // Matches the KB unit of cacheSize, so the cache evicts once the total bitmap
                // bytes pass that budget.
                return bitmap.getByteCount() / 1024;
            }
        };
        
        // Query the MediaStore
        if (mAlbumName != null) {
            imageColumns = new String[] { ImageColumns._ID, ImageColumns.DATA , ImageColumns.BUCKET_ID,
                    ImageColumns.BUCKET_DISPLAY_NAME,ImageColumns.MINI_THUMB_MAGIC};
            // No sort order is passed, so rows come in the provider's default order; the same
            // query is repeated after each deletion.
            mMainCursor = this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME +"=?",
                    new String[] { mAlbumName }, null);
        }
        
        //Bind Data
        mAdapter = new ImageAdapter(this, mMainCursor, R.layout.album_detail_item);
        // The cache must already exist here, since the adapter reads it while building cells.
        mAlbumDetailView = (GridView) findViewById(R.id.album_detail);
        mAlbumDetailView.setAdapter(mAdapter);
        mAlbumDetailView.setOnItemClickListener(this);
        
        // Get Views
        mReturnButton = (ImageButton) findViewById(R.id.album_detail_return);
        mCameraButton = (ImageButton) findViewById(R.id.album_detail_camera);
        mChoiceButton = (ImageButton) findViewById(R.id.album_detail_choice);
        mReturnButton.setOnClickListener(this);
        mCameraButton.setOnClickListener(this);
        mChoiceButton.setOnClickListener(this);
        
        // 加载插屏广告
        SpotManager.getInstance(this).loadSpotAds();

        // 创建广告条
        AdView adView = new AdView(this, AdSize.FIT_SCREEN);

        // 获取要嵌入广告条的布局
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adview);

        // 将广告条加入到布局中
        adLayout.addView(adView);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 通过得到Position得到当前position的Cursor
        if (deleteMode) {
            // Rows map one-to-one to grid positions because the adapter is backed by this same
            // cursor.
            if (!mMainCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            
            // Get Delete _id and path
            int contentId = mMainCursor.getInt(0);
            // Column 1 is DATA, the file path on storage.
            String path = mMainCursor.getString(1);
            
            Log.d(TAG, "onClick"+contentId+"path"+path);
            
            // 删除之前停止获取缩略图的操作
            cancelTask();
            // Shown rows lose their queued decodes too, so they are built and loaded afresh.
            for (int i = 0; i < mAlbumDetailView.getChildCount(); i++) {
                // -1 can never match an _ID, so getView treats each shown cell as stale and
                // inflates and loads a new one.
                mAlbumDetailView.getChildAt(i).setTag(-1);
            }

            // Delete from MediaStore
            ContentResolver cr = this.getContentResolver();
            // The row is removed first; the requery below then no longer returns it, even if the
            // file removal that follows fails.
            cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.ImageColumns._ID + "=?",
                    new String[] { contentId + "" });
            
            // Delete from file data
            File f = new File(path);
            // Only a regular file is removed; a missing path or a directory leaves the disk
            // untouched.
            if (f.exists() && f.isFile()) {
                f.delete();
            }
            
            // 重新查询数据库
            mMainCursor = this.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME +"=?",
                    new String[] { mAlbumName }, null);
            // Closes the previous cursor.
            mAdapter.changeCursor(mMainCursor);
            
            // Makes the grid re-request its cells against the new row set.
            mAdapter.notifyDataSetChanged();
        } else {
            // Go to the new activity
            if (!mMainCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            // Opens the original file, not the thumbnail, in any app that handles the ACTION_VIEW
            // intent for an image type.
            String path = mMainCursor.getString(1);
            File file = new File(path);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.album_detail_return:
            // Routed through onBackPressed so that, in delete mode, the button only leaves delete
            // mode.
            onBackPressed();
            break;
        case R.id.album_detail_camera:
            // The caller receives RES_CODE_FINISH_IN_BACKGROUND. REORDER_TO_FRONT brings an existing
            // CameraActivity forward instead of stacking a new one.
            setResult(ImageAlbumListActivity.RES_CODE_FINISH_IN_BACKGROUND);
            this.finish();
            Intent albumIntent = new Intent(this, CameraActivity.class);
            albumIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(albumIntent);
            break;
        case R.id.album_detail_choice:
            // Each press flips the mode and swaps the button icon between choice and ok.
            if (deleteMode) {
                // 切换原始模式
                deleteMode = false;
                mChoiceButton.setImageResource(R.drawable.kx_btn_choice);
                // Invalidating forces every visible cell through bindView again, which updates the
                // delete button visibility.
                mAdapter.notifyDataSetInvalidated();
            } else {
                // 进入删除模式
                deleteMode = true;
                mChoiceButton.setImageResource(R.drawable.kx_btn_ok);
                mAdapter.notifyDataSetInvalidated();
            }
            break;
        default:
            break;
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // The first back press in delete mode only leaves that mode; only a second press leaves
        // the activity.
        if (deleteMode) {
            deleteMode = false;
            mChoiceButton.setImageResource(R.drawable.kx_btn_choice);
            mAdapter.notifyDataSetInvalidated();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Stops pending decodes before the adapter and its cursor go away, then changeCursor(null)
        // closes the current cursor.
        cancelTask();
        mAdapter.changeCursor(null);
        super.onDestroy();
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
     * Single worker thread, so thumbnails decode in the order their cells were built.
     */
    public ExecutorService getThreadPool() {
        if (mThreadPool == null) {
            synchronized (ExecutorService.class) {
                if (mThreadPool == null) {
                    mThreadPool = Executors.newFixedThreadPool(1);
                }
            }
        }
        return mThreadPool;
    }
    
    /**
     * shutdownNow drops queued decodes and interrupts the running one; clearing the field lets the
     * next load start a new pool.
     */
    public synchronized void cancelTask() {
        if (mThreadPool != null) {
            mThreadPool.shutdownNow();
            mThreadPool = null;
        }
    }
    
    /**
     * A null key is ignored rather than passed to LruCache, which rejects null keys; if the key is
     * already cached the existing bitmap is kept.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        synchronized(mMemoryCache) {
            if (key == null) {
                return;
            }
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }
  
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
    
    /**
     * 在线程池中异步解码图片，完成后显示到ImageView并加入LruCache缓存。
     * 
     * @param pathName
     *            图片文件路径
     * @param imageView
     *            要显示图片的ImageView
     * @param isThumbnail
     *            是否为缩略图（缩略图不再压缩）
     */  
    private void loadBitmap(final String pathName, final ImageView imageView, final boolean isThumbnail) {
        // The task can outlive the cell, so only a weak reference is kept and the view may be
        // collected before the result arrives.
        final WeakReference<ImageView> imageViewReference = new WeakReference<ImageView>(
                imageView);
        
        // Created on the calling thread, the UI thread in newView, so handleMessage sets the
        // bitmap on that thread's looper.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {  
              super.handleMessage(msg); 
              ImageView imageView = imageViewReference.get();
              if (imageView != null) {
                  imageView.setImageBitmap((Bitmap) msg.obj);
              }
            }  
        };
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {  
                // Lower priority keeps decoding from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // 压缩图片
                Bitmap bitmap = decodeSampledBitmapFromResource(pathName, 500, 500, isThumbnail);
                // decodeFile returns null for an unreadable or missing file; such paths are
                // neither shown nor cached, so the next build of that cell tries again.
                if (bitmap != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                    // Cached after posting, so a cell built again for the same path uses the
                    // stored bitmap instead of queuing another decode.
                    addBitmapToMemoryCache(pathName, bitmap);
                }
            }  
        });  
    }
    
    /**
     * 根据计算得到的inSampleSize，得到压缩后图片
     */  
    public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth, int reqHeight, boolean isThumbnail) {
        // Thumbnails are decoded with default options at full size; only originals get the bounds
        // pass and sampling.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (!isThumbnail) {
            // 通过设置inJustDecodeBounds为true，只读取图片大小而不会将其加载到内存中。  
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);  
            // 调用上面定义的方法计算inSampleSize值  
            options.inSampleSize = calculateInSampleSize(options, reqWidth,reqHeight);  
            // 使用获取到的inSampleSize值再次解析图片  
            options.inJustDecodeBounds = false; 
        }
 
        // With inJustDecodeBounds reset to false this pass allocates the bitmap, 1/inSampleSize of
        // the source in each dimension.
        return BitmapFactory.decodeFile(pathName, options);  
    }
    
    /**
     * 根据传入的宽和高，和实际图片的宽和高计算出缩放
     */  
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,int reqHeight) { 
        // 源图片的高度和宽度
        final int height = options.outHeight;  
        final int width = options.outWidth;  
        int inSampleSize = 1;  
        // Example: a 4000x3000 source with a 500x500 target gives halves 2000 and 1500; the factor
        // goes 1 to 2 to 4, then 1500/4=375 is not above 500, so 4 is returned and the decode is
        // 1000x750.
        if (height > reqHeight || width > reqWidth) {  
            // 实际宽高的一半
            final int heightRatio = height / 2;  
            final int widthRatio = width / 2;  
            // 取最大的2的幂作为inSampleSize，保证压缩后的宽和高都不小于目标宽高
            while ((heightRatio / inSampleSize) > reqHeight && (widthRatio / inSampleSize) > reqWidth) {  
                inSampleSize *= 2;  
            }  
        }  
        return inSampleSize;  
    }
    
    /**
     * Builds one grid cell per cursor row and tags it with the row's _ID so getView can tell
     * whether a recycled cell still shows the same image.
     */
    public class ImageAdapter extends CursorAdapter {

        private int mLayout;
        
        private Context mContext;
        
        private LayoutInflater mInflater;
        
        public ImageAdapter(Context context, Cursor c, int layout) {
            // The true flag makes the adapter requery when the provider reports a change.
            super(context, c, true);
            this.mContext = context;
            this.mLayout = layout;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.album_detail_item_delete);
            // Only visibility is set here; the image is loaded once, in newView.
            if (deleteMode) {
                deleteButton.setVisibility(View.VISIBLE);
                // A focusable button inside a cell would take the touch, so the grid's item click
                // would not fire.
                deleteButton.setFocusable(false);
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Moved here because the tag check below reads _ID before CursorAdapter moves the
            // cursor itself.
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
            
            View v;
            int imageID = mCursor.getInt(0);
            // A recycled cell tagged with another image (or with -1 after a deletion) is
            // discarded, so the image is looked up and loaded for this row instead of reusing the
            // old bitmap.
            if (convertView != null && (Integer) convertView.getTag() != imageID) {
                v = newView(mContext, mCursor, parent);
                bindView(v, mContext, mCursor);
            } else {
                // Covers a null convertView, where CursorAdapter calls newView then bindView, and
                // a matching tag, where it only rebinds and keeps the loaded image.
                v = super.getView(position, convertView, parent);
            }
            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(mLayout, parent, false);
            int imageID = cursor.getInt(0);
            view.setTag(imageID);

            String path = null;
            // One query to the thumbnails table per new cell, matching on the image's _ID.
            Cursor tmpCursor = getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, null,
                    Images.Thumbnails.IMAGE_ID + "=?", new String[] { imageID + "" }, null);

            if (tmpCursor.moveToFirst()) {
                // Thumbnail already exists.
                int columnIndex = tmpCursor.getColumnIndex(Images.Thumbnails.DATA);
                path = tmpCursor.getString(columnIndex);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.album_detail_item_image);
            boolean isThumbnail = true;
            // FAIL TO FIND THUMBNAIL
            if (path == null) {
                // With no thumbnail row, the original is decoded with sampling to about 500x500.
                path = cursor.getString(1);
                isThumbnail = false;
            }
            // load bitmap
            Bitmap bitmap = getBitmapFromMemCache(path);
            // A cache hit is shown at once; a miss queues an asynchronous decode and leaves the
            // cell's layout default until it finishes.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                loadBitmap(path, imageView, isThumbnail);
            }
            // Closed whether or not a thumbnail row was found; only the path string is kept from
            // it.
            tmpCursor.close();
            return view;
        }
    }
}
