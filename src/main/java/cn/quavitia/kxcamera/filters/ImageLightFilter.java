/*
 * Exposes three native colour adjustments that each work on the passed bitmap and return that same
 * object, with no new bitmap allocated and nothing recycled; the native code is loaded from the
 * same library name as the other filter classes.
 */
package cn.quavitia.kxcamera.filters;

import android.graphics.Bitmap;

public class ImageLightFilter {
    static {
        System.loadLibrary("jni_filters");
    }

    public static Bitmap getChannelEffect(Bitmap bitmap, float[] rgbChannelRatio) {
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
    	// The trailing true fills the native inplace flag, and the argument itself is returned as
    	// the result.
    	channelEffect(bitmap, width, height, rgbChannelRatio, true);
        return bitmap;
    }
	private static native void channelEffect(Bitmap bitmap, int width, int height, 
			float[] rgbChannelRatio, boolean inplace);
    
    
    public static Bitmap getLightEffect(Bitmap bitmap, float saturation, float[] rgbChannelRatio){
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
    	lightEffect(bitmap, width, height, saturation, rgbChannelRatio, true);
        return bitmap;
    }
	private static native void lightEffect(Bitmap bitmap, int width, int height, 
			float saturation, float[] rgbChannelRatio, boolean inplace);
    
    
    
    public static Bitmap getHighlightEffect(Bitmap bitmap, float v) {
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
    	highlightEffect(bitmap, width, height, v);
        return bitmap;
    }
	private static native void highlightEffect(Bitmap bitmap, int width,
			int height, float v);

	
}
