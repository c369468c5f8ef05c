// Stand-in for the SuperWebX5 web helper: builds a (system) web view into a layout and wraps it.
package com.fanneng.android.web;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import androidx.fragment.app.Fragment;

import com.fanneng.android.web.progress.BaseIndicatorView;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class SuperWebX5 {
    private final Fragment fragment;
    private ViewGroup parent;
    private ViewGroup.LayoutParams params;
    private BaseIndicatorView indicator;
    private d_2 holder;
    private WebViewClient client = new WebViewClient();
    private WebView web;

    private SuperWebX5(Fragment fragment) {
        this.fragment = fragment;
    }

    public static Parent a(Fragment fragment) {
        return new SuperWebX5(fragment).new Parent();
    }

    public class Parent {
        public Indicator a(ViewGroup viewGroup, ViewGroup.LayoutParams lp) {
            parent = viewGroup;
            params = lp;
            return new Indicator();
        }
    }

    public class Indicator {
        public Holder a(BaseIndicatorView view) {
            indicator = view;
            return new Holder();
        }
    }

    public class Holder {
        public Setup a(d_2 webHolder) {
            holder = webHolder;
            return new Setup();
        }
    }

    public class Setup {
        public Setup a(WebViewClient webViewClient) {
            client = webViewClient;
            return this;
        }

        /** Puts the holder's layout (or a new web view) into the parent. */
        public Created b() {
            web = holder == null ? null : holder.b();
            View view = web == null ? (web = new WebView(fragment.getActivity())) : holder.a() != null ? holder.a() : web;
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            if (indicator != null) {
                parent.addView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                web.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(android.webkit.WebView v, int progress) {
                        // In this stub the indicator is only shown or hidden as the page loads;
                        // the library's indicator is also given the progress value, which is never
                        // passed on here.
                        indicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                    }
                });
            }
            parent.addView(view, params);
            web.setWebViewClient(client);
            return new Created();
        }
    }

    public class Created {
        public Ready a() {
            // Only JavaScript is switched on here; the library's ready step applies its whole set
            // of default web settings.
            web.getSettings().setJavaScriptEnabled(true);
            return new Ready();
        }
    }

    public class Ready {
        public SuperWebX5 a(String url) {
            web.loadUrl(url);
            return SuperWebX5.this;
        }
    }

    /** Goes back one page if it can; returns whether it did. */
    public boolean a() {
        if (!web.canGoBack()) return false;
        web.goBack();
        return true;
    }

    public boolean a(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && a();
    }

    public WebHolder l() {
        return new WebHolder();
    }

    public Lifecycle m() {
        return new Lifecycle();
    }

    public JsInterfaces i() {
        return new JsInterfaces();
    }

    public JsCaller h() {
        return new JsCaller();
    }

    public class WebHolder {
        public WebView get() {
            return web;
        }
    }

    public class Lifecycle {
        public void onPause() {
            web.onPause();
        }

        public void onResume() {
            web.onResume();
        }

        public void onDestroy() {
            if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
    }

    public class JsInterfaces {
        public void a(String name, Object bridge) {
            web.addJavascriptInterface(bridge, name);
        }
    }

    public class JsCaller {
        /** Calls the page's function fn() on the UI thread. */
        public void b(final String fn) {
            web.post(new Runnable() {
                @Override
                public void run() {
                    web.evaluateJavascript("javascript:" + fn + "()", null);
                }
            });
        }
    }
}
