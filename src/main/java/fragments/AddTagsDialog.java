/*
 * Shows a title-less dialog where up to three tags for one vid are loaded from and saved to the
 * server. On creation it reads the stored credentials, sizes the views and sends a type=9 request
 * whose JSON array of strings pre-fills the three boxes, after which rl is hidden. The save button
 * sends a type=8 request with every box whose text differs from the placeholder; the reply, three
 * ints, gives each box a tick or a red background and ends in a toast naming the accepted tags.
 * Replies arrive off the main thread, so each view change and each change to tagPopup is posted
 * through runOnUiThread.
 */
package fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calrivik.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class AddTagsDialog extends DialogFragment {

    /**
     * The save reply compares each box's text with the placeholder again when its runnable runs,
     * so edits made while the request is out change what gets ticked and reported.
     */
    EditText tag1, tag2, tag3;
    /**
     * Made visible by a save reply for accepted, non-placeholder tags; nothing in this dialog
     * hides them again.
     */
    ImageView tick1, tick2, tick3;
    /**
     * Both credentials fall back to the string "null" when missing from UserCred, and that text is
     * then sent as is; VID is the vid argument as text for the URLs.
     */
    String userID, userToken, VID;
    /**
     * Hidden once the type=9 reply has been parsed; it stays visible if that request fails,
     * returns an error status or cannot be parsed.
     */
    RelativeLayout rl;
    /**
     * Built up by the main-thread runnables of one save reply and trimmed and shown by the last of
     * them.
     */
    String tagPopup = "";
    /**
     * Holds the type=9 reply so the fill runnables can read it later; the save callback declares
     * its own local array and never touches this field.
     */
    JSONArray jA;
    /**
     * One client serves both the load and every save of this dialog instance.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FlurryAgent.logEvent("Add_Tags_Opened");
        // getInt yields 0 when the key is absent, and that 0 would then be sent as vid=0.
        int vid = getArguments().getInt("vid");
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "UserCred", Context.MODE_PRIVATE);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
        VID = Integer.toString(vid);

        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final int screenWidth = size.x;
        // Integer division comes first: a 1080-pixel screen gives 1080/20 = 54, times 18 = 972,
        // about 90 percent of the width.
        int width = (screenWidth / 20) * 18;
        dialog.setContentView(R.layout.tags_popup);
        // Fixed width; the height follows the content.
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        rl = (RelativeLayout) dialog.findViewById(R.id.rLayout2);

        tag1 = (EditText) dialog.findViewById(R.id.tagBox1);
        // Each box gets 80 percent of the dialog width, again with integer division: 972/10 = 97,
        // times 8 = 776 pixels.
        tag1.getLayoutParams().width = (width/10) * 8;

        tag2 = (EditText) dialog.findViewById(R.id.tagBox2);
        tag2.getLayoutParams().width = (width/10) * 8;

        tag3 = (EditText) dialog.findViewById(R.id.tagBox3);
        tag3.getLayoutParams().width = (width/10) * 8;

        tick1 = (ImageView) dialog.findViewById(R.id.tickBox1);
        tick2 = (ImageView) dialog.findViewById(R.id.tickBox2);
        tick3 = (ImageView) dialog.findViewById(R.id.tickBox3);

        Button save = (Button) dialog.findViewById(R.id.saveButton);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FlurryAgent.logEvent("Add_Tags_Saved");
                // the confirmation names only the tags of this save
                tagPopup = "";
                // The tagN parameters are appended below only for boxes holding real text, so a
                // save with all three untouched sends none.
                String url = getString(R.string.server_address) + "?type=8&userid=" + userID + "&usertoken=" + userToken + "&vid=" + VID;
                String tagsurl = "";
                // A box still showing the placeholder adds no parameter; other text is URL-encoded
                // so spaces and symbols survive the query string.
                if (!tag1.getText().toString().equals(getString(R.string.add_tags_default_text))) {
                    try {
                        tagsurl = tagsurl + "&tag1=" + URLEncoder.encode(tag1.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this branch is not reached in
                        // practice.
                        e.printStackTrace();
                    }
                }

                //tag2 should be valid
                if (!tag2.getText().toString().equals(getString(R.string.add_tags_default_text))) {
                    try {
                        tagsurl = tagsurl + "&tag2=" + URLEncoder.encode(tag2.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }


                //tag3 should be valid
                if (!tag3.getText().toString().equals(getString(R.string.add_tags_default_text))) {
                    try {
                        tagsurl = tagsurl + "&tag3=" + URLEncoder.encode(tag3.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                url = url + tagsurl;

                Request request1 = new Request.Builder()
                        .url(url)
                        .build();

                // Runs asynchronously; the callbacks run off the main thread, hence every view
                // change below is posted.
                client.newCall(request1).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException throwable) {
                        // A network failure only logs: no tick, no red box and no toast.
                        Log.v("fail", "failed");
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (response.isSuccessful()) {


                            try {
                                // Expected as an array of at least three ints, one per box in
                                // order, where 0 means accepted.
                                JSONArray jA = new JSONArray(response.body().string());
                                Log.v("Jsonarray tags", Integer.toString(jA.getInt(0)));

                                // An accepted tag1 gets a tick and its text appended to tagPopup
                                // unless the box shows the placeholder; any other value paints the
                                // box red.
                                if (jA.getInt(0) == 0) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!tag1.getText().toString().equals(getString(R.string.add_tags_default_text))) {
                                                    tagPopup = tagPopup + " " + tag1.getText().toString();
                                                    tick1.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tag1.setBackgroundResource(R.drawable.rounded_ror_red);
                                            }
                                        });
                                    }
                                }
                                if (jA.getInt(1) == 0) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!tag2.getText().toString().equals(getString(R.string.add_tags_default_text))) {
                                                    // Only tag2 appends a trailing comma; the trim
                                                    // before the toast removes it when tag2 is the last
                                                    // accepted tag.
                                                    tagPopup = tagPopup + " " + tag2.getText().toString() + ",";
                                                    tick2.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tag2.setBackgroundResource(R.drawable.rounded_ror_red);
                                            }
                                        });
                                    }
                                }

                                // the dialog may have been detached while the request was running
                                if (getActivity() == null) {
                                    return;
                                }

                                // With fewer than three ints getInt throws, the catch below only
                                // logs, and no toast appears, though runnables already posted for
                                // earlier boxes still run.
                                if (jA.getInt(2) == 0) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!tag3.getText().toString().equals(getString(R.string.add_tags_default_text))) {
                                                tagPopup = tagPopup + " " + tag3.getText().toString();
                                                tick3.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {


                                            tag3.setBackgroundResource(R.drawable.rounded_ror_red);
                                        }
                                    });
                                }
                                // Posted after the per-box runnables, and the main thread runs
                                // posts in order, so it sees every append. Example: tags a, b and
                                // c all accepted give " a b, c"; only b accepted gives " b,",
                                // trimmed to " b".
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stops at the first character that is neither comma nor
                                        // space, or when the string has become empty.
                                        while (tagPopup.endsWith(",") || tagPopup.endsWith(" ")) {
                                            Log.v("tags", "ends with ,");
                                            tagPopup = tagPopup.substring(0, tagPopup.length() - 1);
                                        }
                                        // Each accepted tag is already led by a space, so the
                                        // names follow the confirmation text directly.
                                        Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.add_tags_confirmation) + tagPopup, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // An error status closes the body unread and leaves the dialog
                            // unchanged.
                            response.body().close();
                        }

                    }
                });

            }

        });

        // Sent while the dialog is still being built, so the reply may arrive before or after it
        // is shown; the views already exist because setContentView has run. The logged copy masks
        // the token.
        String url = getString(R.string.server_address) + "?type=9&userid=" + userID + "&usertoken=" + userToken + "&vid=" + VID;
        Log.v("tags", url.replace("&usertoken=" + userToken, "&usertoken=***"));
        Request request1 = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request1).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException throwable) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {


                    try {
                        // Kept in the field because the runnables below read it later on the main
                        // thread.
                        jA = new JSONArray(response.body().string());

                        // A shorter array fills only the first boxes; an empty one fills none but
                        // still lets rl be hidden.
                        if (jA.length() >= 1) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tag1.setText(jA.getString(0));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }

                        if (jA.length() >= 2) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tag2.setText(jA.getString(1));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }


                        if (jA.length() >= 3) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tag3.setText(jA.getString(2));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted after the fill runnables, so the boxes are filled
                                    // before rl disappears.
                                    rl.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The boxes keep their layout defaults and rl stays visible.
                    response.body().close();
                }

            }
        });
        return dialog;

    }


    @Override
    public void onPause() {
        super.onPause();

    }

}
