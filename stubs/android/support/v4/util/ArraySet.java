/*
 * Stand-in for the support library's ArraySet (support library 26 and later is not served by the
 * package registries reached here; the framework's android.util.ArraySet is final): a Set kept in
 * an array list, for the few members that this project calls.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> elements = new ArrayList<>();

    @Override
    public boolean add(E element) {
        if (elements.contains(element)) return false;
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        // Iterates in insertion order here, unlike ArraySet's hash-code order.
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
