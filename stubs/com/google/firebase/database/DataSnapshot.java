package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot: a key and the JSON value under it.
 */
public class DataSnapshot {
    static final Gson GSON = new Gson();

    private final String m_key;
    private final JsonElement m_value;

    DataSnapshot(String key, JsonElement value) {
        m_key = key;
        m_value = value;
    }

    public String getKey() {
        return m_key;
    }

    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (m_value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : m_value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /**
     * Null when nothing is stored here.
     */
    public <T> T getValue(Class<T> valueType) {
        // Maps with Gson, field by field, unlike Firebase's own mapper, which goes through public
        // fields and getters.
        return m_value.isJsonNull() ? null : GSON.fromJson(m_value, valueType);
    }
}
