/*
 * Collects share text and a target URL through setters. showShareBoard then builds a plain-text
 * send intent and shows it in the system chooser. The image, type and web-view calls keep nothing.
 * Set the text and URL before showing the board, since they are read only at that point.
 */
package com.garrevan.garrevan.adapter;

import android.app.Activity;
import android.content.Intent;

/**
 * Share board. Stands in for the share SDK: the board is the system chooser for a text share.
 */
public class ShareManager {
    public enum ShareType { APP }

    private final Activity activity;
    private String text, targetUrl;

    public ShareManager(Activity activity) {
        this.activity = activity;
    }

    /** The system share needs no set-up. */
    public void initShareSdk() {
    }

    public void setShareText(String text) {
        this.text = text;
    }

    /** The text share carries no image. */
    public void setShareImageRes(int resId) {
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /** Only app sharing exists. */
    public void setShareType(ShareType type) {
    }

    /** Sends the text, with the URL appended when the text lacks it, through the chooser. */
    public void showShareBoard() {
        String content = text == null ? "" : text;
        // The URL is appended only when the text does not already contain it. For example, text
        // "Try it" and URL "u" give "Try it u".
        if (targetUrl != null && !content.contains(targetUrl)) {
            content = content + " " + targetUrl;
        }
        // trim drops the leading space that is left when the text is null and only the URL is
        // sent.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content.trim());
        activity.startActivity(Intent.createChooser(send, null));
    }

    /** No web view is opened by the system share. */
    public void closeWebview() {
    }
}
