/*
 * Fills the main tab pager with four fragments in the order home, mall, service and me. It also
 * hides the message flag and turns off swiping between pages after the base onCreate.
 */
package com.evvavia.view;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garrevan.view.widget.CustomViewPager;

public class MainActivity extends com.garrevan.garrevan.view.MainActivity {

    private final String LOG_TAG = MainActivity.class.getSimpleName();

    @Override
    protected void initFragments() {
        this.homeFragment = new HomeFragment();
        this.mallFragment = new MallFragment();
        this.findFragment = new FindFragment();
        this.meFragment = new MeFragment();
        // Add order fixes each page's position, 0 to 3, since the adapter reads the list by index.
        this.fragments.add(homeFragment);
        this.fragments.add(mallFragment);
        this.fragments.add(findFragment);
        this.fragments.add(meFragment);
        this.pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return MainActivity.this.fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return MainActivity.this.fragments.get(position);
            }
        };
        this.initIndicators();
    }

    @Override
    protected void updateMsgFlag() {
        msgFlagView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the layout's pager to be a CustomViewPager; it is read only after
        // super.onCreate has run.
        CustomViewPager viewPager = (CustomViewPager) this.viewPager;
        viewPager.setScroll(false);
    }
}
