/*
 * Serves the given fragments to a ViewPager by position. The list is not copied, so the count and
 * the order are the caller's.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The onboarding pages: the intro pages, then the landing page.
 */
public class OnBoardingAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public OnBoardingAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        // Only the page in view is resumed; the other pages that have been created stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
