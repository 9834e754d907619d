// Stand-in for Google Play services' UserRecoverableAuthException: a token failure the user
// could resolve. The stand-in never throws it.
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {

    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
