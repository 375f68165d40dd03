/*
 * Stand-in for Firebase Authentication: the credential a sign-in provider hands over.
 */
package com.google.firebase.auth;

/**
 * Holds nothing, unlike the real credential, which reports its provider and sign-in method.
 */
public class AuthCredential {

    AuthCredential() {
    }
}
