/*
 * Process-wide holder of one three-thread pool for network calls. HTTPUtil's form post queues each
 * request there, so at most three run at once.
 */
package com.valmeza.ocr.lib.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private static final AppExecutors INSTANCE = new AppExecutors();

    private final Executor networkIO = Executors.newFixedThreadPool(3);

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public Executor networkIO() {
        return networkIO;
    }
}
