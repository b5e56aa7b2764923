/*
 * A RadioGroup that maps the checked radio button to a module index and reports a change to a
 * ModuleSwitchListener. The advanced button is handled separately: its click reports a settings
 * selection, and checking it is ignored. A module callback fires only when the new index differs
 * from mCurrentIndex, which changes only through setCurrentIndex.
 */
package cn.quavitia.kxcamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.quavitia.kxcamera.R;

public class ModuleSwitcher extends RadioGroup {
    @SuppressWarnings("unused")
    private static final String TAG = "KX_ModuleSwitcher";

    private ModuleSwitchListener mListener;
    public static final int PANORAMA_MODULE_INDEX = 0;
    public static final int HAZY_MODULE_INDEX = 1;
    public static final int PHOTO_MODULE_INDEX = 2;
    public static final int VIDEO_MODULE_INDEX = 3;

    private int mCurrentIndex = PHOTO_MODULE_INDEX;

    private RadioButton advancedSettings;

    public ModuleSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Runs from onFinishInflate because switcher_advanced must already be a child for findViewById
     * to return it.
     */
    private void init() {
        advancedSettings = (RadioButton) findViewById(R.id.switcher_advanced);
        setOnCheckedChangeListener(mOnCheckedChangeListener);
        advancedSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSettingsModuleSelected();
                }
            }
        });
    }

    public void setSwitchListener(ModuleSwitchListener listener) {
        mListener = listener;
    }

    public void setCurrentIndex(int index) {
        mCurrentIndex = index;

    }

    private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ids not listed, including -1 when the group is cleared, fall back to the photo
            // index.
            int newIndex = PHOTO_MODULE_INDEX;
            switch (checkedId) {
            case R.id.switcher_panorama:
                newIndex = PANORAMA_MODULE_INDEX;
                break;
            case R.id.switcher_photo:
                newIndex = PHOTO_MODULE_INDEX;
                break;
            case R.id.switcher_video:
                newIndex = VIDEO_MODULE_INDEX;
                break;
            case R.id.switcher_advanced:
                return;
            }
            // Example: with mCurrentIndex at 2 (photo), checking the video button gives 3, so
            // onModuleSelected(3) fires; checking photo again gives 2 and nothing fires.
            if (mCurrentIndex != newIndex && mListener != null) {
                mListener.onModuleSelected(newIndex);
            }
        }
    };

    public interface ModuleSwitchListener {
        public void onModuleSelected(int index);

        public void onSettingsModuleSelected();
    }

}
