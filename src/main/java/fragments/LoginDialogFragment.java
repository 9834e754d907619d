package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calrivik.R;
import com.calrivik.Calrivik;

// Asks a logged-out user to log in; the "message" argument says what for.
public class LoginDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The fragment must be created with an arguments Bundle that holds a "message" string.
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Started without noPopup, Calrivik opens on the login screen.
                Intent myIntent = new Intent(getActivity(), Calrivik.class);
                // CLEAR_TOP finishes the activities above Calrivik in the task, if one is there,
                // so Back doesn't lead back to the screen that asked.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(myIntent);
            }
        });
        builder.setNegativeButton(R.string.neg_button, null);

        return builder.create();
    }
}
