// Stand-in for the device-cloud SDK's user. After sign-in, password holds the encrypted password
// the app signs in with (its "token"); uid and openId are the cloud's user id.
package com.ixritec.machtalk.bean.export;

import com.ixritec.machtalk.util.export.Constant;

public class User {
    private String uid, openId, username, loginName, nickname, telephone, password, avatar, subscribe, email;
    private Constant.USER_LOGIN_TYPE type = Constant.USER_LOGIN_TYPE.NORMAL;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Constant.USER_LOGIN_TYPE getType() {
        return type;
    }

    public void setType(Constant.USER_LOGIN_TYPE type) {
        this.type = type;
    }
}
