/*
 * Lets the user share a track. GeneralShare opens the system chooser for a plain text message.
 * ShareWindow shows a centered popup over a full-screen dimming popup, with Facebook, Twitter and
 * "more" buttons. The share popup's dismiss listener also closes the dim layer, and handlers that
 * launch an app or show a toast close both popups. dimBackground builds a similar dim layer with a
 * fixed size.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.calrivik.R;

import java.util.List;

public class Share {


    /**
     * Sends subject and message as plain text extras through a chooser titled "Share with".
     */
    public void GeneralShare(Context context, String subject, String message){

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

        context.startActivity(Intent.createChooser(sharingIntent, "Share with"));


    }



    public void ShareWindow(final Context context, String artist, String twitterhandle, String track, String idenc, String fbID){

        String Track = track;
        String Idenc = idenc;
        String arTwit;

        // An empty handle falls back to the artist name, which all three share texts use.
        if (twitterhandle.equals("")){ // if there is no specific twitter handle
            arTwit = artist;
        } else {
            arTwit = twitterhandle;
        }
        String Artist = arTwit;

        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup, null);



        View bgView = layoutInflater.inflate(R.layout.popup_fade, null); // to fade background
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The dim layer spans the full display and is not focusable; it is shown before the share
        // popup so that one appears above it.
        final PopupWindow fadePopup = new PopupWindow(bgView,size.x, size.y, false);
        fadePopup.showAtLocation(bgView, Gravity.NO_GRAVITY, 0, 0);


        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(popupView);
        // Both sizes derive from the screen width with integer division. For example, 1080 px
        // gives 648 by 432 with 216 px icons, and 1085 px gives the same numbers.
        popup.setWidth(size.x/10*6);
        popup.setHeight(size.x/10*4);
        popup.setFocusable(true);
        // to dismiss when any part other the popup is touched
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);

        // if user clicks anywhere apart from popup, both popups are dismissed
        PopupWindow.OnDismissListener listener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadePopup.dismiss();
            }
        };
        popup.setOnDismissListener(listener);



        // now start looking for buttons


        ImageButton fbButton = (ImageButton) popupView.findViewById(R.id.facebookIcon);

        fbButton.getLayoutParams().width= size.x/10*2;
        fbButton.getLayoutParams().height= size.x/10*2;

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean found = false;
                String type = "facebook.katana";
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                // Lists activities that accept plain text sends and picks the first whose package
                // or activity name contains "facebook.katana". If the list is empty, nothing
                // happens and the popups stay open.
                List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);

                if (!resInfo.isEmpty()){
                    for (ResolveInfo info : resInfo){
                        if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type) ){
                            share.putExtra(Intent.EXTRA_SUBJECT, R.string.share_subject);
                            share.putExtra(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+fbID));
                            share.putExtra(Intent.EXTRA_TEXT, "2131165507" + Artist + " - " + Track + " #calrivik #nowplaying http://ror.mx/" + Idenc);
                            share.setPackage(info.activityInfo.packageName);
                            found = true;
                            break;
                        }
                    }
                    // With no match, a toast is shown, the Facebook site opens in a browser, and
                    // both popups close.
                    if (!found){
                        // if facebook is not installed as an app, then open in the browser
                        Toast.makeText(context, R.string.no_facebook, Toast.LENGTH_LONG).show();
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/"));
                        context.startActivity(launchBrowser);
                        popup.dismiss();
                        fadePopup.dismiss();
                        return;
                    }

                    context.startActivity(share);
                    popup.dismiss();
                    fadePopup.dismiss();

                }

            }
        });


        ImageButton twitterButton = (ImageButton) popupView.findViewById(R.id.twitIcon);

        twitterButton.getLayoutParams().width= size.x/10*2;
        twitterButton.getLayoutParams().height= size.x/10*2;

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean found = false;
                String type = "twi";
                Intent share = new Intent(Intent.ACTION_SEND);
                // Queries activities that accept image/jpeg sends and matches the substring "twi".
                // The matched package is set on the intent before it is wrapped in a chooser.
                share.setType("image/jpeg");

                List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);

                if (!resInfo.isEmpty()){
                    for (ResolveInfo info : resInfo){
                        if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type) ){
                            share.putExtra(Intent.EXTRA_SUBJECT, R.string.share_subject);
                            share.putExtra(Intent.EXTRA_TEXT, "#nowplaying "+ Track + " by " + Artist + " with @calrivik http://ror.mx/" + Idenc);
                            share.setPackage(info.activityInfo.packageName);
                            found = true;
                            break;
                        }
                    }

                    // There is no browser fallback here: only the toast is shown, and both popups
                    // close.
                    if (!found){
                        Toast.makeText(context, R.string.no_twitter, Toast.LENGTH_LONG).show();
                        popup.dismiss();
                        fadePopup.dismiss();
                        return;
                    }

                    context.startActivity(Intent.createChooser(share, "Select"));
                    popup.dismiss();
                    fadePopup.dismiss();

                }

            }
        });


        Button button = (Button) popupView.findViewById(R.id.more);

        // Uses the generic chooser with a text holding the artist, the track and the short link
        // built from idenc.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralShare(context, "Calrivik - Music Video", "Check out " + Artist + " - " + Track + " @calrivik http://ror.mx/"+Idenc + " #Nowplaying");
                popup.dismiss();
                fadePopup.dismiss();
            }
        });

        popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
    }


    /**
     * Inflates the dim layout into a non-focusable 1200 by 1200 pixel popup at the top-left, and
     * returns it so the caller can dismiss it.
     */
    private PopupWindow dimBackground(Context context){
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View bgView = layoutInflater.inflate(R.layout.popup_fade, null);

        PopupWindow fadePopup = new PopupWindow(bgView,1200, 1200, false);
        fadePopup.showAtLocation(bgView, Gravity.NO_GRAVITY, 0, 0);
        return fadePopup;
    }
}
