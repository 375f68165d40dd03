/*
 * Stand-in for Firebase Authentication: the signed-in user. The display name is null, as for an
 * account that gives none: the stand-in knows no name.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }

    public String getDisplayName() {
        return null;
    }
}
