/*
 * Draws a stroked circle that fills the view's smaller side. Each show method sets the paint
 * colour, makes the view visible and invalidates it so onDraw repaints in that colour; clear only
 * hides the view.
 */
package cn.quavitia.kxcamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo module's focus ring at the tapped point: white while focusing, green on success, red
 * on failure, hidden when cleared.
 */
public class FocusIndicatorView extends View implements FocusIndicator {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels turned to screen pixels, so density 2 gives a 6 px
        // stroke.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    private void show(int color) {
        mPaint.setColor(color);
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    public void showStart() {
        show(Color.WHITE);
    }

    @Override
    public void showSuccess(boolean timeout) {
        show(Color.GREEN);
    }

    @Override
    public void showFail(boolean timeout) {
        show(Color.RED);
    }

    @Override
    public void clear() {
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is inset by the stroke width so the stroke stays inside the view; a 100x80
        // view with a 6 px stroke gives r = 40 - 6 = 34.
        float r = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
    }
}
