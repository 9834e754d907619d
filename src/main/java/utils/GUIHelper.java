/*
 * Turns a genre number into a colour from the app's resources. GenreColour maps 1 to 26 onto the
 * matching genre colours, 27 onto an alternative shade of colour 26, and 28 onto white.
 */
package utils;

import android.content.Context;

import com.calrivik.R;

public class GUIHelper {
	/**
	 * The parameter is reused as the result, so any number outside 1 to 28 comes back unchanged
	 * and is then treated as a colour. For example, 0 returns 0, which as an ARGB int is fully
	 * transparent, and 29 returns 29.
	 */
	public static int GenreColour(Context context, int colour) {
		//genre colours
		switch (colour) {
		// Each case looks the colour up through the context's resources on every call; nothing is
		// cached between calls.
		case 1:
			colour = context.getResources().getColor(R.color.genre_1);
			break;
		case 2:
			colour = context.getResources().getColor(R.color.genre_2);
			break;
		case 3:
			colour = context.getResources().getColor(R.color.genre_3);
			break;
		case 4:
			colour = context.getResources().getColor(R.color.genre_4);
			break;
		case 5:
			colour = context.getResources().getColor(R.color.genre_5);
			break;
		case 6:
			colour = context.getResources().getColor(R.color.genre_6);
			break;
		case 7:
			colour = context.getResources().getColor(R.color.genre_7);
			break;
		case 8:
			colour = context.getResources().getColor(R.color.genre_8);
			break;
		case 9:
			colour = context.getResources().getColor(R.color.genre_9);
			break;
		case 10:
			colour = context.getResources().getColor(R.color.genre_10);
			break;
		case 11:
			colour = context.getResources().getColor(R.color.genre_11);
			break;
		case 12:
			colour = context.getResources().getColor(R.color.genre_12);
			break;
		case 13:
			colour = context.getResources().getColor(R.color.genre_13);
			break;
		case 14:
			colour = context.getResources().getColor(R.color.genre_14);
			break;
		case 15:
			colour = context.getResources().getColor(R.color.genre_15);
			break;
		case 16:
			colour = context.getResources().getColor(R.color.genre_16);
			break;
		case 17:
			colour = context.getResources().getColor(R.color.genre_17);
			break;
		case 18:
			colour = context.getResources().getColor(R.color.genre_18);
			break;
		case 19:
			colour = context.getResources().getColor(R.color.genre_19);
			break;
		case 20:
			colour = context.getResources().getColor(R.color.genre_20);
			break;
		case 21:
			colour = context.getResources().getColor(R.color.genre_21);
			break;
		case 22:
			colour = context.getResources().getColor(R.color.genre_22);
			break;
		case 23:
			colour = context.getResources().getColor(R.color.genre_23);
			break;
		case 24:
			colour = context.getResources().getColor(R.color.genre_24);
			break;
		case 25:
			colour = context.getResources().getColor(R.color.genre_25);
			break;
		case 26:
			colour = context.getResources().getColor(R.color.genre_26);
			break;
		case 27:
			// 27 reuses the alternative shade of genre colour 26 rather than a separate 27th genre
			// colour.
			colour = context.getResources().getColor(R.color.genre_26_alt);
			break;
		case 28:
			// 28 gives plain white, outside the genre palette.
			colour = context.getResources().getColor(R.color.White);
			break;
		}
		return colour;
	}
}
