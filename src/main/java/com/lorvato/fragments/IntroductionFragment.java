package com.lorvato.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorvato.R;
import com.lorvato.helpers.AnalyticsHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows five intro image pages with a page progress bar and tab dots, and records a screen view in
 * onResume().
 */
public class IntroductionFragment extends Fragment {
    private IntroPagerAdapter pagerAdapter;
    private AnalyticsHelper tracker;
    private ViewPager viewPager;

    /**
     * onDestroyView() drops the page list and detaches the adapter from the pager, so the pager no longer
     * holds the page views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        pagerAdapter.clearPages();
        viewPager.setAdapter(null);
        pagerAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_introduction, container, false);

        // Pages are built whenever no adapter exists: on the first view creation and after
        // onDestroyView() has dropped the adapter with its pages.
        if (pagerAdapter == null) {
            pagerAdapter = new IntroPagerAdapter();
            int[] introductionImages = {
                    R.drawable.sliders_android_01,
                    R.drawable.sliders_android_02,
                    R.drawable.sliders_android_03,
                    R.drawable.sliders_android_04,
                    R.drawable.sliders_android_05
            };

            float densityMultiplier = getResources().getDisplayMetrics().density;

            for(int introImage : introductionImages) {
                View introView = inflater.inflate(R.layout.intro_page_layout, container, false);

                ImageView introImageView = introView.findViewById(R.id.intro_image_view);
                RequestCreator creator = Picasso.get().load(introImage);
                creator.fit();
                creator.into(introImageView);

                pagerAdapter.addPage(introView);
            }

        }

        final ProgressBar progressBar = v.findViewById(R.id.page_progress_bar);

        // Progress is 1-based against the page count: the first of 5 pages shows 1/5 and the last
        // shows 5/5.
        progressBar.setProgress(1);
        progressBar.setMax(pagerAdapter.getCount());

        viewPager = v.findViewById(R.id.intro_view_pager);

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is 0-based, so +1 keeps the bar in step with the initial value of 1.
                progressBar.setProgress(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = v.findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(viewPager, true);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // tracker is assigned in onCreate, which must run before this call.
        tracker.trackScreen("Splash Screen");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        setHasOptionsMenu(true);

        tracker = new AnalyticsHelper(getActivity());
    }

    private static class IntroPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private List<View> pages = new ArrayList<>();

        public IntroPagerAdapter() {
        }

        /**
         * Each page's own View is both added to the container and returned as its key. isViewFromObject(View,
         * Object) relies on this and compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = pages.get(position);
            container.addView(pageView);

            return pageView;
        }

        public void addPage(View pageView) {
            pages.add(pageView);
        }

        /**
         * A new list is assigned, so getCount() reports 0 pages from then on.
         */
        public void clearPages() {
            pages = new ArrayList<>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
