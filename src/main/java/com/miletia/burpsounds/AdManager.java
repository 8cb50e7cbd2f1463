/*
 * Keeps the banner slot empty and hidden so layouts reserve no space for an ad; every member is
 * static, and the private constructor prevents instances.
 */
package com.miletia.burpsounds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not part of this app: it shows no ad. The banner slot
 * is emptied and hidden, and refresh does nothing.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Leaves the slot empty and GONE. A null slot is ignored.
     */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            // GONE rather than INVISIBLE, so the slot takes no room in the surrounding layout.
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would reload the ads; with no ad service there is nothing to do.
     */
    static void refresh() {
    }
}
