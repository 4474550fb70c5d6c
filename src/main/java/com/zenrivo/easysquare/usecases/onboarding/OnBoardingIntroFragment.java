/*
 * Builds a single onboarding intro page from three parallel resource arrays, using one page index
 * for all of them. The index is set once through the constructor, kept in the fragment arguments
 * and read back each time the view is inflated.
 */
package com.zenrivo.easysquare.usecases.onboarding;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrivo.easysquare.R;

/**
 * One intro page of the onboarding pager: picture, title and text of the page's index in the
 * intro arrays.
 */
public class OnBoardingIntroFragment extends Fragment {

    private static final String ARG_PAGE = "page";

    public OnBoardingIntroFragment() {
    }

    /**
     * The page goes into the arguments bundle rather than a field because the framework re-creates
     * fragments through the empty constructor and restores only the arguments.
     */
    public OnBoardingIntroFragment(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_intro, container, false);
        // Without arguments page 0 is shown; the index must lie inside all three arrays or the
        // lookups throw.
        int page = getArguments() != null ? getArguments().getInt(ARG_PAGE) : 0;

        String[] titles = getResources().getStringArray(R.array.onboarding_intro_titles);
        String[] texts = getResources().getStringArray(R.array.onboarding_intro_texts);
        TypedArray images = getResources().obtainTypedArray(R.array.onboarding_intro_images);

        ((TextView) view.findViewById(R.id.intro_title)).setText(titles[page]);
        ((TextView) view.findViewById(R.id.intro_text)).setText(texts[page]);
        ((ImageView) view.findViewById(R.id.intro_image)).setImageResource(images.getResourceId(page, 0));
        images.recycle();
        return view;
    }
}
