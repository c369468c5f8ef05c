/*
 * Plain title-and-link pair with no parsing or checks. Both fields start null.
 */
package com.garrevan.base.domain;

/**
 * One news item of the home header.
 */
public class LatestNews {
    private String title, url;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
