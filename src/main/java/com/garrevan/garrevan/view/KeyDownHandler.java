/*
 * Single callback with Activity.onKeyDown's signature, so an activity can forward key events to
 * it.
 */
package com.garrevan.garrevan.view;

import android.view.KeyEvent;

/**
 * A page part that may consume a key press before its activity does.
 */
public interface KeyDownHandler {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
