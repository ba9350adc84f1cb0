package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage, which no registry serves. Files live under storage/ in the folder
 * that the system property "firebase.stub.dir" names (default stubs/data).
 */
public class FirebaseStorage {
    private static FirebaseStorage m_instance = null;

    public static synchronized FirebaseStorage getInstance() {
        if (m_instance == null) {
            m_instance = new FirebaseStorage();
        }
        return m_instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
