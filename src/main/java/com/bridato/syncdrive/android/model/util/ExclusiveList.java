/*
 * Keeps values in insertion order in a doubly linked list with first and last pointers. Both add
 * and remove search from the head by identity, so each takes time in proportion to the list's
 * length.
 */
package com.bridato.syncdrive.android.model.util;

/**
 * A linked list that holds each value at most once (by identity). Walking it with
 * getFirst()/getNext() stays safe while values are removed, since a removed item keeps its link
 * to the next one.
 */
public class ExclusiveList<T> {

    public static class Item<T> {

        private final T value;

        private Item<T> next;

        private Item<T> previous;

        Item(T value) {
            this.value = value;
        }

        public final T getValue() {
            return value;
        }

        public final Item<T> getNext() {
            return next;
        }
    }

    private Item<T> first;

    private Item<T> last;

    public final Item<T> getFirst() {
        return first;
    }

    private Item<T> find(T value) {
        for (Item<T> item = first; item != null; item = item.next) {
            // Values are compared with ==, not equals, so two equal but distinct objects can both
            // be held, and a null value matches an item holding null.
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }

    /** Appends the value; returns its new item, or null when the value is in the list already. */
    public final Item<T> add(T value) {
        if (find(value) != null) {
            return null;
        }
        Item<T> item = new Item<T>(value);
        item.previous = last;
        if (last == null) {
            first = item;
        } else {
            last.next = item;
        }
        last = item;
        return item;
    }

    /** Removes the value; returns whether it was in the list. */
    public final boolean remove(T value) {
        Item<T> item = find(value);
        if (item == null) {
            return false;
        }
        // Only the neighbours' links change. Example: removing b from a, b, c leaves a.next
        // pointing to c and c.previous pointing to a, while first and last stay a and c.
        if (item.previous == null) {
            first = item.next;
        } else {
            item.previous.next = item.next;
        }
        if (item.next == null) {
            last = item.previous;
        } else {
            item.next.previous = item.previous;
        }
        return true;
    }
}
