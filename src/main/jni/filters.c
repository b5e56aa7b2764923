/*
 * Native side of ImageFunnyFilter, ImageLightFilter and ImageLomoFilter.
 * Pixels are ARGB ints moved through Bitmap.getPixels / Bitmap.setPixels.
 * Alpha is always kept.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define PI 3.14159265f

/* Reads all pixels of bitmap into a malloc'd array, NULL on a pending exception. */
static jint *get_pixels(JNIEnv *env, jobject bitmap, int w, int h)
{
	jintArray arr = (*env)->NewIntArray(env, w * h);
	jint *p;
	if (arr == NULL)
		return NULL;
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, bitmap), "getPixels", "([IIIIIII)V"),
			arr, 0, w, 0, 0, w, h);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	p = malloc(sizeof(jint) * w * h);
	(*env)->GetIntArrayRegion(env, arr, 0, w * h, p);
	(*env)->DeleteLocalRef(env, arr);
	return p;
}

/* Writes pixels back into bitmap and frees them. */
static void put_pixels(JNIEnv *env, jobject bitmap, jint *p, int w, int h)
{
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (arr != NULL) {
		(*env)->SetIntArrayRegion(env, arr, 0, w * h, p);
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env,
				(*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V"),
				arr, 0, w, 0, 0, w, h);
		(*env)->DeleteLocalRef(env, arr);
	}
	free(p);
}

static float clampf(float v, float lo, float hi)
{
	if (!(v > lo))	/* also catches NaN */
		return lo;
	return v > hi ? hi : v;
}

/* Packs r, g, b (clamped to 0..255) with the alpha of p. */
static jint rgb(jint p, float r, float g, float b)
{
	return (jint)(((unsigned)p & 0xff000000u)
			| (unsigned)(clampf(r, 0, 255) + 0.5f) << 16
			| (unsigned)(clampf(g, 0, 255) + 0.5f) << 8
			| (unsigned)(clampf(b, 0, 255) + 0.5f));
}

#define R(p) ((int)((unsigned)(p) >> 16 & 255))
#define G(p) ((int)((unsigned)(p) >> 8 & 255))
#define B(p) ((int)((unsigned)(p) & 255))

static int lum(jint p)
{
	return (299 * R(p) + 587 * G(p) + 114 * B(p)) / 1000;
}

/* Luminance of every pixel. */
static int *grey_map(const jint *s, int n)
{
	int *g = malloc(sizeof(int) * n), i;
	for (i = 0; i < n; i++)
		g[i] = lum(s[i]);
	return g;
}

/* g at (x, y) with coordinates clamped to the image. */
static int at(const int *g, int w, int h, int x, int y)
{
	x = x < 0 ? 0 : x >= w ? w - 1 : x;
	y = y < 0 ? 0 : y >= h ? h - 1 : y;
	return g[y * w + x];
}

/* Bilinear sample of s at (x, y), clamped to the edges. */
static jint sample(const jint *s, int w, int h, float x, float y)
{
	int x0, y0, x1, y1, i;
	float fx, fy, a, b;
	unsigned r = 0, p00, p01, p10, p11;

	x = clampf(x, 0, w - 1);
	y = clampf(y, 0, h - 1);
	x0 = (int)x;
	y0 = (int)y;
	fx = x - x0;
	fy = y - y0;
	x1 = x0 + 1 < w ? x0 + 1 : x0;
	y1 = y0 + 1 < h ? y0 + 1 : y0;
	p00 = s[y0 * w + x0];
	p01 = s[y0 * w + x1];
	p10 = s[y1 * w + x0];
	p11 = s[y1 * w + x1];
	for (i = 0; i < 32; i += 8) {
		a = (p00 >> i & 255) * (1 - fx) + (p01 >> i & 255) * fx;
		b = (p10 >> i & 255) * (1 - fx) + (p11 >> i & 255) * fx;
		r |= (unsigned)(a * (1 - fy) + b * fy + 0.5f) << i;
	}
	return (jint)r;
}

/* Maps a target pixel (x, y) to the source point (*sx, *sy) it is taken from. */
typedef void (*map_fn)(float x, float y, float *sx, float *sy, const float *p);

/* Fills dst from src by inverse mapping. */
static void warp(JNIEnv *env, jobject dst, jobject src, int w, int h,
		map_fn map, const float *p)
{
	jint *s = get_pixels(env, src, w, h), *d;
	float sx, sy;
	int x, y;

	if (s == NULL)
		return;
	d = malloc(sizeof(jint) * w * h);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			map(x, y, &sx, &sy, p);
			d[y * w + x] = sample(s, w, h, sx, sy);
		}
	free(s);
	put_pixels(env, dst, d, w, h);
}

/* p: radius, angle, amount, centreX, centreY */
static void pinch_map(float x, float y, float *sx, float *sy, const float *p)
{
	float dx = x - p[3], dy = y - p[4], d = dx * dx + dy * dy, r2 = p[0] * p[0];
	float dist, k, a;

	*sx = x;
	*sy = y;
	if (d >= r2 || d == 0)
		return;
	dist = sqrtf(d / r2);
	k = powf(sinf(PI / 2 * dist), -p[2]);
	dx *= k;
	dy *= k;
	a = p[1] * (1 - dist) * (1 - dist);
	*sx = p[3] + cosf(a) * dx - sinf(a) * dy;
	*sy = p[4] + sinf(a) * dx + cosf(a) * dy;
}

/* p: amplitude, wavelength */
static void wave_map(float x, float y, float *sx, float *sy, const float *p)
{
	*sx = x + p[0] * sinf(2 * PI * y / p[1]);
	*sy = y + p[0] * sinf(2 * PI * x / p[1]);
}

/* p: radius, refraction, centre x, centre y */
static void sphere_map(float x, float y, float *sx, float *sy, const float *p)
{
	float dx = x - p[2], dy = y - p[3], r2 = p[0] * p[0], d = dx * dx + dy * dy;
	float z, nx, ny, nz, eta, c, k, tx, ty, tz;

	*sx = x;
	*sy = y;
	if (d >= r2)
		return;
	/* view ray (0,0,-1) refracted at the sphere surface, followed down to z = 0 */
	z = sqrtf(r2 - d);
	nx = dx / p[0];
	ny = dy / p[0];
	nz = z / p[0];
	eta = 1 / p[1];
	c = nz;
	k = 1 - eta * eta * (1 - c * c);
	if (k < 0)
		return;
	k = eta * c - sqrtf(k);
	tx = k * nx;
	ty = k * ny;
	tz = -eta + k * nz;
	if (tz >= 0)
		return;
	*sx = x - tx * z / tz;
	*sy = y - ty * z / tz;
}

static unsigned hash(unsigned v)
{
	v ^= v >> 16;
	v *= 0x7feb352du;
	v ^= v >> 15;
	v *= 0x846ca68bu;
	v ^= v >> 16;
	return v;
}

/* p: radius, width; frosted glass: a pixel from a hashed offset within radius */
static void magic_map(float x, float y, float *sx, float *sy, const float *p)
{
	unsigned k = hash((unsigned)(y * p[1] + x));
	*sx = x + floorf(((k & 0xffff) / 32767.5f - 1) * p[0] + 0.5f);
	*sy = y + floorf(((k >> 16) / 32767.5f - 1) * p[0] + 0.5f);
}

/* p: radius, centreX, centreY, amplitude, wavelength, phase */
static void drop_map(float x, float y, float *sx, float *sy, const float *p)
{
	float dx = x - p[1], dy = y - p[2], d = sqrtf(dx * dx + dy * dy), a;

	*sx = x;
	*sy = y;
	if (d >= p[0] || d == 0)
		return;
	a = p[3] * sinf(d / p[4] * 2 * PI - p[5]) * (1 - d / p[0]);
	*sx = x + dx / d * a;
	*sy = y + dy / d * a;
}

/*
 * p: sides, angle, angle2, centre x, centre y, radius.
 * The plane about the centre is cut into 2*sides wedges whose mirror lines are
 * rotated by angle; each wedge shows the source wedge starting at angle2.
 * Beyond radius the distance is reflected back, so the pattern repeats.
 */
static void kaleido_map(float x, float y, float *sx, float *sy, const float *p)
{
	float dx = x - p[3], dy = y - p[4], r = sqrtf(dx * dx + dy * dy);
	float seg = PI / p[0], a = atan2f(dy, dx) - p[1], t;

	a = fmodf(a, 2 * seg);
	if (a < 0)
		a += 2 * seg;
	if (a > seg)
		a = 2 * seg - a;
	a += p[2];
	t = fmodf(r / p[5], 2);
	r = (t > 1 ? 2 - t : t) * p[5];
	*sx = p[3] + r * cosf(a);
	*sy = p[4] + r * sinf(a);
}

#define FUNNY(name) Java_cn_quavitia_kxcamera_filters_ImageFunnyFilter_##name
#define LIGHT(name) Java_cn_quavitia_kxcamera_filters_ImageLightFilter_##name

JNIEXPORT void JNICALL FUNNY(pinchEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h, jfloat radius, jfloat angle, jfloat amount,
		jfloat centreX, jfloat centreY)
{
	float p[] = { radius, angle, amount, centreX, centreY };
	warp(env, target, src, w, h, pinch_map, p);
}

JNIEXPORT void JNICALL FUNNY(waveEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h)
{
	int m = w < h ? w : h;
	float p[] = { m / 40.0f + 1, m / 5.0f + 1 };
	warp(env, target, src, w, h, wave_map, p);
}

JNIEXPORT void JNICALL FUNNY(sphereEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h, jfloat radius, jfloat refraction)
{
	float p[] = { radius, refraction, w / 2.0f, h / 2.0f };
	warp(env, target, src, w, h, sphere_map, p);
}

JNIEXPORT void JNICALL FUNNY(magicEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h, jfloat radius)
{
	float p[] = { radius, w };
	warp(env, target, src, w, h, magic_map, p);
}

JNIEXPORT void JNICALL FUNNY(dropEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h, jfloat radius, jfloat centreX, jfloat centreY,
		jfloat amplitude, jfloat wavelength, jfloat phase)
{
	float p[] = { radius, centreX, centreY, amplitude, wavelength, phase };
	warp(env, target, src, w, h, drop_map, p);
}

JNIEXPORT void JNICALL FUNNY(kaleidoscopeEffect)(JNIEnv *env, jclass cls,
		jobject target, jobject src, jint w, jint h, jint n, jfloat angle,
		jfloat x, jfloat y, jfloat bx, jfloat by)
{
	/* n sides, angle, angle2 = x, centre = (y * w, bx * h), radius = by */
	float p[] = { n, angle, x, y * w, bx * h, by };
	warp(env, target, src, w, h, kaleido_map, p);
}

/* mirror: left half onto the right half, else right half onto the left */
JNIEXPORT void JNICALL FUNNY(mirrorEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h, jboolean mirror)
{
	jint *s = get_pixels(env, src, w, h), *d;
	int x, y;

	if (s == NULL)
		return;
	d = malloc(sizeof(jint) * w * h);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			d[y * w + x] = s[y * w + ((x < w / 2) == !!mirror ? x : w - 1 - x)];
	free(s);
	put_pixels(env, target, d, w, h);
}

/* Pencil sketch: grey, inverted and blurred, colour-dodged over the grey. */
JNIEXPORT void JNICALL FUNNY(sketchEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h)
{
	jint *s = get_pixels(env, src, w, h);
	int *g, x, y, i, j, sum, v;

	if (s == NULL)
		return;
	g = grey_map(s, w * h);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			sum = 0;
			for (j = -2; j <= 2; j++)
				for (i = -2; i <= 2; i++)
					sum += 255 - at(g, w, h, x + i, y + j);
			sum /= 25;
			v = sum >= 255 ? 255 : g[y * w + x] * 255 / (255 - sum);
			s[y * w + x] = rgb(s[y * w + x], v, v, v);
		}
	free(g);
	put_pixels(env, target, s, w, h);
}

/* Ink: grey darkened by the Sobel edge strength, then a hard contrast curve. */
JNIEXPORT void JNICALL FUNNY(inkEffect)(JNIEnv *env, jclass cls, jobject bitmap,
		jint w, jint h)
{
	jint *s = get_pixels(env, bitmap, w, h);
	int *g, x, y, gx, gy;
	float v;

	if (s == NULL)
		return;
	g = grey_map(s, w * h);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			gx = at(g, w, h, x + 1, y - 1) + 2 * at(g, w, h, x + 1, y) + at(g, w, h, x + 1, y + 1)
				- at(g, w, h, x - 1, y - 1) - 2 * at(g, w, h, x - 1, y) - at(g, w, h, x - 1, y + 1);
			gy = at(g, w, h, x - 1, y + 1) + 2 * at(g, w, h, x, y + 1) + at(g, w, h, x + 1, y + 1)
				- at(g, w, h, x - 1, y - 1) - 2 * at(g, w, h, x, y - 1) - at(g, w, h, x + 1, y - 1);
			v = clampf(g[y * w + x] - sqrtf(gx * gx + gy * gy) / 2, 0, 255);
			v = (v - 128) * 2 + 128;
			s[y * w + x] = rgb(s[y * w + x], v, v, v);
		}
	free(g);
	put_pixels(env, bitmap, s, w, h);
}

/* Emboss: grey difference to the up-left neighbour around 128. */
JNIEXPORT void JNICALL FUNNY(reliefEffect)(JNIEnv *env, jclass cls, jobject target,
		jobject src, jint w, jint h)
{
	jint *s = get_pixels(env, src, w, h);
	int *g, x, y, v;

	if (s == NULL)
		return;
	g = grey_map(s, w * h);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			v = g[y * w + x] - at(g, w, h, x - 1, y - 1) + 128;
			s[y * w + x] = rgb(s[y * w + x], v, v, v);
		}
	free(g);
	put_pixels(env, target, s, w, h);
}

/*
 * Shared by the in-place colour filters: optional saturation change about the
 * luminance, vignette darkening (lomo), then channel ratios.
 */
static void colour(JNIEnv *env, jobject bitmap, int w, int h, float sat,
		float vRadius, float vIntensity, float vOffset, jfloatArray ratio)
{
	jint *s = get_pixels(env, bitmap, w, h);
	jfloat *k;
	float r, g, b, l, f, t, cx = w / 2.0f, cy = h / 2.0f;
	float half = sqrtf(cx * cx + cy * cy);
	int x, y;
	jint p;

	if (s == NULL)
		return;
	k = (*env)->GetFloatArrayElements(env, ratio, NULL);
	if (k == NULL) {
		free(s);
		return;
	}
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			p = s[y * w + x];
			l = lum(p);
			r = l + (R(p) - l) * sat;
			g = l + (G(p) - l) * sat;
			b = l + (B(p) - l) * sat;
			f = 1;
			if (vIntensity != 0 && vRadius < 1) {
				t = ((hypotf(x + 0.5f - cx, y + 0.5f - cy) / half) - vRadius) / (1 - vRadius);
				t = clampf(t, 0, 1);
				f = clampf(1 + (vOffset - vIntensity) * t * t, 0, 2);
			}
			s[y * w + x] = rgb(p, clampf(r, 0, 255) * f * k[0],
					clampf(g, 0, 255) * f * k[1], clampf(b, 0, 255) * f * k[2]);
		}
	(*env)->ReleaseFloatArrayElements(env, ratio, k, JNI_ABORT);
	put_pixels(env, bitmap, s, w, h);
}

JNIEXPORT void JNICALL LIGHT(channelEffect)(JNIEnv *env, jclass cls, jobject bitmap,
		jint w, jint h, jfloatArray ratio, jboolean inplace)
{
	colour(env, bitmap, w, h, 1, 1, 0, 0, ratio);
}

JNIEXPORT void JNICALL LIGHT(lightEffect)(JNIEnv *env, jclass cls, jobject bitmap,
		jint w, jint h, jfloat saturation, jfloatArray ratio, jboolean inplace)
{
	colour(env, bitmap, w, h, saturation, 1, 0, 0, ratio);
}

/* Brighten: each channel moves towards 255 by the fraction v. */
JNIEXPORT void JNICALL LIGHT(highlightEffect)(JNIEnv *env, jclass cls, jobject bitmap,
		jint w, jint h, jfloat v)
{
	jint *s = get_pixels(env, bitmap, w, h);
	int i;

	if (s == NULL)
		return;
	for (i = 0; i < w * h; i++)
		s[i] = rgb(s[i], R(s[i]) + (255 - R(s[i])) * v, G(s[i]) + (255 - G(s[i])) * v,
				B(s[i]) + (255 - B(s[i])) * v);
	put_pixels(env, bitmap, s, w, h);
}

/* vRadius: fraction of the half-diagonal left untouched; vIntensity: darkening at
 * the corners; vOffset: added back to the vignette brightness. */
JNIEXPORT void JNICALL Java_cn_quavitia_kxcamera_filters_ImageLomoFilter_lomoEffect(
		JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h, jfloat vRadius,
		jfloat vIntensity, jfloat vOffset, jfloatArray ratio, jboolean inplace)
{
	colour(env, bitmap, w, h, 1, vRadius, vIntensity, vOffset, ratio);
}
