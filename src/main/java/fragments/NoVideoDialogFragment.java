/*
 * Asks the user what to do when there is no video: the positive button returns to the Calrivik
 * activity with the noPopup extra, and the negative button finishes the hosting activity.
 */
package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calrivik.R;
import com.calrivik.Calrivik;

public class NoVideoDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.no_video_body);
        builder.setPositiveButton(R.string.no_video_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // CLEAR_TOP closes any activities above an existing Calrivik in the task, so the
                // user goes back to it rather than stacking another copy; noPopup is passed for
                // that activity to read.
                Intent myIntent = new Intent(getActivity(), Calrivik.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("noPopup", true);
                getActivity().startActivity(myIntent);

            }
        });
        builder.setNegativeButton(R.string.no_video_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Finishing the hosting activity leaves the screen that found no video.
                getActivity().finish();

            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
