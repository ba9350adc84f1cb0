package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Stand-in for the Firebase Realtime Database, which no registry serves. It keeps the tree as
 * JSON in database.json inside the folder that the system property "firebase.stub.dir" names
 * (default stubs/data), reads and writes it, and answers listeners from it on the main thread.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase m_instance = null;

    public static synchronized FirebaseDatabase getInstance() {
        if (m_instance == null) {
            m_instance = new FirebaseDatabase();
        }
        return m_instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    static File getDataDir() {
        return new File(System.getProperty("firebase.stub.dir", "stubs/data"));
    }

    private File getFile() {
        return new File(getDataDir(), "database.json");
    }

    synchronized JsonObject read() throws IOException {
        // With no database.json the reader throws, so listeners get onCancelled, whereas Firebase
        // answers an empty location with a null snapshot.
        try (Reader reader = new FileReader(getFile())) {
            JsonElement root = new JsonParser().parse(reader);
            return root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
        }
    }

    synchronized void write(JsonObject root) throws IOException {
        try (Writer writer = new FileWriter(getFile())) {
            writer.write(root.toString());
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
