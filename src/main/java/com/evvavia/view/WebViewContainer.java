/*
 * Inflates webview_root_layout without a parent and looks up the webView_layout group and the
 * WebView inside it once, in the constructor. a() returns that group and b() that WebView, and
 * MallFragment hands one instance to its web container builder.
 */
package com.evvavia.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fanneng.android.web.d_2;
import com.evvavia.R;
import com.tencent.smtt.sdk.WebView;

public class WebViewContainer implements d_2 {

    private ViewGroup webViewLayout;
    private WebView webView = null;

    public WebViewContainer(Activity activity) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.webview_root_layout, null);
        webViewLayout = contentView.findViewById(R.id.webView_layout);
        webView = webViewLayout.findViewById(R.id.webView);
    }


    @Override
    @NonNull
    public ViewGroup a() {
        return webViewLayout;
    }

    @Nullable
    @Override
    public WebView b() {
        return webView;
    }
}
