/*
 * One static list holds every dispatcher, so register and unregister act the same on any instance.
 * dispatch posts a separate Message to each dispatcher, handled on the main looper, and does
 * nothing when none is registered.
 */
package com.ixritec.machtalk.service;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the SDK's events (10000 pushed text, 10004 kick-out) to every registered dispatcher on the
 * main thread; CloudService registers one that forwards them to its clients.
 */
public class MessageDispatcher extends Handler {
    /**
     * Copy-on-write lets dispatch iterate from any thread while dispatchers are added or removed.
     */
    private static final List<MessageDispatcher> dispatchers = new CopyOnWriteArrayList<MessageDispatcher>();

    public MessageDispatcher() {
        super(Looper.getMainLooper());
    }

    public void register(MessageDispatcher dispatcher) {
        dispatchers.add(dispatcher);
    }

    public void unregister(MessageDispatcher dispatcher) {
        dispatchers.remove(dispatcher);
    }

    public static void dispatch(int what, Object obj) {
        for (MessageDispatcher d : dispatchers) {
            d.obtainMessage(what, obj).sendToTarget();
        }
    }
}
