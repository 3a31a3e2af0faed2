package com.obtania.haxi;

import java.util.HashMap;

/**
 * Used for storing the completion listener and some
 * other transient objects between activity restarts.
 */
public class TransientStorage {
    /**
     * Held only in memory and lost when the process ends. Entries stay referenced until removed.
     */
    private static TransientStorage _instance = null;
    private HashMap<String, Object> _data;

    private TransientStorage() {
        _data = new HashMap<String, Object>();
    }

    /**
     * @return a singleton instance of the class.
     */
    public static TransientStorage getInstance() {
        if (_instance == null) {
            _instance = new TransientStorage();
        }
        return _instance;
    }

    /**
     * Stores a reference to an object by key.
     * @param object The object to store in transient storage.
     * @param key They object reference will be stored under this key.
     */
    public void putObject(String key, Object object) {
        // Storing null removes the key instead, so a null from getObject always means absent.
        if (object != null) {
            _data.put(key, object);
        } else {
            removeObject(key);
        }
    }

    /**
     * Retrieves a reference to an object.
     * @return null if the object by key has previously been released.
     */
    public Object getObject(String key) {
        // Returns null for unknown or removed keys and leaves the entry in place.
        Object object = _data.get(key);
        return object;
    }

    /**
     * Removes and returns an object referenced by key.
     * @return null if no object has been set, or already been removed.
     */
    public Object removeObject(String key) {
        Object object = _data.remove(key);
        return object;
    }
}
