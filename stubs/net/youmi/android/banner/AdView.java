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
}
