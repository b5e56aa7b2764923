/*
 * Wraps a set of native image effects behind static methods that each take a Bitmap and return a
 * Bitmap. Most wrappers read the source size, allocate a blank target of the same size and config,
 * pass target and source to the matching native routine, then recycle the source and return the
 * target, so the caller's bitmap must not be used afterwards. The ink wrapper differs: it hands
 * the one bitmap to native code and returns that same object without recycling it. Every native
 * routine comes from one shared library loaded when the class initializes.
 */
package cn.quavitia.kxcamera.filters;

import android.graphics.Bitmap;

public class ImageFunnyFilter {

	static {
        // Runs once when the class initializes; if the library can't be loaded, System.loadLibrary
        // throws UnsatisfiedLinkError and no method of this class can be used.
        System.loadLibrary("jni_filters");
    }

	
    /**
     * The five floats pass through unchanged to the native pinch routine, and the argument is
     * recycled only after that call returns.
     */
    public static Bitmap getImagePinchEffect(Bitmap bitmap, 
    		final float radius, final float angle, final float amount, 
    		final float centreX, final float centreY) {
    	
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        // The target copies the source's dimensions and pixel config, since each native routine
        // receives a single width and height for both bitmaps.
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        pinchEffect(target, bitmap, width, height, radius, angle,
        		amount, centreX, centreY);
        bitmap.recycle();
        return target;
    }
	/**
	 * Native signatures with two bitmaps take the target first and the source second, the order
	 * each wrapper passes them in.
	 */
	private static native void pinchEffect(Bitmap bitmap, Bitmap bitmapSource, int width, int height,
    		final float radius, final float angle, final float amount, 
    		final float centreX, final float centreY);
    
    
    
    public static Bitmap getImageWaveEffect(Bitmap bitmap) {
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        waveEffect(target, bitmap, width, height);
        bitmap.recycle();
        
        return target;
    }
    private static native void waveEffect(Bitmap bitmap, Bitmap bitmapSource,
			int width, int height);


     public static Bitmap getImageSphereEffect(Bitmap bitmap, final float radius, final float refraction){
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        sphereEffect(target, bitmap, width, height, radius, refraction);
        
        bitmap.recycle();
        return target;
     }
	private static native void sphereEffect(Bitmap bitmap, Bitmap bitmapSource, 
			int width, int height, final float radius, 
			final float refraction);
     
     
      public static Bitmap getImageMagicEffect(Bitmap bitmap, final float magic_radius){
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        magicEffect(target, bitmap, width, height,magic_radius);
        
        bitmap.recycle();
        return target;
     }
	private static native void magicEffect(Bitmap bitmap, Bitmap bitmapSource, int width,
			int height, final float magic_radius);
     
	
	 /**
	  * All six float parameters are forwarded in declaration order, after the two bitmaps and the
	  * size.
	  */
	 public static Bitmap getImageDropEffect(Bitmap bitmap, final float radius, final float centreX,
			 final float centreY, final float amplitude, final float wavelength, final float phase){
	    	int width = bitmap.getWidth();
	    	int height = bitmap.getHeight();
	        Bitmap target = Bitmap.createBitmap(width, height, 
	        		bitmap.getConfig());
	        dropEffect(target, bitmap, width, height, radius, centreX, centreY, amplitude, wavelength, phase);
	        
	        bitmap.recycle();
	        return target;
	     }

	private static native void dropEffect(Bitmap target, Bitmap bitmap, 
			int width, int height, final float radius, final float centreX, final float centreY, 
			final float amplitude, final float wavelength, final float phase);

     
	public static Bitmap getImageMirrorEffect(Bitmap bitmap, int surfaceRotation, boolean doFlip) {
		int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        mirrorEffect(target, bitmap, width, height, doFlip);
        bitmap.recycle();
        return target;
	}
	private static native void mirrorEffect(Bitmap bitmap, Bitmap bitmapSource,
			int width, int height, boolean mirror);
	
	
	public static Bitmap getImageSketchEffect(Bitmap bitmap) {
		int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        sketchEffect(target, bitmap, width, height);
        bitmap.recycle();
        return target;
	}

	private static native void sketchEffect(Bitmap result, Bitmap source,
			int width, int height);
	
	
	
	/**
	 * No target is allocated and nothing is recycled here; the native call works on the passed
	 * bitmap, and the same reference is returned.
	 */
	public static Bitmap getImageInkEffect(Bitmap bitmap){
		int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
    	inkEffect(bitmap, width, height);
    	
        return bitmap;
	}

	private static native void inkEffect(Bitmap bitmap, int width, int height);

	public static Bitmap getImageRelief(Bitmap bitmap) {
		int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        reliefEffect(target, bitmap, width, height);
        bitmap.recycle();
        return target;
	}

	private static native void reliefEffect(Bitmap target, Bitmap source,
			int width, int height);

	@Deprecated
	public static Bitmap getImageKaleidoscope(Bitmap bitmap) {
		int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(width, height, 
        		bitmap.getConfig());
        // Fixed values fill the native parameters in order, n=3, angle=3.14f, x=0f, y=0.5f,
        // bx=0.5f, by=100f, so no caller input reaches them.
        kaleidoscopeEffect(target, bitmap, width, height, 3, 3.14f, 0f, 0.5f, 0.5f, 100f);
        bitmap.recycle();
        return target;
	}

	private static native void kaleidoscopeEffect(Bitmap target, Bitmap source,
			int width, int height, int n, float angle, float x, float y,
			float bx, float by);
}
