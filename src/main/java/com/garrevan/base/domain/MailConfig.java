/*
 * Plain holder for mail account settings. Every setting is a string, including port, so no parsing
 * or range check happens here.
 */
package com.garrevan.base.domain;

/**
 * Mail account the crash reporter sends its reports with.
 */
public class MailConfig {
    /**
     * Nothing is validated: a null host or address is stored and returned unchanged.
     */
    private String host, port, username, password, fromEmail, toEmail, subject;
    /**
     * Stays false when never set.
     */
    private boolean debug;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getFromEmail() { return fromEmail; }
    public void setFromEmail(String fromEmail) { this.fromEmail = fromEmail; }
    public String getToEmail() { return toEmail; }
    public void setToEmail(String toEmail) { this.toEmail = toEmail; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
}
