package net.youmi.android.banner;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Youmi ad SDK's banner: an empty view that loads no ad.
 */
public class AdView extends View {
    public AdView(Context context, AdSize size) {
        super(context);
    }

    /** A banner's height (50dp) across the given width; a plain View would fill its parent. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                Math.round(50 * getResources().getDisplayMetrics().density));
    }
}
