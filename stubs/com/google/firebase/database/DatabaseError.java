/*
 * Stand-in for the Firebase Realtime Database client: why a read was cancelled. The in-memory
 * database never cancels a read, so nothing here makes one.
 */
package com.google.firebase.database;

public class DatabaseError {

    /**
     * Keeps only a message, unlike the real error, which also gives a code and details.
     */
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
