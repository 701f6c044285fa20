// Stand-in for the content-ad slot the screens fill (contentAdLayout). It loads no ads and leaves
// the slot empty.
package com.obrator.supercarsoundboardfree;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would put a content ad into adLayout; the slot stays empty. */
    static void show(Activity activity, LinearLayout adLayout) {
    }

    /** Would load a fresh ad into the slot; there is none. */
    static void refresh() {
    }
}
