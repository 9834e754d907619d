/*
 * Shows a centered popup for editing three tags of one item over a full-screen fade layer, with an
 * optional blurred backdrop. When it opens it requests the item's existing tags (type=9) and fills
 * the fields with them. Save sends the edited tags (type=8), and each field is colored green or
 * red from the per-tag codes in the reply. The fields set in addTags (con, fp, bg and the three
 * tag boxes) are shared with the async callbacks and with updateBackground, so addTags must run
 * first. Dismissing the popup also dismisses the fade layer.
 */
package com.calrivik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

import utils.BitmapUtils;

public class AddTagsPopup {

    /**
     * Set at the start of addTags and read later by the save handler and updateBackground, so both
     * need addTags to have run first.
     */
    Context con;
    /**
     * Holds the caller's bitmap until updateBackground replaces it with the blurred copy.
     */
    Bitmap bg;
    /**
     * Read by the save handler and written by the load callback, so both requests act on the same
     * three boxes.
     */
    EditText tag1, tag2, tag3;
    /**
     * Root of the fade layer, which receives the blurred backdrop.
     */
    LinearLayout fp;
    /**
     * One client serves both the load request and every save request from this instance.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * A credential that was never stored comes back as the literal text "null" and is sent as that
     * value.
     */
    String userID, userToken, VID;

    /**
     * vid becomes the string VID for both URLs, and background may be null.
     */
    public void addTags(final Context context, int vid, Bitmap background) {

        final LayoutInflater layoutInflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        con = context;
        final View tags = layoutInflater.inflate(R.layout.tags_popup, null);
        View bgView = layoutInflater.inflate(R.layout.popup_fade, null);

        SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
        VID = Integer.toString(vid);


        // The screen size sizes the fade layer to fill the display and sets the popup width.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        final RelativeLayout rLayout = (RelativeLayout)tags.findViewById(R.id.rLayout2);
        rLayout.setVisibility(View.GONE);

        // Not focusable, so input goes to the tag popup. It is shown before that popup so it sits
        // beneath it.
        final PopupWindow fadePopup = new PopupWindow(
                bgView, size.x, size.y, false);
        fadePopup.showAtLocation(bgView, Gravity.NO_GRAVITY, 0, 0);
        fp = (LinearLayout)bgView.findViewById(R.id.fadePopup);

        // The blur is skipped when there is no bitmap or the API level is below 17, leaving the
        // fade layout's own background.
        if(background != null && Build.VERSION.SDK_INT >= 17) {
            bg = background;
            updateBackground();
        }

        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(tags);
        // Integer division gives about 90% of the width, e.g. 1080 gives 54*18 = 972, while 1079
        // gives 53*18 = 954.
        int popupWidth = (size.x / 20) * 18;
        popup.setWidth(popupWidth);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        // Older platform versions need a background drawable for outside touches to dismiss the
        // popup.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);

        // Without this listener the full-screen fade layer would stay up after the popup closes.
        PopupWindow.OnDismissListener listener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fadePopup.dismiss();
            }
        };
        popup.setOnDismissListener(listener);

        tag1 = (EditText)tags.findViewById(R.id.tagBox1);
        // Each box is about 80% of the popup width, e.g. 972 gives 97*8 = 776.
        tag1.getLayoutParams().width = (popupWidth / 10) * 8;

        tag2 = (EditText)tags.findViewById(R.id.tagBox2);
        tag2.getLayoutParams().width = (popupWidth / 10) * 8;

        tag3 = (EditText)tags.findViewById(R.id.tagBox3);
        tag3.getLayoutParams().width = (popupWidth / 10) * 8;

        Button save = (Button)tags.findViewById(R.id.saveButton);

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The save request carries credentials and VID unencoded, and only the tag values
                // are URL-encoded.
                String url = con.getString(R.string.server_address) + "?type=8&userid="+ userID +"&usertoken=" + userToken +"&vid="+ VID;

                String tagsurl = "";

                // A box still showing the default hint text adds no parameter, while an empty box
                // sends an empty value.
                if( !tag1.getText().toString().equals(context.getString(R.string.add_tags_default_text))) {
                    try {
                        tagsurl += "&tag1=" + URLEncoder.encode(tag1.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if( !tag2.getText().toString().equals(context.getString(R.string.add_tags_default_text))) {
                    try {
                        tagsurl += "&tag2=" + URLEncoder.encode(tag2.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if( !tag3.getText().toString().equals(context.getString(R.string.add_tags_default_text))) {
                    try {
                        tagsurl += "&tag3=" + URLEncoder.encode(tag3.getText().toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                url += tagsurl;

                Request request = new Request.Builder()
                        .url(url)
                        .build();
                // The reply arrives on a background thread, and a failure is only logged.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(final Request request, final IOException e) {
                        Log.v("fail", "failed");
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // A non-2xx reply closes the body and throws, so no box changes color.
                        if (!response.isSuccessful()) {
                            response.body().close();
                            throw new IOException("Unexpected code " + response);
                        }

                        final String body = response.body().string();
                        // Views may only be touched on the main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray jA = new JSONArray(body);
                                    // A 0 in slot i marks tag i+1 green and anything else red.
                                    // With fewer than three entries the JSONException stops the
                                    // coloring partway, so earlier boxes are colored and later
                                    // ones keep their old background.
                                    if(jA.getInt(0) == 0) {
                                        tag1.setBackgroundResource(R.drawable.rounded_light_green);
                                    } else {
                                        tag1.setBackgroundResource(R.drawable.rounded_ror_red);
                                    }
                                    if(jA.getInt(1) == 0) {
                                        tag2.setBackgroundResource(R.drawable.rounded_light_green);
                                    } else {
                                        tag2.setBackgroundResource(R.drawable.rounded_ror_red);
                                    }
                                    if(jA.getInt(2) == 0) {
                                        tag3.setBackgroundResource(R.drawable.rounded_light_green);
                                    } else {
                                        tag3.setBackgroundResource(R.drawable.rounded_ror_red);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                });

            }
        });

        // The load request goes out before the popup is shown, so a late reply can overwrite text
        // the user has already typed.
        String url = con.getString(R.string.server_address) + "?type=9&userid="+ userID +"&usertoken=" + userToken +"&vid="+ VID;
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.body().close();
                    throw new IOException("Unexpected code " + response);
                }

                final String body = response.body().string();
                // Views may only be touched on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray jA = new JSONArray(body);
                            // Missing entries leave the remaining boxes with their layout text,
                            // e.g. a one-element array fills only tag1.
                            if(jA.length() >= 1) {
                                tag1.setText(jA.getString(0));
                            }
                            if(jA.length() >= 2) {
                                tag2.setText(jA.getString(1));
                            }
                            if(jA.length() >= 3) {
                                tag3.setText(jA.getString(2));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


        final View activityRootView = (View)tags.findViewById(R.id.rLayout);

        // A tap on the popup content outside a box hides the soft keyboard.
        tags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager in = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(tags.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); }
        } );


        if(activityRootView != null) {
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // A large gap between root and view height means the soft keyboard is shown
                            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                            // Anything above 100 pixels is treated as the keyboard being up. The
                            // result is only logged and changes nothing else.
                            if(heightDiff > 100) {
                                Log.v("Keyboard? ", "Yes");
                            }
                        }
                    });
        }

        // Shown last, after all listeners are attached, centered over the fade layer.
        popup.showAtLocation(tags, Gravity.CENTER, 0, 0);

    }

    /**
     * Blurs bg with radius 16 using the stored context and puts the result behind the fade layer.
     * It needs con, bg and fp to be set first, as addTags does before calling it.
     */
    public void updateBackground() {
        BitmapUtils bU = new BitmapUtils();
        bg = bU.blur(16, bg, con);

        Drawable d = new BitmapDrawable(con.getResources(), bg);
        fp.setBackground(d);
    }

}
