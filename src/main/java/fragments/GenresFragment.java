/*
 * Builds a screen of 26 genre buttons from the fragment_genre layout. Each button gets its own
 * colour, and each is sized from the display width. onCreateView does the work in one pass. It
 * inflates the layout, reads the screen width and looks up every button by id. It then attaches a
 * listener to each, gives each a tinted copy of one shared background drawable, and makes every
 * button a square one third of the screen wide. Only the first two buttons get explicit margins in
 * code; the rest keep the positions their layout rules give them. onResume passes a fixed value to
 * the host activity's Title method each time the fragment resumes.
 */
package fragments;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calrivik.R;
import com.calrivik.Calrivik;

public class GenresFragment extends Fragment {

    /**
     * Holds no state, and onClick is handed the tapped view. The button that was pressed can
     * therefore be identified through v.getId() rather than by which listener instance fired.
     */
    public class myOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing the container still lets the root's layout_ attributes be
        // resolved against it.
        View v = inflater.inflate(R.layout.fragment_genre, container, false);

        // getActivity() is non-null here because onCreateView only runs while the fragment is
        // attached to an activity.
        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getSize fills size with the display's width and height in pixels. Only size.x is read
        // below, so every size and margin in this method scales with screen width alone.
        display.getSize(size);

        // findViewById returns null if the inflated layout has no view with that id, and the
        // matching setOnClickListener call below would then throw NullPointerException. The cast
        // throws ClassCastException if the id belongs to a view that is not a Button.
        Button genre1 = (Button) v.findViewById(R.id.genre1);
        Button genre2 = (Button) v.findViewById(R.id.genre2);
        Button genre3 = (Button) v.findViewById(R.id.genre3);
        Button genre4 = (Button) v.findViewById(R.id.genre4);
        Button genre5 = (Button) v.findViewById(R.id.genre5);
        Button genre6 = (Button) v.findViewById(R.id.genre6);
        Button genre7 = (Button) v.findViewById(R.id.genre7);
        Button genre8 = (Button) v.findViewById(R.id.genre8);
        Button genre9 = (Button) v.findViewById(R.id.genre9);
        Button genre10 = (Button) v.findViewById(R.id.genre10);
        Button genre11 = (Button) v.findViewById(R.id.genre11);
        Button genre12 = (Button) v.findViewById(R.id.genre12);
        Button genre13 = (Button) v.findViewById(R.id.genre13);
        Button genre14 = (Button) v.findViewById(R.id.genre14);
        Button genre15 = (Button) v.findViewById(R.id.genre15);
        Button genre16 = (Button) v.findViewById(R.id.genre16);
        Button genre17 = (Button) v.findViewById(R.id.genre17);
        Button genre18 = (Button) v.findViewById(R.id.genre18);
        Button genre19 = (Button) v.findViewById(R.id.genre19);
        Button genre20 = (Button) v.findViewById(R.id.genre20);
        Button genre21 = (Button) v.findViewById(R.id.genre21);
        Button genre22 = (Button) v.findViewById(R.id.genre22);
        Button genre23 = (Button) v.findViewById(R.id.genre23);
        Button genre24 = (Button) v.findViewById(R.id.genre24);
        Button genre25 = (Button) v.findViewById(R.id.genre25);
        Button genre26 = (Button) v.findViewById(R.id.genre26);

        // Every button gets a separate listener instance, though each instance behaves the same.
        genre1.setOnClickListener(new myOnClickListener());
        genre2.setOnClickListener(new myOnClickListener());
        genre3.setOnClickListener(new myOnClickListener());
        genre4.setOnClickListener(new myOnClickListener());
        genre5.setOnClickListener(new myOnClickListener());
        genre6.setOnClickListener(new myOnClickListener());
        genre7.setOnClickListener(new myOnClickListener());
        genre8.setOnClickListener(new myOnClickListener());
        genre9.setOnClickListener(new myOnClickListener());
        genre10.setOnClickListener(new myOnClickListener());
        genre11.setOnClickListener(new myOnClickListener());
        genre12.setOnClickListener(new myOnClickListener());
        genre13.setOnClickListener(new myOnClickListener());
        genre14.setOnClickListener(new myOnClickListener());
        genre15.setOnClickListener(new myOnClickListener());
        genre16.setOnClickListener(new myOnClickListener());
        genre17.setOnClickListener(new myOnClickListener());
        genre18.setOnClickListener(new myOnClickListener());
        genre19.setOnClickListener(new myOnClickListener());
        genre20.setOnClickListener(new myOnClickListener());
        genre21.setOnClickListener(new myOnClickListener());
        genre22.setOnClickListener(new myOnClickListener());
        genre23.setOnClickListener(new myOnClickListener());
        genre24.setOnClickListener(new myOnClickListener());
        genre25.setOnClickListener(new myOnClickListener());
        genre26.setOnClickListener(new myOnClickListener());


        // Two separate parameter objects are needed because genre1 and genre2 end up with
        // different left margins. One shared object would give both buttons whatever value was
        // written to it last. Both objects start with no RelativeLayout rules, so they replace any
        // alignment rules the XML gave these two buttons.
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams buttonLayoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // d acts only as a template and is never set on a view itself. Each button below gets a
        // new drawable built from d's constant state.
        Drawable d =  getResources().getDrawable(R.drawable.colour_fill);

        // PorterDuff MULTIPLY multiplies each colour channel of the drawable by the matching
        // channel of mColour. White areas therefore take on the genre colour, and black areas stay
        // black.
        Drawable buttonColour = d.getConstantState().newDrawable();
        // getColor reads a colour resource as a packed ARGB int, which setColorFilter takes
        // directly.
        int mColour = getResources().getColor(R.color.genre_1);

        buttonColour.setColorFilter(mColour, PorterDuff.Mode.MULTIPLY);
        genre1.setBackgroundDrawable(buttonColour);

        Drawable buttonColour2 = d.getConstantState().newDrawable();
        int mColour2 = getResources().getColor(R.color.genre_2);

        buttonColour2.setColorFilter(mColour2, PorterDuff.Mode.MULTIPLY);
        genre2.setBackgroundDrawable(buttonColour2);

        Drawable buttonColour3 = d.getConstantState().newDrawable();
        int mColour3 = getResources().getColor(R.color.genre_3);

        buttonColour3.setColorFilter(mColour3, PorterDuff.Mode.MULTIPLY);
        genre3.setBackgroundDrawable(buttonColour3);

        // Button numbers and colour resource numbers stop matching from here on. For example,
        // genre4 uses genre_24, genre6 uses genre_25 and genre21 uses genre_23. To change one
        // button's colour, edit that button's block instead of assuming the numbers match.
        Drawable buttonColour4 = d.getConstantState().newDrawable();
        int mColour4 = getResources().getColor(R.color.genre_24);

        buttonColour4.setColorFilter(mColour4, PorterDuff.Mode.MULTIPLY);
        genre4.setBackgroundDrawable(buttonColour4);

        Drawable buttonColour5 = d.getConstantState().newDrawable();
        int mColour5 = getResources().getColor(R.color.genre_4);

        buttonColour5.setColorFilter(mColour5, PorterDuff.Mode.MULTIPLY);
        genre5.setBackgroundDrawable(buttonColour5);

        Drawable buttonColour6 = d.getConstantState().newDrawable();
        int mColour6 = getResources().getColor(R.color.genre_25);

        buttonColour6.setColorFilter(mColour6, PorterDuff.Mode.MULTIPLY);
        genre6.setBackgroundDrawable(buttonColour6);

        Drawable buttonColour7 = d.getConstantState().newDrawable();
        int mColour7 = getResources().getColor(R.color.genre_5);

        buttonColour7.setColorFilter(mColour7, PorterDuff.Mode.MULTIPLY);
        genre7.setBackgroundDrawable(buttonColour7);

        Drawable buttonColour8 = d.getConstantState().newDrawable();
        int mColour8 = getResources().getColor(R.color.genre_6);

        buttonColour8.setColorFilter(mColour8, PorterDuff.Mode.MULTIPLY);
        genre8.setBackgroundDrawable(buttonColour8);

        Drawable buttonColour9 = d.getConstantState().newDrawable();
        int mColour9 = getResources().getColor(R.color.genre_20);

        buttonColour9.setColorFilter(mColour9, PorterDuff.Mode.MULTIPLY);
        genre9.setBackgroundDrawable(buttonColour9);

        Drawable buttonColour10 = d.getConstantState().newDrawable();
        int mColour10 = getResources().getColor(R.color.genre_22);

        buttonColour10.setColorFilter(mColour10, PorterDuff.Mode.MULTIPLY);
        genre10.setBackgroundDrawable(buttonColour10);

        Drawable buttonColour11 = d.getConstantState().newDrawable();
        int mColour11 = getResources().getColor(R.color.genre_21);

        buttonColour11.setColorFilter(mColour11, PorterDuff.Mode.MULTIPLY);
        genre11.setBackgroundDrawable(buttonColour11);

        Drawable buttonColour12 = d.getConstantState().newDrawable();
        int mColour12 = getResources().getColor(R.color.genre_7);

        buttonColour12.setColorFilter(mColour12, PorterDuff.Mode.MULTIPLY);
        genre12.setBackgroundDrawable(buttonColour12);

        Drawable buttonColour13 = d.getConstantState().newDrawable();
        int mColour13 = getResources().getColor(R.color.genre_8);

        buttonColour13.setColorFilter(mColour13, PorterDuff.Mode.MULTIPLY);
        genre13.setBackgroundDrawable(buttonColour13);

        Drawable buttonColour14 = d.getConstantState().newDrawable();
        int mColour14 = getResources().getColor(R.color.genre_9);

        buttonColour14.setColorFilter(mColour14, PorterDuff.Mode.MULTIPLY);
        genre14.setBackgroundDrawable(buttonColour14);

        Drawable buttonColour15 = d.getConstantState().newDrawable();
        int mColour15 = getResources().getColor(R.color.genre_10);

        buttonColour15.setColorFilter(mColour15, PorterDuff.Mode.MULTIPLY);
        genre15.setBackgroundDrawable(buttonColour15);

        Drawable buttonColour16 = d.getConstantState().newDrawable();
        int mColour16 = getResources().getColor(R.color.genre_11);

        buttonColour16.setColorFilter(mColour16, PorterDuff.Mode.MULTIPLY);
        genre16.setBackgroundDrawable(buttonColour16);

        Drawable buttonColour17 = d.getConstantState().newDrawable();
        int mColour17 = getResources().getColor(R.color.genre_12);

        buttonColour17.setColorFilter(mColour17, PorterDuff.Mode.MULTIPLY);
        genre17.setBackgroundDrawable(buttonColour17);

        Drawable buttonColour18 = d.getConstantState().newDrawable();
        int mColour18 = getResources().getColor(R.color.genre_13);

        buttonColour18.setColorFilter(mColour18, PorterDuff.Mode.MULTIPLY);
        genre18.setBackgroundDrawable(buttonColour18);

        Drawable buttonColour19 = d.getConstantState().newDrawable();
        int mColour19 = getResources().getColor(R.color.genre_14);

        buttonColour19.setColorFilter(mColour19, PorterDuff.Mode.MULTIPLY);
        genre19.setBackgroundDrawable(buttonColour19);

        Drawable buttonColour20 = d.getConstantState().newDrawable();
        int mColour20 = getResources().getColor(R.color.genre_15);

        buttonColour20.setColorFilter(mColour20, PorterDuff.Mode.MULTIPLY);
        genre20.setBackgroundDrawable(buttonColour20);

        Drawable buttonColour21 = d.getConstantState().newDrawable();
        int mColour21 = getResources().getColor(R.color.genre_23);

        buttonColour21.setColorFilter(mColour21, PorterDuff.Mode.MULTIPLY);
        genre21.setBackgroundDrawable(buttonColour21);

        Drawable buttonColour22 = d.getConstantState().newDrawable();
        int mColour22 = getResources().getColor(R.color.genre_16);

        buttonColour22.setColorFilter(mColour22, PorterDuff.Mode.MULTIPLY);
        genre22.setBackgroundDrawable(buttonColour22);

        Drawable buttonColour23 = d.getConstantState().newDrawable();
        int mColour23 = getResources().getColor(R.color.genre_17);

        buttonColour23.setColorFilter(mColour23, PorterDuff.Mode.MULTIPLY);
        genre23.setBackgroundDrawable(buttonColour23);

        Drawable buttonColour24 = d.getConstantState().newDrawable();
        int mColour24 = getResources().getColor(R.color.genre_18);

        buttonColour24.setColorFilter(mColour24, PorterDuff.Mode.MULTIPLY);
        genre24.setBackgroundDrawable(buttonColour24);

        Drawable buttonColour25 = d.getConstantState().newDrawable();
        int mColour25 = getResources().getColor(R.color.genre_19);

        buttonColour25.setColorFilter(mColour25, PorterDuff.Mode.MULTIPLY);
        genre25.setBackgroundDrawable(buttonColour25);

        Drawable buttonColour26 = d.getConstantState().newDrawable();
        int mColour26 = getResources().getColor(R.color.genre_26);

        buttonColour26.setColorFilter(mColour26, PorterDuff.Mode.MULTIPLY);
        genre26.setBackgroundDrawable(buttonColour26);

        // Integer division truncates. On a 1080-pixel-wide screen, margin is 120 and each button
        // side (size.x / 3) is 360. That makes a row of margin, button, margin, button, margin
        // come to exactly 1080. On a 1000-pixel screen, margin is 111 and the side is 333, so the
        // row is 999 and one pixel is lost to rounding.
        int margin = size.x /9;

        buttonLayoutParams.leftMargin = margin;
        buttonLayoutParams.topMargin = margin;
        buttonLayoutParams.width = size.x /3;
        buttonLayoutParams.height = size.x /3;
        // Width and height are both size.x / 3, so the button is square whatever the screen's
        // height.
        genre1.setLayoutParams(buttonLayoutParams);

        buttonLayoutParams2.topMargin = margin;
        buttonLayoutParams2.width = size.x /3;
        buttonLayoutParams2.height = size.x /3;
        // This places genre2 one margin to the right of genre1's right edge. With a 1080 width,
        // the left margin is 2 × 120 + 360 = 600, so genre2 spans 600 to 960 and leaves a 120
        // margin on the right.
        buttonLayoutParams2.leftMargin = (margin * 2) + (size.x/3);
        genre2.setLayoutParams(buttonLayoutParams2);

        // From here on, each button's existing parameters from the inflated XML are changed in
        // place instead of replaced. Margins and RelativeLayout rules from the layout file
        // survive, and only width and height are overwritten. Nothing is re-laid out first,
        // because the view tree is not yet attached and its first layout pass will read these
        // values.
        genre3.getLayoutParams().width = (size.x /3);
        genre3.getLayoutParams().height = (size.x /3);

        genre4.getLayoutParams().width = (size.x /3);
        genre4.getLayoutParams().height = (size.x /3);

        genre5.getLayoutParams().width = (size.x /3);
        genre5.getLayoutParams().height = (size.x /3);

        genre6.getLayoutParams().width = (size.x /3);
        genre6.getLayoutParams().height = (size.x /3);

        genre7.getLayoutParams().width = (size.x /3);
        genre7.getLayoutParams().height = (size.x /3);

        genre8.getLayoutParams().width = (size.x /3);
        genre8.getLayoutParams().height = (size.x /3);

        genre9.getLayoutParams().width = (size.x /3);
        genre9.getLayoutParams().height = (size.x /3);

        genre10.getLayoutParams().width = (size.x /3);
        genre10.getLayoutParams().height = (size.x /3);

        genre11.getLayoutParams().width = (size.x /3);
        genre11.getLayoutParams().height = (size.x /3);

        genre12.getLayoutParams().width = (size.x /3);
        genre12.getLayoutParams().height = (size.x /3);

        genre13.getLayoutParams().width = (size.x /3);
        genre13.getLayoutParams().height = (size.x /3);

        genre14.getLayoutParams().width = (size.x /3);
        genre14.getLayoutParams().height = (size.x /3);

        genre15.getLayoutParams().width = (size.x /3);
        genre15.getLayoutParams().height = (size.x /3);

        genre16.getLayoutParams().width = (size.x /3);
        genre16.getLayoutParams().height = (size.x /3);

        genre17.getLayoutParams().width = (size.x /3);
        genre17.getLayoutParams().height = (size.x /3);

        genre18.getLayoutParams().width = (size.x /3);
        genre18.getLayoutParams().height = (size.x /3);

        genre19.getLayoutParams().width = (size.x /3);
        genre19.getLayoutParams().height = (size.x /3);

        genre20.getLayoutParams().width = (size.x /3);
        genre20.getLayoutParams().height = (size.x /3);

        genre21.getLayoutParams().width = (size.x /3);
        genre21.getLayoutParams().height = (size.x /3);

        genre22.getLayoutParams().width = (size.x /3);
        genre22.getLayoutParams().height = (size.x /3);

        genre23.getLayoutParams().width = (size.x /3);
        genre23.getLayoutParams().height = (size.x /3);

        genre24.getLayoutParams().width = (size.x /3);
        genre24.getLayoutParams().height = (size.x /3);

        genre25.getLayoutParams().width = (size.x /3);
        genre25.getLayoutParams().height = (size.x /3);

        genre26.getLayoutParams().width = (size.x /3);
        genre26.getLayoutParams().height = (size.x /3);

        // The returned hierarchy becomes the fragment's view. The buttons' sizes, colours and
        // listeners are fixed at this point until the view is next recreated.
        return v;
    }

    /**
     * Runs each time the fragment comes back to the foreground, not just the first time. The
     * host's title is therefore set again after returning from any other screen, always with the
     * same argument.
     */
    @Override
    public void onResume() {
        // The host activity must be Calrivik; the cast throws if this fragment is placed in any
        // other activity.
        super.onResume();
        // Set title
        ((Calrivik) getActivity()).Title(31);
    }
}
