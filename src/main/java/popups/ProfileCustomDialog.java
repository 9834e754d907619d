package popups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calrivik.R;

import de.greenrobot.event.EventBus;

import events.Customize;

// Offers to take or choose a new profile picture; the profile fragment acts on the posted event.
public class ProfileCustomDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // which is the index in profile_picture_options. Index 0 takes a picture and every other
        // index chooses one, so the array order matters.
        builder.setItems(R.array.profile_picture_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The colours are not read by anyone.
                EventBus.getDefault().post(new Customize("", "",
                        which == 0 ? Customize.TAKE_PICTURE : Customize.CHOOSE_PICTURE));
            }
        });

        return builder.create();
    }
}
