/*
 * Replaces the default uncaught-exception handler after remembering the old one. A crash then
 * writes a timestamped file with the subject line, thread name and stack trace, and passes the
 * exception on to the old handler. init may run more than once and only the mail settings change
 * on a repeat call.
 */
package com.garrevan.base.core;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.MailConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes uncaught exceptions to Constant.logDir, then lets the previous handler end the app. The
 * mail settings are kept; reports are not mailed.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final CrashReporter instance = new CrashReporter();
    private MailConfig mailConfig;
    private Thread.UncaughtExceptionHandler previous;

    public static CrashReporter getInstance() {
        return instance;
    }

    public void init(MailConfig config) {
        mailConfig = config;
        // Skips re-registering when already installed, so previous never points back to this
        // handler and the chain cannot loop.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Second resolution; two crashes in the same second write the same file name, and the
        // later one replaces the earlier.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // String.valueOf turns a null logDir into the text "null" rather than throwing.
        File dir = new File(String.valueOf(Constant.logDir));
        // The mkdirs result is not checked; if the folder cannot be made, the writer fails and the
        // catch below skips the file.
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".log")))) {
            // Without init settings the first line is just "crash".
            out.println(mailConfig == null ? "crash" : mailConfig.getSubject());
            out.println("thread: " + thread.getName());
            e.printStackTrace(out);
        } catch (IOException ignored) {
        }
        // Passing the exception on lets the previous handler run its normal crash handling after
        // the file is written.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
