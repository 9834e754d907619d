/*
 * Pairs an int fragment type with a Bundle, both set once by the constructor; HOME_FRAGMENT, value
 * 0, is its only type constant.
 */
package events;

import android.os.Bundle;

public final class OpenFragment {

    public static final int HOME_FRAGMENT = 0;

    private int fragmentType;
    private Bundle bundle;

    public OpenFragment(int frag, Bundle bundle) {
        this.fragmentType = frag;
        this.bundle = bundle;
    }

    public int getFragmentType() {
        return fragmentType;
    }
    public Bundle getBundle() {
        return bundle;
    }
}
