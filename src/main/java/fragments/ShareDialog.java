/*
 * Shows a titled list built from the share_targets array and acts on the tapped position. Position
 * 0 opens the share window, and positions 1 and 2 post a WhatsAppShare or MessengerShare event
 * carrying vid on the default EventBus. Any later position sends a plain-text share whose message
 * is built from the video's details.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calrivik.R;

import de.greenrobot.event.EventBus;

import events.MessengerShare;
import events.WhatsAppShare;

import utils.Share;

// The share chooser for a video. userID may be null.
public class ShareDialog {

    /**
     * The parameters are final because the item listener reads them after show() has returned.
     */
    public void show(final Context context, final String track, final String idenc, final String artist,
                     final String userID, final String twitter, final int vid) {

        new AlertDialog.Builder(context)
                .setTitle(R.string.share_title)
                .setItems(R.array.share_targets, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Share share = new Share();
                        // which is the tapped position in share_targets; every position past 2
                        // takes the default branch.
                        switch (which) {
                            case 0:
                                // the share window with the Facebook and Twitter buttons
                                share.ShareWindow(context, artist, twitter, track, idenc, userID);
                                break;
                            case 1:
                                EventBus.getDefault().post(new WhatsAppShare(vid));
                                break;
                            case 2:
                                EventBus.getDefault().post(new MessengerShare(vid));
                                break;
                            default:
                                // A blank twitter name falls back to the artist: with twitter ""
                                // and artist "X" the text begins "Check out X - ", and twitter
                                // itself must not be null here.
                                String name = twitter.equals("") ? artist : twitter;
                                share.GeneralShare(context, context.getString(R.string.share_subject), "Check out "
                                        + name + " - " + track + " @calrivik http://ror.mx/" + idenc + " #Nowplaying");
                        }
                    }
                })
                .show();
    }
}
