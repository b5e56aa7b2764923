/*
 * Applies a native lomo effect to the passed bitmap in place and returns the same object.
 */
package cn.quavitia.kxcamera.filters;

import android.graphics.Bitmap;

public class ImageLomoFilter {
    static {
        System.loadLibrary("jni_filters");
    }

    public static Bitmap getLomoEffect(Bitmap bitmap, float vRadius,
    		float vIntensity, float[] rgbChannelRatio) {
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
    	// vOffset is fixed at 0f, so callers control only vRadius, vIntensity and the channel
    	// ratios.
    	lomoEffect(bitmap, width, height, vRadius, vIntensity, 0f, rgbChannelRatio, true);
    	return bitmap;
    }
	private static native void lomoEffect(Bitmap bitmap, int width, int height, 
			float vRadius, float vIntensity, float vOffset, 
			float[] rgbChannelRatio, boolean inplace);

    
}
