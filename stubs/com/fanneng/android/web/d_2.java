// Stand-in for the SuperWebX5 web-layout holder interface: a() the layout to add, b() the web view inside it.
package com.fanneng.android.web;

import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;

public interface d_2 {
    ViewGroup a();

    WebView b();
}
