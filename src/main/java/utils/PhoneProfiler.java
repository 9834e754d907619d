/*
 * Classifies the device into three-level enums by per-app memory class and by screen density, then
 * combines the two into a video resolution. The fields keep the last classification, starting at
 * medium.
 */
package utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class PhoneProfiler {

    vRam virtualRam = vRam.vMEDIUM;
    sQuality screenQual = sQuality.sMEDIUM;
    vidQuality videoQuality = vidQuality.v360; // default

    public enum sQuality {sHIGH, sMEDIUM, sLOW}
    public enum vRam {vHIGH, vMEDIUM, vLOW}
    public enum vidQuality {v720, v360, v180}

    public vRam virtualSize(Context context){
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        int memoryClass = actManager.getMemoryClass();

        // Memory class is in megabytes: 120 or more is high and under 49 is low. Values in between
        // leave the field unchanged, so they return the earlier result, which is vMEDIUM on a new
        // instance.
        if (memoryClass >= 120 ){
            virtualRam = vRam.vHIGH;
        } else if (memoryClass < 49) {
            virtualRam = vRam.vLOW;
        }

    return virtualRam;
    }


    public sQuality screenQuality(Context context) {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);


        int densityDpi = dm.densityDpi;
        // Same pattern for density: above 300 dpi is high, under 200 is low, and anything else is
        // unchanged.
        if (densityDpi > 300) {
            screenQual = sQuality.sHIGH;
        } else if (densityDpi < 200) {
            screenQual = sQuality.sLOW;
        }

        return screenQual;
    }


    public vidQuality videoQuality(Context context){

        // update
        virtualRam = virtualSize(context);
        screenQual = screenQuality(context);

        // For example, memory 128 with 320 dpi gives v720, 64 with 240 dpi gives the videoQuality
        // field, and any density under 200 gives v180.
        if (virtualRam == vRam.vLOW && (screenQual == sQuality.sHIGH || screenQual == sQuality.sMEDIUM) ){
            return vidQuality.v360;
        } else if (virtualRam != vRam.vLOW && screenQual != sQuality.sLOW ){
            if (virtualRam == vRam.vHIGH && screenQual == sQuality.sHIGH ){
                return vidQuality.v720;
            }
            return videoQuality;
        }

        return vidQuality.v180;
    }

}
