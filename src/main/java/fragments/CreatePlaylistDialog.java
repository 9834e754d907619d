/*
 * Shows a dialog with no title bar where the user names a new playlist, and on confirm sends a GET
 * request to the server to create it. onCreateDialog reads the stored user ID and token and builds
 * the views. The confirm button calls createPlaylist, which adds a random key and check string
 * from keyCheck and enqueues the call on OkHttp. The reply arrives on a background thread, so each
 * dialog change goes back through runOnUiThread, and failures go to tryAgain. A host learns the
 * dialog has closed through OnCreateListner, which the dialog's dismiss listener also calls.
 */
package fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.calrivik.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Random;

import org.droidparts.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;

public class CreatePlaylistDialog extends DialogFragment {

    /**
     * Optional. Every use checks it for null, so a dialog with no listener still works.
     */
    private OnCreateListner onCreateListner;

    JSONArray jA;

    Button cancel, confirm;

    RelativeLayout rl;

    ImageView tick1, tick2, tick3;

    EditText nameBox;

    Dialog dialog;

    String serverAddress, userToken, userID;

    String VID;

    /**
     * One client per dialog instance. createPlaylist enqueues each request on it.
     */
    private final OkHttpClient client = new OkHttpClient();

    String tagPopup = "";

    public final static String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FlurryAgent.logEvent("Add_Tags_Opened");

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Missing entries fall back to the text "null", which then goes into the request URL
        // unchanged.
        SharedPreferences settings = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        userID = settings.getString("userID", "null");
        userToken = settings.getString("userToken", "null");

        serverAddress = getString(R.string.server_address);

        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Integer division runs first, so a 1080-pixel-wide screen gives 54 * 18 = 972. Only the
        // name box uses this figure, since the window itself wraps its content.
        int width = (size.x / 20) * 18;
        dialog.setContentView(R.layout.playlist_create_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        nameBox = (EditText) dialog.findViewById(R.id.tagBox1);
        // With a width of 972 this is 97 * 8 = 776 pixels.
        nameBox.getLayoutParams().width = (width / 10) * 8;


        cancel = (Button) dialog.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirm = (Button) dialog.findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("Create Confirmed");
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), MIXPANEL_TOKEN);
                mixpanel.track("Create Playlist", null);

                // Each tap sends a new request. The dialog stays open until the reply comes back.
                createPlaylist(nameBox.getText().toString());
            }
        });


        // Fires on every dismissal, whether from the cancel button, a server reply or the dialog
        // being cancelled.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(onCreateListner != null){
                    onCreateListner.onDismiss();
                }
            }
        });
        return dialog;
    }


    private void createPlaylist(String name) {

        // Only the name is URL-encoded. The user ID and token are appended as stored.
        String URL = serverAddress + "?type=56";
        URL += "&name="+Strings.urlEncode(name);
        URL += "&visibility=public";

        URL += "&userid="+userID;
        URL += "&usertoken="+userToken;

        URL += keyCheck();

        // A bare timestamp with no parameter name, so each request URL differs from the last.
        URL += "&"+Long.toString(System.currentTimeMillis());

        // Logs only the base address and type, leaving out the name, ID, token and key.
        Log.v("playlist tests", serverAddress + "?type=56");


        Request request = new Request.Builder()
                .url(URL)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("bios fail", "failed");
                tryAgain();
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // Reads the whole body into memory. An IOException here is thrown out of
                // onResponse rather than reaching tryAgain.
                String JSONValue = response.body().string();


                try {
                    JSONArray r = new JSONArray(JSONValue);

                    // The reply must be a JSON array whose first object holds an int "error". An
                    // empty array or a missing key throws JSONException and ends in tryAgain.
                    if(r.getJSONObject(0).getInt("error") == 0){

                        // The callback runs on OkHttp's thread and the fragment may already be
                        // detached, in which case nothing on screen changes.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The listener is called here and once more by the dismiss
                                    // listener that dialog.dismiss triggers.
                                    if (onCreateListner != null) {
                                        onCreateListner.onDismiss();
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    } else {
                        // A nonzero error closes the dialog without a message. The dismiss
                        // listener still notifies the host.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tryAgain();
                }
            }
        });

    }

    // From the request's thread: the dialog stays open and asks the user to try again
    private void tryAgain() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(dialog.getContext(), R.string.try_again, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Builds a random 50-char key plus a check string taken from fixed positions of it
    private String keyCheck() {

        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 50; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        String password = sb.toString();

        // Eleven characters are taken from fixed indexes of the key, with index 23 used twice.
        // Every index is under 50, so charAt stays in range.
        String urlCheck = Character.toString(sb.charAt(4)) +
                Character.toString(sb.charAt(10)) +
                Character.toString(sb.charAt(8)) +
                Character.toString(sb.charAt(30)) +
                Character.toString(sb.charAt(18)) +
                Character.toString(sb.charAt(23)) +
                Character.toString(sb.charAt(23)) +
                Character.toString(sb.charAt(14)) +
                Character.toString(sb.charAt(38)) +
                Character.toString(sb.charAt(34)) +
                Character.toString(sb.charAt(2));

        // Returns both pairs ready to append, each starting with "&".
        return "&key="+ password + "&check=" + urlCheck;
    }


    /**
     * Single callback that tells the host the dialog has closed.
     */
    public interface OnCreateListner {
        public void onDismiss();
    }

    public void setOnCreateListner(OnCreateListner listener){
        this.onCreateListner = listener;
    }

}
