// Stand-in for Realm's query (see Realm.java): equality filters joined by and, or with or().
package io.realm;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final List<E> objects;
    private Predicate<E> filter = object -> true;
    private boolean or;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        Predicate<E> test = object -> Objects.equals(Realm.get(object, fieldName), value);
        filter = or ? filter.or(test) : filter.and(test);
        or = false;
        return this;
    }

    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    public RealmResults<E> findAll() {
        // A snapshot list; unlike Realm's, it does not update when the store changes.
        RealmResults<E> results = new RealmResults<>();
        for (E object : objects) {
            if (filter.test(object)) {
                results.add(object);
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
