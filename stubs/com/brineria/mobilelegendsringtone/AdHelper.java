package com.brineria.mobilelegendsringtone;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and leaves the screens'
 * ad slot empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh without ads. */
    public static void refresh() {
    }
}
