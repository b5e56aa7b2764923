/*
 * Loads a list setting from resource arrays: display labels, stored values and per-entry icon ids,
 * plus the ring item sizes in pixels. filterUnsupported narrows the three parallel arrays to a
 * list of supported values. findSupportedDefaultValue then picks a value from whatever is left.
 * The getters return the arrays this object holds, not copies.
 */
package cn.quavitia.kxcamera;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A list setting shown as a SettingsPanel ring item: its entries, entry values and icons come from
 * arrays in res/values. filterUnsupported keeps what the open camera supports; when it supports
 * none, the entry values are null and the ring shows does_not_support_it.
 */
public class IconListPreference extends BasePreference {
    /**
     * mEntries, mEntryValues and mEntryIconIds are parallel: index i of each describes the same
     * choice, and filterUnsupported keeps them aligned by copying matching indices together.
     */
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private int[] mEntryIconIds;
    private final int mIconId;
    private final String mDefaultValue;
    private final float mSize;
    private final float mChildSize;
    private final float mPadding;

    public IconListPreference(Context context, String key, String title, int entriesId,
            int entryValuesId, int iconId, int entryIconsId, String defaultValue) {
        super(context, key, title);
        Resources res = context.getResources();
        mEntries = res.getTextArray(entriesId);
        mEntryValues = res.getTextArray(entryValuesId);
        TypedArray icons = res.obtainTypedArray(entryIconsId);
        mEntryIconIds = new int[icons.length()];
        for (int i = 0; i < mEntryIconIds.length; i++) {
            // getResourceId yields 0 for an item that is not a resource reference.
            mEntryIconIds[i] = icons.getResourceId(i, 0);
        }
        // The TypedArray goes back to the system here, so it must not be read after this line.
        icons.recycle();
        mIconId = iconId;
        mDefaultValue = defaultValue;
        // getDimension converts each size to pixels once, at construction.
        mSize = res.getDimension(R.dimen.settings_item_size);
        mChildSize = res.getDimension(R.dimen.settings_child_size);
        mPadding = res.getDimension(R.dimen.settings_item_padding);
    }

    /** Keeps the entries whose values are in supported; null supported means none. */
    public void filterUnsupported(List<String> supported) {
        if (supported == null || mEntryValues == null) {
            mEntryValues = null;
            return;
        }
        List<CharSequence> entries = new ArrayList<CharSequence>();
        List<CharSequence> values = new ArrayList<CharSequence>();
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < mEntryValues.length; i++) {
            // Values are matched by string and kept in their original order. For example, values
            // {auto, hdr, night} with supported [night, auto] keep indices 0 and 2, giving {auto,
            // night}.
            if (supported.contains(mEntryValues[i].toString())) {
                entries.add(mEntries[i]);
                values.add(mEntryValues[i]);
                icons.add(mEntryIconIds[i]);
            }
        }
        mEntries = entries.toArray(new CharSequence[0]);
        mEntryValues = values.isEmpty() ? null : values.toArray(new CharSequence[0]);
        // The icon ids are rebuilt only when at least one value was kept.
        if (!values.isEmpty()) {
            mEntryIconIds = new int[icons.size()];
            for (int i = 0; i < mEntryIconIds.length; i++) {
                mEntryIconIds[i] = icons.get(i);
            }
        }
    }

    /** The default value when it is among the entry values, else the first entry value. */
    public String findSupportedDefaultValue() {
        if (mEntryValues == null || mEntryValues.length == 0) {
            return null;
        }
        for (CharSequence value : mEntryValues) {
            if (value.toString().equals(mDefaultValue)) {
                return mDefaultValue;
            }
        }
        // For example, with default "auto" and remaining values {hdr, night}, the result is "hdr".
        return mEntryValues[0].toString();
    }

    /**
     * The array is returned as held, so changes by a caller are seen here too.
     */
    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public int[] getEntryIconIds() {
        return mEntryIconIds;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getIconBackgroundId() {
        return R.drawable.ring_item_bg;
    }

    public int getEntryIconBackgroundId() {
        return R.drawable.ring_item_bg;
    }

    public float getWidth() {
        return mSize;
    }

    public float getHeight() {
        return mSize;
    }

    public float getChildWidth() {
        return mChildSize;
    }

    public float getChildHeight() {
        return mChildSize;
    }

    public float getPadding() {
        return mPadding;
    }
}
