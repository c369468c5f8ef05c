// Stand-in for the Baidu location SDK's client: keeps options, state and listeners; there is no location service, so no fix comes.
package com.baidu.location;

import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;
    private WebView assistantWebView;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public String getVersion() {
        return "stand-in";
    }

    public boolean isStarted() {
        return started;
    }

    /** false: the hotspot check is not sent, there is no service to answer it. */
    public boolean requestHotSpotState() {
        return false;
    }

    /** 0 request sent, 1 client not started, 2 no listener. */
    public int requestLocation() {
        return !started ? 1 : listeners.isEmpty() ? 2 : 0;
    }

    public void start() {
        // Only the flag is set here, unlike the Baidu client, which starts its location service
        // and delivers fixes to registered listeners.
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void enableAssistantLocation(WebView webView) {
        assistantWebView = webView;
    }

    public void disableAssistantLocation() {
        assistantWebView = null;
    }
}
