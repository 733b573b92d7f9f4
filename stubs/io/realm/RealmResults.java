// Stand-in for Realm's query results (see Realm.java).
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

public class RealmResults<E> extends ArrayList<E> {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        // Null field values throw here; Realm sorts them.
        Comparator<E> comparator = Comparator.comparing(object -> (Comparable) Realm.get(object, fieldName));
        sorted.sort(sortOrder == Sort.ASCENDING ? comparator : comparator.reversed());
        return sorted;
    }
}
