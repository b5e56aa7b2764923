package net.youmi.android.banner;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Youmi ad SDK's banner: an empty view that loads no ad, so it takes no height.
 */
public class AdView extends View {
    public AdView(Context context, AdSize size) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }
}
