// Stand-in for Realm (io.realm): its native library is built for Android's C library and does not load on
// the JVM, and its model classes need Realm's Gradle transformer. One in-memory store, with only the members
// this project and its data set-up call.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static Map<Class<?>, List<?>> store = new HashMap<>();
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Opens the default store, empty. */
    public static void init(Context context) {
        // Unlike Realm.init, this discards all stored objects.
        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
        return new RealmQuery<>((List<E>) store.getOrDefault(clazz, new ArrayList<>()));
    }

    public void executeTransaction(Transaction transaction) {
        // Unlike Realm, writes are not rolled back if it throws.
        transaction.execute(this);
    }

    /** Stores the object and the objects in its RealmList fields. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        ((List<Object>) store.computeIfAbsent(object.getClass(), c -> new ArrayList<>())).add(object);
        for (Field field : object.getClass().getDeclaredFields()) {
            Object value = get(object, field.getName());
            if (value instanceof RealmList) {
                for (Object child : (RealmList<?>) value) {
                    copyToRealm((RealmObject) child);
                }
            }
        }
        // Returns the object itself, not a managed copy as Realm does, and needs no open
        // transaction.
        return object;
    }

    @Override
    public void close() {
        closed = true;
    }

    static Object get(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }
}
