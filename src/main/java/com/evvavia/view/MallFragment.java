/*
 * Shows the shop tab as a web page under a title bar with refresh and back buttons. onViewCreated
 * builds the SuperWebX5 container around a WebViewContainer and webViewClient. The client records
 * each started URL in currentUrl and hides back on the start and root pages. Refresh spins its
 * icon and reloads currentUrl, while back, the key back action and the pause and resume calls go
 * through the container only while it is non-null. onDestroy tears the web view down and clears
 * the container.
 */
package com.evvavia.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.fanneng.android.web.SuperWebX5;
import com.fanneng.android.web.d_2;
import com.fanneng.android.web.progress.BaseIndicatorView;
import com.gyf.barlibrary.ImmersionBar;
import com.evvavia.R;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.garrevan.base.util.LogUtil;
import com.garrevan.garrevan.view.BaseFragment;

public class MallFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = MallFragment.class.getSimpleName();

    private TextView titleText;
    private ImageView backButton;
    private ImageView refreshButton;
    private TextView backLabel;
    private TextView refreshLabel;
    private View titleBarView;
    private int tintColor;

    private String baseUrl;     // 首页地址
    private String rootUrl;     // 购物根地址
    /**
     * Updated by onPageStarted and reloaded by the refresh button.
     */
    private String currentUrl;  // 当前显示的URL
    private SuperWebX5 webContainer;

    @Nullable
    protected d_2 createWebViewHolder() {
        return new WebViewContainer(getActivity());
    }

    protected BaseIndicatorView createIndicatorView() {
        // No indicator view is passed to the builder.
        return null;
    }

    private RotateAnimation refreshAnimation;
    private void initRefreshAnimation(){
        // One turn around the icon's center. The pivot is at half width and half height, and the
        // icon turns 0 to 360 degrees over 1000 ms, played once and not held at the end.
        refreshAnimation = new RotateAnimation(0.f, 360.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        refreshAnimation.setDuration(1000);
        refreshAnimation.setFillAfter(false);
        refreshAnimation.setRepeatCount(0);
    }

    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.debug(LOG_TAG, "currentUrl, baseUrl : " + url + "," + baseUrl);
            currentUrl = url;
            // Back is hidden on the two top pages and shown on any other: a url equal to url_mall
            // or url_mall_base hides it, and one link deeper shows it again.
            if(baseUrl.equals(currentUrl) || rootUrl.equals(currentUrl)) {
                backButton.setVisibility(View.GONE);
                backLabel.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                backLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the web view not to load the URL. While userVisible is set,
            // every URL goes to the default handling; otherwise only http and https URLs do, and
            // null or other schemes are dropped.
            if (userVisible)
            {
                return super.shouldOverrideUrlLoading(view, url);
            }
            if (url != null && (url.startsWith("http:") || url.startsWith("https:")))
                return super.shouldOverrideUrlLoading(view, url);
            else
                return true;
        }

    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onViewReady() {
        ImmersionBar.setTitleBar(activity, titleBarView);
        titleText.setText(R.string.tab_mall);
        refreshButton.setImageResource(R.drawable.refresh_img);
        refreshButton.setVisibility(View.VISIBLE);
        refreshLabel.setText(R.string.refresh);
        refreshLabel.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        backLabel.setVisibility(View.GONE);
        titleBarView.setBackgroundResource(R.color.white);

        // One tint, read in initViews, is shared by the refresh and back icons, their words and the
        // title.
        refreshButton.setColorFilter(tintColor);
        backButton.setColorFilter(tintColor);
        refreshLabel.setTextColor(tintColor);
        backLabel.setTextColor(tintColor);
        titleText.setTextColor(tintColor);

        baseUrl = getResources().getString(R.string.url_mall);
        rootUrl = getResources().getString(R.string.url_mall_base);
        // currentUrl starts at the start page, so a refresh before any page starts reloads
        // url_mall.
        currentUrl = baseUrl;

        initRefreshAnimation();
    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void onMessage(Message msg) {

    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_mall, null);
    }

    @Override
    protected void initViews(View rootView) {
        titleText = rootView.findViewById(R.id.title);
        backButton = rootView.findViewById(R.id.back_img);
        refreshButton = rootView.findViewById(R.id.btn_fun1);
        backLabel = rootView.findViewById(R.id.back_txt);
        refreshLabel = rootView.findViewById(R.id.fun1_txt);
        titleBarView = rootView.findViewById(R.id.title_bar);

        tintColor = getResources().getColor(R.color.c5);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_fun1) {
            // Reloads the URL last recorded by onPageStarted, using the WebView taken from the
            // container.
            refreshButton.startAnimation(refreshAnimation);
            webContainer.l().get().loadUrl(currentUrl);
        } else if (viewId == R.id.back_img) {
            // Does nothing once onDestroy has cleared the container.
            if (webContainer != null)
                webContainer.a();
        }
    }

    @Override
    public void onDestroy() {
        // Any Throwable from the teardown is printed and swallowed, so super.onDestroy in finally
        // still runs.
        try {
            if (webContainer != null) {
                webContainer.m().onDestroy();
                WebView webView = webContainer.l().get();
                if (webView != null) {
                    webView.stopLoading();
                    webView.removeAllViewsInLayout();
                    webView.removeAllViews();
                    CookieSyncManager.getInstance().stopSync();
                }
                // Cleared so that pause, resume and goBack skip the container afterwards.
                this.webContainer = null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onPause() {
        // Container first, then the base pause; resume uses the same order.
        if (this.webContainer != null)
            this.webContainer.m().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.webContainer != null)
            this.webContainer.m().onResume();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built once the view exists. The root view is cast to LinearLayout, so fragment_mall's
        // root must be one, which the web view fills. It loads url_mall, the same start page as
        // baseUrl.
        this.webContainer =
                SuperWebX5.a(this)
                        .a((LinearLayout) view, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                        .a(this.createIndicatorView())
                        .a(this.createWebViewHolder())
                        .a(webViewClient)
                        .b()
                        .a()
                        .a(getString(R.string.url_mall));
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Dark status bar text on a white status bar, matching the white title bar set in
        // onViewReady.
        immersionBar.statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white).init();
    }

    @Override
    public boolean goBack() {
        // Returns the container's answer, or false when no container exists yet or it was cleared
        // in onDestroy.
        if (webContainer != null) {
            return webContainer.a();
        }
        return false;
    }

    @Override
    public boolean handleBack() {
        return goBack();
    }
}
