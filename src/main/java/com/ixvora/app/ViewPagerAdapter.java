/*
 * Supplies a pager with fragments from a fixed array, by position. The page count is the array's
 * length, so positions run from 0 to length - 1.
 */
package com.ixvora.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private Fragment[] fragmentItem;

    public ViewPagerAdapter(FragmentManager fm, Fragment[] fragmentItem) {
        super(fm);
        this.fragmentItem = fragmentItem;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentItem[position];
    }

    @Override
    public int getCount() {
        return fragmentItem.length;
    }
}
