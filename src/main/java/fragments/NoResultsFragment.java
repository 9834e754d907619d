/*
 * Shows one message in the no-results layout: the "message" string from the fragment's arguments,
 * or the no-videos text when no arguments were set.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrivik.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class NoResultsFragment extends Fragment {

    private String message;

    /**
     * Android recreates fragments through this empty constructor, so data has to come in through
     * the arguments that onCreateView reads.
     */
    public NoResultsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_noresults, container, false);

        Bundle bundle = this.getArguments();
        // A Bundle without a "message" key yields null here rather than the default text.
        if (bundle != null) {
            message = bundle.getString("message");
        } else {
            message = getResources().getString(R.string.no_videos);
        }

        TextView info = (TextView) view.findViewById(R.id.userMessage);
        info.setText(message);

        return view;
    }
}
