// Stand-in for Firebase Realtime Database (not served here): an in-memory store of values kept by
// path, whose listeners are told on the main thread after each change, as Firebase does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.computeIfAbsent(path, key -> new ArrayList<>()).add(listener);
        tell(listener, new DataSnapshot(values.get(path)));
    }

    void transaction(String path, final Transaction.Handler handler) {
        final DataSnapshot snapshot;
        List<ValueEventListener> told = new ArrayList<>();
        synchronized (this) {
            MutableData data = new MutableData(values.get(path));
            // Here doTransaction runs once and its Result is ignored, so the value is always
            // stored; Firebase may rerun it and stores nothing when it aborts.
            handler.doTransaction(data);
            values.put(path, data.getValue(Object.class));
            snapshot = new DataSnapshot(values.get(path));
            told.addAll(listeners.getOrDefault(path, List.of()));
        }
        for (ValueEventListener listener : told) {
            tell(listener, snapshot);
        }
        onMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, snapshot);
            }
        });
    }

    private static void tell(final ValueEventListener listener, final DataSnapshot snapshot) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
