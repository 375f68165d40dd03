/*
 * Stand-in for Firebase Authentication: the outcome of a sign-in.
 */
package com.google.firebase.auth;

/**
 * Holds nothing, unlike the real result, which also gives the signed-in user and extra user info.
 */
public class AuthResult {

    AuthResult() {
    }
}
