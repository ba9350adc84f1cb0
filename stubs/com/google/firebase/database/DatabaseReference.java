package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for Firebase's DatabaseReference: a path in the JSON tree of FirebaseDatabase.
 */
public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    private final FirebaseDatabase m_database;
    private final String m_path;

    DatabaseReference(FirebaseDatabase database, String path) {
        m_database = database;
        m_path = path;
    }

    public String getKey() {
        return m_path.isEmpty() ? null : m_path.substring(m_path.lastIndexOf('/') + 1);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        try {
            JsonElement value = m_database.read();
            for (String key : split(m_path)) {
                value = value.isJsonObject() && value.getAsJsonObject().has(key) ? value.getAsJsonObject().get(key) : JsonNull.INSTANCE;
            }
            final DataSnapshot snapshot = new DataSnapshot(getKey(), value);
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
        } catch (IOException | RuntimeException e) {
            final DatabaseError error = new DatabaseError(e.toString());
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(error);
                }
            });
        }
    }

    /**
     * Sets each path below this one to its value; a null value deletes the path. The listener may
     * be null.
     */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        DatabaseError error = null;
        try {
            JsonObject root = m_database.read();
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                String[] keys = split(m_path + "/" + entry.getKey());
                JsonObject node = root;
                for (int cnt = 0; cnt < keys.length - 1; cnt++) {
                    if (!node.has(keys[cnt]) || !node.get(keys[cnt]).isJsonObject()) {
                        node.add(keys[cnt], new JsonObject());
                    }
                    node = node.getAsJsonObject(keys[cnt]);
                }
                String key = keys[keys.length - 1];
                if (entry.getValue() == null) {
                    node.remove(key);
                } else {
                    node.add(key, DataSnapshot.GSON.toJsonTree(entry.getValue()));
                }
            }
            m_database.write(root);
        } catch (IOException | RuntimeException e) {
            error = new DatabaseError(e.toString());
        }
        final DatabaseError result = error;
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(result, DatabaseReference.this);
                }
            }
        });
    }

    private static String[] split(String path) {
        // Strips outer slashes and collapses repeated ones without checking key characters,
        // whereas Firebase rejects keys containing . # $ [ or ].
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }
}
