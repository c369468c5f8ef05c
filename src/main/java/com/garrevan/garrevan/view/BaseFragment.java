/*
 * Fragment base that delays lazyLoad until the view is created and the fragment is visible to the
 * user. It keeps a single root view across view re-creation and forwards MessageSender messages to
 * onMessage only while the fragment is attached. onViewCreated runs initViews and initData, then
 * either arms the lazy load (lazy mode) or loads at once. setUserVisibleHint updates userVisible
 * and calls onUserVisible or onUserInvisible, the first of which can fire the armed load. The
 * sender is added in onCreate and removed in onDestroy.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.MessageSender;
import com.garrevan.base.util.AppContext;

/**
 * 支持懒加载的Fragment基类
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    protected View rootView;
    private Unbinder unbinder;

    /**
     * 是否对用户可见
     */
    protected boolean userVisible;
    /**
     * 是否需要懒加载
     */
    protected boolean needLazyLoad;
    /**
     * 标志位，View已经初始化完成。
     */
    protected boolean viewCreated;

    protected ImmersionBar immersionBar;

    /**
     * Messages arriving while the fragment is detached are dropped; every message is reported as
     * handled by returning true.
     */
    protected MessageSender handler = new MessageSender(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isAdded()) {
                onMessage(msg);
            }
            return true;
        }
    });

    /**
     * 加入懒加载机制，当需要加载资源的时候才开始加载资源
     */
    private void tryLazyLoad() {
        // Needs both flags. If visibility arrives before the view exists, needLazyLoad is still
        // false and nothing runs; onViewCreated later arms it and runs it because userVisible is
        // already true. Clearing the flag first limits lazyLoad to once per onViewCreated.
        if (userVisible && needLazyLoad) {
            needLazyLoad = false;
            lazyLoad();
        }
        // The immersion bar is set up on every visible pass once the view exists, not only the
        // first.
        if (userVisible && viewCreated && isImmersionEnabled()) {
            initImmersionBar();
        }
    }

    protected void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
    }

    protected boolean isImmersionEnabled() {
        return AppContext.immersionEnabled;
    }

    public boolean goBack() {
        return false;
    }

    /**
     * Back key on this tab; true = consumed.
     */
    public boolean handleBack() {
        return false;
    }

    protected boolean isLazyMode() {
        return true;
    }

    protected void onViewReady() {

    }

    protected void onUserVisible() {
        tryLazyLoad();
    }

    protected void onUserInvisible() {

    }

    protected void initViews(View view) {

    }

    protected void initData() {

    }

    protected void lazyLoad() {
    }

    protected abstract View createContentView(LayoutInflater inflater);

    protected abstract void onMessage(Message message);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = getActivity();
        handler.addSelf(handler);
        super.onCreate(savedInstanceState);
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is inflated and bound only once. On later calls it is detached from its
        // old parent, because a View can have only one parent.
        if (rootView == null) {
            rootView = createContentView(inflater);
            unbinder = ButterKnife.bind(this, rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed in onDestroy to match the addSelf call in onCreate.
        handler.removeSelf(handler);
        if (immersionBar != null) {
            immersionBar.destroy();
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initData();
        if (isLazyMode()) {
            needLazyLoad = true;
            viewCreated = true;
            tryLazyLoad();
        } else {
            lazyLoad();
            if (isImmersionEnabled()) {
                initImmersionBar();
            }
        }
        onViewReady();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;
            onUserVisible();
        } else {
            userVisible = false;
            onUserInvisible();
        }
    }
}
