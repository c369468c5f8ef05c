/*
 * Shows a fixed set of text pages in a ViewPager, each one a full-page TextView built in code, and
 * reveals the start button only on the last page. PAGES and COLORS are parallel arrays indexed by
 * page position. The button opens the main screen by action and finishes the guide, so Back does
 * not return to it.
 */
package com.garrevan.garrevan.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageConstants;

/**
 * First-use guide, opened once by SplashActivity (which has already cleared "firstUse"). The
 * start button on the last page opens the main screen.
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {
	private static final int[] PAGES = {R.string.screen_guide_1, R.string.screen_guide_2, R.string.screen_guide_3};
	/**
	 * One background per page, indexed like PAGES, so it needs at least as many entries.
	 */
	private static final int[] COLORS = {0xFF2A9BE8, 0xFF35B87F, 0xFFF29C38};
	private ViewPager viewPager;
	private View startButton;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.screen_guide);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		viewPager = findViewById(R.id.guide_pager);
		startButton = findViewById(R.id.guide_start_btn);
	}

	@Override
	protected void setListener() {
		startButton.setOnClickListener(this);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With three pages the button shows only at position 2; onPageSelected is not
				// called for the first page shown, so the starting visibility comes from the
				// layout.
				startButton.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the key, so a check of identity is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(GuideActivity.this);
				page.setText(PAGES[position]);
				page.setTextSize(24);
				page.setTextColor(0xFFFFFFFF);
				page.setGravity(Gravity.CENTER);
				page.setBackgroundColor(COLORS[position]);
				// The pager expects the page to be added to the container here and removed again
				// in destroyItem.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	@Override
	public void onClick(View v) {
		startActivity(PageConstants.newActionIntent("app_main"));
		finish();
	}
}
