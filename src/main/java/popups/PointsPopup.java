/*
 * Shows one SweetAlertDialog. Its title formats the stored points total, and its body formats the
 * videosPlayed text with the per-action values in Points; nothing is kept once it is shown.
 */
package popups;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.calrivik.R;

import utils.Points;

// Shows the user's points, the videos played and how points are earned.
public class PointsPopup {

    public void pointsPopup(Context context, String videosPlayed) {

        new SweetAlertDialog(context)
                .setTitleText(context.getString(R.string.points_popup_title, Points.getPoints(context)))
                .setContentText(context.getString(R.string.points_popup_body, videosPlayed, Points.VIDEO_PLAY,
                        Points.QUICK_DISCOVERY, Points.LIKE, Points.FOLLOW, Points.SHARE))
                .show();
    }
}
