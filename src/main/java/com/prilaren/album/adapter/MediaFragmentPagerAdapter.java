/*
 * Gives a ViewPager a fixed list of fragments by position. The page count is the list size, or
 * zero when the list is null.
 */
package com.prilaren.album.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class MediaFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<? extends Fragment> mList;

    public MediaFragmentPagerAdapter(@NonNull FragmentManager fm, List<? extends Fragment> list) {
        // BEHAVIOR_SET_USER_VISIBLE_HINT makes the pager report page visibility through
        // setUserVisibleHint instead of limiting lifecycle states.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mList.get(position);
    }

}
