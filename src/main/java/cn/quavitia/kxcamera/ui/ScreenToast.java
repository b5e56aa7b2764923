package cn.quavitia.kxcamera.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * A long toast whose text can be replaced while it is kept for reuse.
 */
public class ScreenToast {
    private final Toast mToast;

    private ScreenToast(Toast toast) {
        mToast = toast;
    }

    public static ScreenToast makeText(Context context, String text) {
        return new ScreenToast(Toast.makeText(context, text, Toast.LENGTH_LONG));
    }

    public void setText(String text) {
        mToast.setText(text);
    }

    public void show() {
        mToast.show();
    }

    public void cancel() {
        mToast.cancel();
    }
}
