package edu.evbetra.wrongbook.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Titles and fragments are paired by index, so page i shows fragments[i] under titles[i].
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private List<String> titles;
    private List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
        super(fm);
        // Both lists are copied, so later changes to the caller's lists do not affect the adapter.
        // A null list counts as empty.
        this.titles = new ArrayList<>();
        if (titles != null) {
            this.titles.addAll(titles);
        }

        this.fragments = new ArrayList<>();
        if (fragments != null) {
            this.fragments.addAll(fragments);
        }

        // Mismatched sizes would make getPageTitle go out of range, so this is rejected at
        // construction.
        if (this.titles.size() != this.fragments.size()) {
            throw new IllegalArgumentException("title size is not equals fragment size");
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
