/*
 * Shows one genre as three swipeable tabs. Each tab is an InfiniteList built with the same genre
 * ID but a different list type. onCreateView reads genreID from the arguments, colours the title
 * strip from it and attaches PagerAdapter, which creates the tab fragments through the child
 * fragment manager. onResume sets the host's title for the genre.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrivik.R;
import com.calrivik.Calrivik;

import utils.GUIHelper;

public class GenreControllerFragment extends Fragment {
    int genreID;
    PagerAdapter pagerAdapter;
    ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(getActivity().getActionBar() != null) {
            getActivity().getActionBar().show();
        }

        View view = inflater.inflate(R.layout.fragment_tab_controller, container, false);
        Bundle args = getArguments();

        // A missing key yields genre 0, since getInt defaults to 0. A null arguments bundle throws
        // here.
        genreID = args.getInt("genreID");

        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        PagerTitleStrip ptStrip = (PagerTitleStrip) view.findViewById(R.id.pager_title_strip);

        new GUIHelper();

        int colour1 = GUIHelper.GenreColour(getActivity(), genreID);
        ptStrip.setBackgroundColor(colour1);

        // Only genre 26 changes its strip text, taking genre 27's colour. Every other genre keeps
        // the default text colour.
        if(genreID == 26){
            colour1 = GUIHelper.GenreColour(getActivity(), 27);
            ptStrip.setTextColor(colour1);
        }

        // With three pages, a limit of 2 keeps every page alive whichever one is showing.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(pagerAdapter);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        ((Calrivik) getActivity()).Title(genreID);
    }

    /**
     * Inner class, so getItem reads genreID from the enclosing fragment at the time each page is
     * created.
     */
    public class PagerAdapter extends FragmentPagerAdapter{
        private int NUM_ITEMS = 3;
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int id) {
            Bundle args;
            Fragment f = null;
            // Positions 0, 1 and 2 map to list types 15, 14 and 16, and each tab passes genre true
            // and search false. Any other position returns null, but getCount's 3 keeps the pager
            // from asking for one.
            switch(id) {
                case 0:
                    args = new Bundle();
                    args.putInt("type", 15);
                    args.putBoolean("genre", true);
                    args.putInt("genreID", genreID);
                    args.putBoolean("search", false);
                    f = new InfiniteList();
                    f.setArguments(args);
                    return f;
                case 1:
                    args = new Bundle();
                    args.putInt("type", 14);
                    args.putBoolean("genre", true);
                    args.putInt("genreID", genreID);
                    args.putBoolean("search", false);
                    f = new InfiniteList();
                    f.setArguments(args);
                    return f;
                case 2:
                    args = new Bundle();
                    args.putInt("type", 16);
                    args.putBoolean("genre", true);
                    args.putInt("genreID", genreID);
                    args.putBoolean("search", false);
                    f = new InfiniteList();
                    f.setArguments(args);
                    return f;
            }
            return f;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem. Positions outside 0 to 2 get null.
            switch(position){
                case 0:
                    return getString(R.string.title_section2);
                case 1:
                    return getString(R.string.title_section3);
                case 2:
                    return getString(R.string.title_section4);
            }

            return null;
        }
    }
}
