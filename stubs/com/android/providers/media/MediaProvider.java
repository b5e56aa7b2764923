/*
 * Serves image, video and thumbnail rows under the "media" authority from an SQLite database
 * opened with a null name. That database lives only in memory and starts empty in each process,
 * unlike the platform provider's on-disk databases. URIs ending in an id are narrowed to that row,
 * and inserts fill bucket and display-name columns from _data.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Stand-in for the phone's MediaStore provider (authority "media"), which a desktop JVM lacks.
 * A small SQLite database of images, videos and image thumbnails; the start command and the tests
 * register it with Robolectric. Inserts fill the bucket columns from _data as the phone does.
 */
public class MediaProvider extends ContentProvider {
    private static final int IMAGES = 1, IMAGE_ID = 2, VIDEO = 3, VIDEO_ID = 4, THUMBS = 5,
            THUMB_ID = 6;
    private static final String[] TABLES = { null, "images", "images", "video", "video",
            "thumbnails", "thumbnails" };
    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER,"
            + " date_modified INTEGER, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
            + " mini_thumb_magic INTEGER, orientation INTEGER, width INTEGER, height INTEGER,"
            + " latitude DOUBLE, longitude DOUBLE, duration INTEGER, resolution TEXT";
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI("media", "*/images/media", IMAGES);
        sMatcher.addURI("media", "*/images/media/#", IMAGE_ID);
        sMatcher.addURI("media", "*/video/media", VIDEO);
        sMatcher.addURI("media", "*/video/media/#", VIDEO_ID);
        sMatcher.addURI("media", "*/images/thumbnails", THUMBS);
        sMatcher.addURI("media", "*/images/thumbnails/#", THUMB_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ")");
                db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ")");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, image_id INTEGER, kind INTEGER, width INTEGER,"
                        + " height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = sMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** Narrows the selection to the row of an item URI, with the id as a parameter. */
    private static String where(int code, String selection) {
        if (code % 2 == 1) {
            return selection;
        }
        return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] whereArgs(int code, Uri uri, String[] args) {
        if (code % 2 == 1) {
            return args;
        }
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = uri.getLastPathSegment();
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int code = match(uri);
        Cursor c = mHelper.getReadableDatabase().query(TABLES[code], projection,
                where(code, selection), whereArgs(code, uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        if (code == IMAGES || code == VIDEO) {
            return "vnd.android.cursor.dir/" + (code == IMAGES ? "image" : "video");
        }
        if (code == THUMBS || code == THUMB_ID) {
            return "image/jpeg";
        }
        Cursor c = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues v = new ContentValues(values);
        String data = v.getAsString(MediaStore.MediaColumns.DATA);
        if (code != THUMBS && data != null) {
            File parent = new File(data).getParentFile();
            if (!v.containsKey("bucket_id")) {
                v.put("bucket_id", String.valueOf(parent.toString().toLowerCase().hashCode()));
            }
            if (!v.containsKey("bucket_display_name")) {
                v.put("bucket_display_name", parent.getName());
            }
            if (!v.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(data).getName());
            }
        }
        if (code != THUMBS && !v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = mHelper.getWritableDatabase().insert(TABLES[code], null, v);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int n = mHelper.getWritableDatabase().update(TABLES[code], values, where(code, selection),
                whereArgs(code, uri, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int n = mHelper.getWritableDatabase().delete(TABLES[code], where(code, selection),
                whereArgs(code, uri, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    /** Opens the row's file for reading, so openInputStream works on a media Uri. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored and the file always opens read-only, whereas the
            // platform provider also opens media files for writing.
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }
}
