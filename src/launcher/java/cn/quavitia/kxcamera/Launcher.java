package cn.quavitia.kxcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavitia.kxcamera.data.LocalDataAdapter;
import cn.quavitia.kxcamera.ui.FilmStripView;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: runs the app with Robolectric as the phone. It plays the host's part only:
 * the phone's cameras, storage, MediaStore provider and service binding, the activity stack, and
 * the user's touches and keys. It adds no behaviour of the app's own.
 *
 * Actions, separated by ';' in -Dactions, each followed by a report of what shows:
 * tap:ID (a touch on the view), item:ID:N (tap row N of a list or grid), type:ID:TEXT,
 * swipe:left|right|up|down (on the filmstrip), swipe:edge (pulls the drawer from the left edge), key:NAME (e.g. CAMERA), back, wait:MS,
 * shot:NAME (target/NAME.png). IDs are the app's view ids, or android:NAME for the platform's.
 */
public class Launcher {
    private static final int FREE_BLOCKS = 50000;

    /** One activity on the stack, with the request code it was started for. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> mStack = new ArrayDeque<Entry>();

    /** The phone: a back and a front camera, mounted storage with free space, MediaStore. */
    public static void setUpHost() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "auto,on,off,torch",
                "auto,hdr,night,portrait,landscape,steadyphoto",
                "auto,incandescent,fluorescent,daylight,cloudy-daylight");
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, null, null, "auto,daylight");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage root holds the public DCIM folder, as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(new File(Storage.DCIM).getParentFile().toPath());
        new File(Storage.DIRECTORY).mkdirs();
        ShadowStatFs.registerStats(Storage.DIRECTORY, FREE_BLOCKS * 2, FREE_BLOCKS, FREE_BLOCKS);
        if (!(ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                instanceof MediaProvider)) {
            Robolectric.setupContentProvider(MediaProvider.class, "media"); // kept when called again
        }
        Application app = RuntimeEnvironment.getApplication();
        MediaSaveService service = Robolectric.buildService(MediaSaveService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaSaveService.class), service.onBind(null));
    }

    /**
     * Puts a file that is already on the phone, with its MediaStore row, at path (relative to the
     * folder holding DCIM): a small JPEG of the given colour, or a (dummy) video for a .mp4 name.
     */
    public static Uri addMedia(String path, int color, long dateTaken) {
        File file = new File(new File(Storage.DCIM).getParentFile(), path);
        file.getParentFile().mkdirs();
        boolean video = path.endsWith(".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (video) {
                out.write(new byte[64]);
            } else {
                Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                b.eraseColor(color);
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
        v.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        return RuntimeEnvironment.getApplication().getContentResolver().insert(video
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static void addCamera(int id, int facing, int orientation, String flashModes,
            String sceneModes, String whiteBalances) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        if (flashModes != null) {
            p.set("flash-mode-values", flashModes);
            p.setFlashMode("auto");
        }
        if (sceneModes != null) {
            p.set("scene-mode-values", sceneModes);
            p.setSceneMode("auto");
        }
        p.set("whitebalance-values", whiteBalances);
        p.setWhiteBalance("auto");
        p.set("focus-mode-values", "auto,continuous-picture");
        p.set("max-num-focus-areas", 1);
        camera.setParameters(p);
        camera.release();
    }

    /** Sets up the host, then starts the activity as the launcher icon or an intent does. */
    public Activity start(Intent intent) {
        setUpHost();
        if (intent.getComponent() == null) {
            intent.setClass(RuntimeEnvironment.getApplication(), CameraActivity.class);
        }
        launch(intent, -1);
        idle(2100);
        return top();
    }

    public Activity top() {
        return mStack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry caller = mStack.peek();
        if (caller != null) {
            caller.controller.pause();
        }
        mStack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode));
        if (caller != null) {
            caller.controller.stop();
        }
    }

    /** Runs the main looper and plays the activity manager until nothing more is started or ended. */
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top())
                        .getNextStartedActivityForResult();
                int requestCode = forResult != null ? forResult.requestCode : -1;
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                            && bringToFront(next.getComponent().getClassName())) {
                        continue;
                    }
                    launch(next, requestCode);
                } else {
                    System.out.println("intent (no app on this phone takes it): " + next);
                    if (requestCode >= 0) {
                        deliver(top(), requestCode, Activity.RESULT_CANCELED, null);
                    }
                }
                continue;
            }
            if (mStack.size() > 1 && top().isFinishing()) {
                Entry done = popFinished();
                mStack.peek().controller.restart().resume();
                done.controller.stop().destroy();
                continue;
            }
            return;
        }
    }

    /** Pops the finished top activity and hands its result to the one below. */
    private Entry popFinished() {
        Entry done = mStack.pop();
        done.controller.pause();
        ShadowActivity finished = shadowOf(done.controller.get());
        if (done.requestCode >= 0) {
            deliver(top(), done.requestCode, finished.getResultCode(), finished.getResultIntent());
        }
        return done;
    }

    private boolean bringToFront(String className) {
        for (Entry e : mStack) {
            if (e.controller.get().getClass().getName().equals(className)) {
                // Finished activities above it go, handing back results; the rest stay behind it.
                while (mStack.peek() != e && top().isFinishing()) {
                    popFinished().controller.stop().destroy();
                }
                if (mStack.peek() != e) {
                    mStack.peek().controller.pause().stop();
                    mStack.remove(e);
                    mStack.push(e);
                }
                e.controller.restart().resume();
                return true;
            }
        }
        return false;
    }

    private static void deliver(Activity to, int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /** Lets ms pass on the phone's clock, giving background work real time to finish. */
    public void idle(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            settle();
            drawFrame();
        }
    }

    /** Draws the top window as the phone's display does each frame (scrolls settle in draw). */
    private void drawFrame() {
        View decor = top().getWindow().getDecorView();
        Picture picture = new Picture();
        decor.draw(picture.beginRecording(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight())));
        picture.endRecording();
    }

    private View rootOf() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    public View find(String id) {
        boolean platform = id.startsWith("android:");
        int resId = top().getResources().getIdentifier(platform ? id.substring(8) : id, "id",
                platform ? "android" : top().getPackageName());
        View root = rootOf();
        View v = root.findViewById(resId);
        if (v == null && root != top().getWindow().getDecorView()) {
            v = top().getWindow().getDecorView().findViewById(resId);
        }
        if (v == null) {
            throw new IllegalArgumentException("No view " + id + " on " + top());
        }
        return v;
    }

    /** A touch down and up at the view's centre, or a click for a view in a dialog. */
    public void tap(View v) {
        if (v.getRootView() != top().getWindow().getDecorView()) {
            v.performClick();
            return;
        }
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        touch(xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f, 0, 0);
    }

    private void touch(float x, float y, float dx, float dy) {
        Activity a = top();
        long down = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5 && (dx != 0 || dy != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    public void perform(String action) {
        // "android:NAME" ids keep their prefix.
        String[] a = action.replace("android:", "android\u0000").split(":", 3);
        for (int i = 0; i < a.length; i++) {
            a[i] = a[i].replace('\u0000', ':');
        }
        switch (a[0]) {
        case "tap":
            tap(find(a[1]));
            break;
        case "item": {
            AdapterView<?> list = (AdapterView<?>) find(a[1]);
            int pos = Integer.parseInt(a[2]);
            list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos,
                    list.getItemIdAtPosition(pos));
            break;
        }
        case "type":
            ((TextView) find(a[1])).setText(a[2]);
            break;
        case "swipe": {
            View strip = find("filmstrip_view");
            float w = strip.getWidth() * 0.6f, h = strip.getHeight() * 0.4f;
            if (a[1].equals("edge")) {
                // From the left edge, where the drawer is pulled open.
                touch(2, strip.getHeight() / 2f, w, 0);
                break;
            }
            float dx = a[1].equals("left") ? -w : a[1].equals("right") ? w : 0;
            float dy = a[1].equals("up") ? -h : a[1].equals("down") ? h : 0;
            touch(strip.getWidth() / 2f, strip.getHeight() / 2f, dx, dy);
            break;
        }
        case "key": {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + a[1]);
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            break;
        }
        case "back": {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                top().onBackPressed();
            }
            break;
        }
        case "wait":
            idle(Long.parseLong(a[1]));
            break;
        case "shot":
            shot(new File("target", a[1] + ".png"));
            break;
        default:
            throw new IllegalArgumentException("Unknown action " + action);
        }
        settle();
    }

    public void shot(File file) {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("screenshot: " + file);
    }

    /** What shows: the screen, and on the camera its module, bars, drawer and filmstrip. */
    public String report() {
        Activity a = top();
        StringBuilder sb = new StringBuilder("screen: " + a.getClass().getSimpleName());
        if (a.isFinishing()) {
            sb.append(" (finished)");
        }
        if (a instanceof CameraActivity) {
            Object module = ReflectionHelpers.getField(a, "mCurrentModule");
            DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
            sb.append("\nmodule: ").append(module.getClass().getSimpleName())
                    .append(", action bar: ").append(a.getActionBar().isShowing() ? "shown" : "hidden")
                    .append(", drawer: ").append(drawer.isDrawerOpen(Gravity.LEFT) ? "open" : "closed")
                    .append(", bottom bar: ").append(a.findViewById(R.id.bottom_bar).isShown()
                            ? "shown" : "hidden");
            LocalDataAdapter data = ReflectionHelpers.getField(a, "mDataAdapter");
            sb.append("\nfilmstrip: item ")
                    .append(((FilmStripView) a.findViewById(R.id.filmstrip_view)).getCurrentId())
                    .append(" of ").append(data.getTotalNumber());
            String[] files = new File(Storage.DIRECTORY).list();
            if (files != null) {
                Arrays.sort(files);
                sb.append("\ncamera folder: ").append(Arrays.toString(files));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            sb.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast())
                    .append(shadowOf(toast).isCancelled() ? " (cancelled)" : "");
        }
        List<String> texts = new ArrayList<String>();
        collectTexts(rootOf(), texts);
        sb.append("\ntexts: ").append(texts);
        return sb.toString();
    }

    private static void collectTexts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The JUnit entry that gives the run its Robolectric sandbox; the start command runs it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-port-hdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void run() {
            Launcher phone = new Launcher();
            // -Dmedia=DCIM/Camera/a.jpg,DCIM/Camera/b.mp4,...: files already on the phone, oldest first
            String[] media = System.getProperty("media", "").split(",");
            setUpHost();
            for (int i = 0; i < media.length; i++) {
                if (!media[i].trim().isEmpty()) {
                    addMedia(media[i].trim(), 0xFF000000 | (0x3F51B5 * (i + 1)),
                            System.currentTimeMillis() - (media.length - i) * 60000L);
                }
            }
            Intent intent = new Intent(System.getProperty("intent", Intent.ACTION_MAIN));
            phone.start(intent);
            System.out.println("== start\n" + phone.report());
            phone.shot(new File("target", "start.png"));
            String actions = System.getProperty("actions", "");
            for (String action : actions.split(";")) {
                if (!action.trim().isEmpty()) {
                    phone.perform(action.trim());
                    System.out.println("== " + action.trim() + "\n" + phone.report());
                }
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
