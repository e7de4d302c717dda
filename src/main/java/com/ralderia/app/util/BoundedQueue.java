/*
 * Keeps a first-in, first-out queue of non-null items capped at capacity: offer appends at the
 * tail and, when the queue is full, first removes the head through poll so the oldest item gives
 * way. Both methods lock the item list, and clone copies it under that lock.
 */
package com.ralderia.app.util;

import java.util.LinkedList;

public class BoundedQueue<T> implements Cloneable {
    private LinkedList<T> items = new LinkedList<T>();
    private int capacity;

    /**
     * Capacity is not checked: with 0, offer cannot evict from an empty list and returns false, so
     * nothing is ever stored.
     */
    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    public boolean offer(T t) {
        if (items == null)
            return false;
        synchronized (items) {
            if (t != null) {
                // when full, drop the oldest element to make room
                if (items.size() == capacity) {
                    if (poll() == null)
                        return false;
                }
                return items.add(t);
            }
            return false;
        }
    }

    public T poll() {
        if (items == null)
            return null;
        synchronized (items) {
            if (items.size() <= 0)
                return null;
            return items.removeFirst();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Object clone() {
        synchronized (items) {
            BoundedQueue<T> copy = new BoundedQueue<T>(capacity);
            // LinkedList.clone is shallow, so the copy has its own list but shares the element
            // objects.
            copy.items = (LinkedList<T>) items.clone();
            return copy;
        }
    }
}
