/*
 * Stand-in for Firebase Authentication: turns a Google sign-in's tokens, which may be null, into
 * a credential.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    /**
     * Both tokens are dropped here; the real credential keeps them so that the sign-in can check
     * them.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
