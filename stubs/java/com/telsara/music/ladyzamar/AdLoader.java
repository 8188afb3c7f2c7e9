// Stand-in for the ad network behind the app's ad loader (an ad service is not rebuilt here): no
// ad is fetched, so the ad area stays hidden.
package com.telsara.music.ladyzamar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
