package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError.
 */
public class DatabaseError {
    /**
     * Holds only a message, with no error code, unlike Firebase's.
     */
    private final String m_message;

    DatabaseError(String message) {
        m_message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + m_message;
    }
}
