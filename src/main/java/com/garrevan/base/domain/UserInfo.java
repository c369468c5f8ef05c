/*
 * The stored user as a plain bean. type starts as NORMAL, so a freshly built guest has a login
 * type even though all its strings are null.
 */
package com.garrevan.base.domain;

import com.ixritec.machtalk.util.export.Constant;

/**
 * The signed-in user as the app keeps it (USER table); a guest has empty fields.
 */
public class UserInfo {
    /**
     * All strings start null. A guest therefore answers null for uid, and MessageUtil.parseMsg
     * then uses that null as its default uid.
     */
    private String uid, username, loginName, nickname, telephone, password, avatar, subscribe, email;
    /**
     * Defaults to NORMAL. The guest that GlobalInit creates with new UserInfo() keeps this value.
     */
    private Constant.USER_LOGIN_TYPE type = Constant.USER_LOGIN_TYPE.NORMAL;

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getTelephone() { return telephone; }
    public void setTelephone(String telephone) { this.telephone = telephone; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getSubscribe() { return subscribe; }
    public void setSubscribe(String subscribe) { this.subscribe = subscribe; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Constant.USER_LOGIN_TYPE getType() { return type; }
    public void setType(Constant.USER_LOGIN_TYPE type) { this.type = type; }
}
