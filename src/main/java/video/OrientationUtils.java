/*
 * Both checks read the current configuration's orientation; both are false when it is undefined,
 * so isLandscape is not simply the negation of isPortrait.
 */
package video;

import android.content.Context;
import android.content.res.Configuration;

public class OrientationUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
