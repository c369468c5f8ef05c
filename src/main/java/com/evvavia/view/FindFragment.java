/*
 * Runs the service tab. initViews looks up the title bar and three rows, onViewReady styles the
 * bar, and initData makes this fragment the click listener for all three rows. onClick then picks
 * an intent by the tapped view's id. The help row opens the in-app web page with a url and a title
 * extra. The feedback row opens feedback, or the login page when no one is logged in. The hotline
 * row opens the dialer. The fields stay null until initViews runs, and both later steps use them.
 */
package com.evvavia.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.evvavia.R;
import com.garrevan.garrevan.adapter.PageConstants;
import com.garrevan.garrevan.manager.AppSession;
import com.garrevan.garrevan.view.BaseFragment;

public class FindFragment extends BaseFragment implements View.OnClickListener {

    private View topView;
    private TextView titleText;
    private View backImage;
    private View backLabel;
    private View helpLayout;
    private View feedbackLayout;
    private View hotlineLayout;

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_find, null);
    }

    @Override
    protected void onViewReady() {
        // Hands the top view to ImmersionBar so the title bar is padded for the status bar.
        ImmersionBar.setTitleBar(activity, topView);

        topView.setBackgroundResource(R.drawable.bg_find_top);
        titleText.setText(R.string.tab_service);
        // INVISIBLE rather than GONE, so the back image still takes up its space in the title bar
        // layout. Its word goes with it.
        backImage.setVisibility(View.INVISIBLE);
        backLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initData() {
        helpLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        hotlineLayout.setOnClickListener(this);
    }

    @Override
    protected void onMessage(Message msg) {

    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Light status bar text over the top background set in onViewReady.
        immersionBar.statusBarDarkFont(false).keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.layout_help) {
            Intent intent = PageConstants.newActionIntent("app_web");
            intent.putExtra("url", getString(R.string.url_question));
            intent.putExtra("title", getString(R.string.device_help));
            this.startActivity(intent);
        } else if (viewId == R.id.layout_feedback) {
            if (AppSession.isLoggedIn()) {
                startActivity(PageConstants.newActionIntent("app_feedback"));
            } else {
                startActivity(PageConstants.newActionIntent("app_login"));
            }
        } else if (viewId == R.id.layout_sail) {
            // ACTION_DIAL only fills the number into the dialer and the user still places the
            // call, so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_hotline_num)));
            this.startActivity(intent);
        }
    }

    @Override
    protected void initViews(View rootView) {
        topView = rootView.findViewById(R.id.top);
        titleText = rootView.findViewById(R.id.title);
        backImage = rootView.findViewById(R.id.back_img);
        backLabel = rootView.findViewById(R.id.back_txt);
        helpLayout = rootView.findViewById(R.id.layout_help);
        feedbackLayout = rootView.findViewById(R.id.layout_feedback);
        hotlineLayout = rootView.findViewById(R.id.layout_sail);
    }
}
