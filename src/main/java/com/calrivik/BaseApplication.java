/*
 * Holds a process-wide flag for a Facebook login, which callers set and read through the
 * accessors.
 */
package com.calrivik;

import android.app.Application;

public class BaseApplication extends Application {

    private boolean facebookLogin = false;
    private int startTime = 0;

    public boolean getFacebookLogin() {
        return facebookLogin;
    }
    public void setFacebookLogin(boolean s) {
        facebookLogin = s;
    }
}
