/*
 * Stand-in for the Firebase Realtime Database client: the callbacks of a value listener.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
