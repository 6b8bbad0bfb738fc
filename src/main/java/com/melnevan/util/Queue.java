/*
 * A first-in first-out queue shared between threads. put adds an object, waiting while a bounded
 * queue is full; get takes the oldest object, waiting until one is there.
 */
package com.melnevan.util;

import java.util.LinkedList;

public class Queue {
    private LinkedList<Object> _Items = new LinkedList<Object>();
    private int _Max;

    public Queue() {
        this(Integer.MAX_VALUE);
    }

    public Queue(int max) {
        _Max = max;
    }

    public synchronized void put(Object obj) {
        while (_Items.size() >= _Max) {
            try { wait(); } catch (InterruptedException e) { return; }
        }
        _Items.addLast(obj);
        notifyAll();
    }

    public synchronized Object get() {
        while (_Items.isEmpty()) {
            try { wait(); } catch (InterruptedException e) { return null; }
        }
        notifyAll();
        return _Items.removeFirst();
    }
}  // Queue
