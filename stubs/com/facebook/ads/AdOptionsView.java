// Stand-in for the Audience Network SDK, which is not served here: the ad options icon of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    private final ImageView icon;

    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout adLayout) {
        super(context);
        icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_dialog_info);
        addView(icon);
    }

    public void setIconColor(int color) {
        icon.setColorFilter(color);
    }

    public void setIconSizeDp(int sizeDp) {
        int px = Math.round(sizeDp * getResources().getDisplayMetrics().density);
        icon.setLayoutParams(new LayoutParams(px, px));
    }

    // The stand-in shows only the icon, never an expanded label, so it is always a single icon.
    public void setSingleIcon(boolean singleIcon) {
    }
}
