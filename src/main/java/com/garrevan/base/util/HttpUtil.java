/*
 * Runs the request synchronously through its own execute, which blocks until a response or a
 * failure.
 */
package com.garrevan.base.util;

import com.garrevan.base.http.AsyncURLRequest;

/**
 * Runs requests on the calling thread (never the main thread).
 */
public class HttpUtil {
    public static void execute(AsyncURLRequest request) {
        request.execute();
    }
}
