/*
 * Static registry of callbacks that any thread can broadcast to. sendMsg posts one task to the
 * main looper, and that task walks the registered senders in order and gives each its own Message.
 * Receivers add themselves with addSelf and leave with removeSelf, and may do so from inside a
 * callback.
 */
package com.garrevan.base.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's message bus: sendMsg (from any thread) hands a Message to the callback of every
 * registered sender, on the main thread.
 */
public class MessageSender {
    /**
     * Copy-on-write lets the main-thread loop iterate while callbacks add or remove senders; the
     * loop sees the list as it was when the round began.
     */
    private static final List<MessageSender> senders = new CopyOnWriteArrayList<MessageSender>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler.Callback callback;

    public MessageSender(Handler.Callback callback) {
        this.callback = callback;
    }

    public static void addSelf(MessageSender sender) {
        // Adding the same sender twice has no effect, so it never gets a message twice.
        if (!senders.contains(sender)) {
            senders.add(sender);
        }
    }

    public static void removeSelf(MessageSender sender) {
        senders.remove(sender);
    }

    public static void sendMsg(int what) {
        sendMsg(what, null);
    }

    public static void sendMsg(final int what, final Object obj) {
        // Posting even from the main thread delays delivery until the current task ends.
        mainHandler.post(() -> {
            for (MessageSender sender : senders) {
                // A sender removed by an earlier callback of this round gets nothing.
                if (senders.contains(sender)) {
                    // A new Message per receiver, so one callback changing its Message does not
                    // affect the others.
                    sender.callback.handleMessage(Message.obtain(null, what, obj));
                }
            }
        });
    }
}
