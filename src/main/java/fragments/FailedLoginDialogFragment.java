package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calrivik.R;

// Tells the user the email login failed. show() only queues a transaction for the main thread,
// so the login screens may call it from their OkHttp callback.
public class FailedLoginDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The positive button only closes the dialog. A null listener means the tap just dismisses
        // it and nothing is retried.
        builder.setMessage(R.string.server_login_error);
        builder.setPositiveButton(R.string.no_video_positive, null);

        return builder.create();
    }
}
