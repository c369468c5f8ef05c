/*
 * Hosts two pages, the scene list and the scene record, in a swipeable pager with two title tabs
 * above it. pageIndex tracks the page shown and is updated by the page-change listener, which also
 * recolors the tabs; tab clicks and handleMsg read it to decide whether to switch. The add button
 * opens the scene editor through PageConstants with isAddOrLookOrEdit set to 3. The jumpRecord
 * extra opens the screen directly on the record page.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.baseapp.R;
import com.garrevan.view.widget.CustomViewPager;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SmartSceneListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Index of the visible page, 0 for the list and 1 for the record; it stays 0 until a page
	 * change is reported.
	 */
	private int pageIndex;
	private TextView listTitleView;
	private TextView recordTitleView;
	private View addButtonView;
	private CustomViewPager viewPager;
	private List<Fragment> fragments;
	private PagerAdapter pagerAdapter;
	
	@Override
	protected void findViewById() {
		addButtonView = this.findViewById(R.id.btn_fun1);
		listTitleView = this.findViewById(R.id.title);
		recordTitleView = this.findViewById(R.id.title2);
		viewPager = this.findViewById(R.id.viewPager);
	}
	
	@Override
	protected void handleMsg(Message msg) {
		// Handles only 10049: while the list page is shown, an Integer payload equal to 10049
		// switches to the record page. Every message returns from this method without reaching the
		// base handler, including other kinds.
		if(msg.what == 10049){
			if(pageIndex != 0){
				return;
			}
			if(!(msg.obj instanceof Integer))
				return;
			int what = (Integer)msg.obj;
			if(what == msg.what){
				viewPager.setCurrentItem(1);
			}
			return;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_list_new);
	}

	@Override
	protected void setListener() {
		addButtonView.setOnClickListener(this);
		listTitleView.setOnClickListener(this);
		recordTitleView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_fun1) {//添加按钮
			Intent intent = PageConstants.newActionIntent("app_smart_scene_add_new");
			intent.putExtra("isAddOrLookOrEdit", 3);
			startActivity(intent);
		} else if (id == R.id.title) {//列表页面
			// Each tab switches only when the other page is showing, so clicking the current tab
			// does nothing.
			if(pageIndex==1){
				viewPager.setCurrentItem(0);
			}
		} else if (id == R.id.title2) {//记录页面
			if(pageIndex==0){
				viewPager.setCurrentItem(1);
			}
		}
	}

	@Override
	protected void processLogic() throws Exception {
		fragments = new ArrayList<Fragment>();
		fragments.add(new SmartSceneListFragment());
		fragments.add(new SmartSceneRecordFragment());
		
		// The adapter serves the fixed two-fragment list built just above, and getItem hands back
		// those same instances rather than new ones.
		pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return fragments.size();
			}
			
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 covers both pages, so switching tabs does not rebuild either fragment.
		viewPager.setOffscreenPageLimit(2);
		//页面变化监听器
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				pageIndex = position;
				switch (pageIndex) {
				case 0:
					listTitleView.setTextColor(getResources().getColor(R.color.txt_title));
					recordTitleView.setTextColor(getResources().getColor(R.color.txt_title_gray));
					break;
				case 1:
					listTitleView.setTextColor(getResources().getColor(R.color.txt_title_gray));
					recordTitleView.setTextColor(getResources().getColor(R.color.txt_title));
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// Runs after the listener is attached, so the page change also recolors the tabs to match
		// the record page.
		if (getIntent().getBooleanExtra("jumpRecord", false)) {
			viewPager.setCurrentItem(1);
		}
	}
}
