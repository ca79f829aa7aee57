package me.frep.vulcan.spigot;

import java.util.LinkedList;

/** A list that drops its oldest element when an add would make it longer than its maximum size. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EvictingList extends LinkedList {

    private final int maxSize;

    public EvictingList(final int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(final Object element) {
        // Evicting before the add keeps the list at maxSize: a full list of 3 holding a, b, c
        // becomes b, c, d.
        if (size() >= maxSize) {
            removeFirst();
        }
        return super.add(element);
    }

    public boolean isFull(final Object... args) {
        return size() == maxSize;
    }
}
