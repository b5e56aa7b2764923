/*
 * Runs each image filter on a 16 by 16 bitmap, either flat mid-grey or a gradient, and checks
 * properties rather than exact pixels. These are mirror symmetry, warps confined to a radius, grey
 * output, per-channel arithmetic and vignetting. Each filter gets a freshly built bitmap because
 * some recycle or modify their input.
 */
package cn.quavitia.kxcamera.filters;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import cn.quavitia.kxcamera.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    private static final int N = 16;

    private static Bitmap make(boolean flat) {
        int[] p = new int[N * N];
        for (int i = 0; i < p.length; i++) {
            int x = i % N, y = i / N;
            // Multiplication binds before shifts, and shifts before the ORs, so red is x*16, green
            // y*16 and blue x*y & 255. For example, x = y = 15 gives 240, 240 and 225.
            p[i] = flat ? 0xFF808080 : 0xFF000000 | x * 16 << 16 | y * 16 << 8 | (x * y & 255);
        }
        Bitmap b = Bitmap.createBitmap(N, N, Bitmap.Config.ARGB_8888);
        b.setPixels(p, 0, N, 0, 0, N, N);
        return b;
    }

    private static int[] px(Bitmap b) {
        int[] p = new int[N * N];
        b.getPixels(p, 0, N, 0, 0, N, N);
        return p;
    }

    private static void assertGrey(int[] p) {
        for (int c : p) {
            // Grey means red and green both equal blue in every pixel.
            assertEquals(c >> 16 & 255, c & 255);
            assertEquals(c >> 8 & 255, c & 255);
        }
    }

    /** Pixels farther than r from (cx, cy) unchanged (r = 0: none checked); some pixel changed. */
    private static void assertWarp(Bitmap out, float cx, float cy, float r) {
        int[] a = px(make(false)), b = px(out);
        boolean changed = false;
        for (int i = 0; i < a.length; i++) {
            float dx = i % N - cx, dy = i / N - cy;
            // Compares with a fresh gradient: pixels outside the radius must be untouched, and at
            // least one pixel must differ.
            if (r > 0 && dx * dx + dy * dy > r * r) assertEquals(a[i], b[i]);
            changed |= a[i] != b[i];
        }
        assertTrue(changed);
    }

    @Test
    public void geometricEffects() {
        Bitmap in = make(false);
        int[] m = px(ImageFunnyFilter.getImageMirrorEffect(in, 0, true));
        // The true variant recycles its input.
        assertTrue(in.isRecycled());
        int[] f = px(ImageFunnyFilter.getImageMirrorEffect(make(false), 0, false));
        for (int i = 0; i < m.length; i++) {
            // j is i reflected across its row, so i = 0 pairs with 15.
            int j = i / N * N + N - 1 - i % N;
            assertEquals(m[i], m[j]);
            assertEquals(f[i], f[j]);
        }
        // The top-right pixel ends up black, the colour of the original top-left.
        assertEquals(0xFF000000, m[N - 1]);
        assertWarp(ImageFunnyFilter.getImagePinchEffect(make(false), 6, 1, 0.5f, 8, 8), 8, 8, 6);
        assertWarp(ImageFunnyFilter.getImageSphereEffect(make(false), 6, 1.5f), 8, 8, 6);
        assertWarp(ImageFunnyFilter.getImageDropEffect(make(false), 6, 8, 8, 2, 4, 0), 8, 8, 6);
        assertWarp(ImageFunnyFilter.getImageWaveEffect(make(false)), 0, 0, 0);
        assertWarp(ImageFunnyFilter.getImageMagicEffect(make(false), 3), 0, 0, 0);
        assertWarp(ImageFunnyFilter.getImageKaleidoscope(make(false)), 0, 0, 0);
    }

    @Test
    public void greyEffects() {
        // Flat grey has no edges, so relief leaves every pixel at 0xFF808080.
        for (int c : px(ImageFunnyFilter.getImageRelief(make(true)))) assertEquals(0xFF808080, c);
        int[] s = px(ImageFunnyFilter.getImageSketchEffect(make(false)));
        assertGrey(s);
        assertEquals(0xFFFFFFFF, px(ImageFunnyFilter.getImageSketchEffect(make(true)))[0]);
        Bitmap in = make(false);
        // Ink returns the same bitmap and greys it in place.
        assertSame(in, ImageFunnyFilter.getImageInkEffect(in));
        assertGrey(px(in));
        assertGrey(px(ImageLightFilter.getLightEffect(make(false), 0, new float[] {1, 1, 1})));
    }

    @Test
    public void colourEffects() {
        int[] a = px(make(false));
        int[] c = px(ImageLightFilter.getChannelEffect(make(false), new float[] {0.5f, 1, 2}));
        int[] h = px(ImageLightFilter.getHighlightEffect(make(false), 0.5f));
        for (int i = 0; i < a.length; i++) {
            // Factors 0.5, 1 and 2 halve red with rounding, keep green, and double blue clamped at
            // 255.
            assertEquals(Math.round((a[i] >> 16 & 255) * 0.5f), c[i] >> 16 & 255);
            assertEquals(a[i] >> 8 & 255, c[i] >> 8 & 255);
            assertEquals(Math.min(255, (a[i] & 255) * 2), c[i] & 255);
            for (int k = 0; k < 24; k += 8)
                assertEquals((a[i] >> k & 255) + (255 - (a[i] >> k & 255)) / 2f, h[i] >> k & 255, 1);
        }
        int[] l = px(ImageLomoFilter.getLomoEffect(make(true), 0.3f, 0.8f, new float[] {1, 1, 1}));
        // On flat grey the centre stays unchanged, while the corner's blue drops below 0x60 and
        // alpha stays opaque.
        assertEquals(0xFF808080, l[N / 2 * N + N / 2]);
        assertTrue((l[0] & 255) < 0x60);
        assertEquals(0xFF000000, l[0] & 0xFF000000);
    }

    @Test
    public void readsRawResource() {
        assertEquals("first line\nsecond line\n", RawResourceReader.readStringFromRawResource(
                RuntimeEnvironment.getApplication(), R.raw.sample_text));
    }
}
