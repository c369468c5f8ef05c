/*
 * Plain bean for the offered release: version, note, download url and force flag. No field is
 * checked.
 */
package com.garrevan.base.domain;

/**
 * The app release offered for upgrade; force == 1 makes the upgrade mandatory.
 */
public class AppVersionInfo {
    private String version, note, url;
    /**
     * Stays 0 when never set.
     */
    private int force;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getForce() { return force; }
    public void setForce(int force) { this.force = force; }
}
