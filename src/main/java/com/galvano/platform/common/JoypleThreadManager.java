/*
 * Runs background work on a fixed thread pool created on demand, and hands work to the Android
 * main thread, through one process-wide instance held by the nested holder class. execute and
 * shutdown are synchronized on that instance, so at most one pool exists between shutdowns. A call
 * to execute after shutdown builds a new pool.
 */
package com.galvano.platform.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JoypleThreadManager {
    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization creates the instance once even across threads.
     */
    private static final class JoypleThreadManagerHolder {
        public static final JoypleThreadManager instance = new JoypleThreadManager(new MainThreadExecutor());

        private JoypleThreadManagerHolder() {

        }
    }

    public static JoypleThreadManager getInstance() {
        return JoypleThreadManagerHolder.instance;
    }

    private ExecutorService _executorService = null;
    private final Executor _mainThread;
    private JoypleThreadManager(Executor mainThread) {
        _mainThread = mainThread;
    }

    public synchronized void execute(Runnable runnable) {
        if (_executorService == null) {
            // The pool size is the processor count reported when the pool is created.
            _executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        _executorService.execute(runnable);
    }

    public Executor mainThread() {
        return _mainThread;
    }

    public synchronized void shutdown() {
        if (_executorService != null){
            Log.d("Test", "JoypleThreadManager : shutdown");
            // shutdownNow interrupts running tasks and drops queued ones. Setting the field to
            // null lets the next execute start a new pool.
            _executorService.shutdownNow();
            _executorService = null;
        }
    }

    private static class MainThreadExecutor implements Executor {
        private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // Runnables are posted to the main looper's queue and run later, never inline.
            mainThreadHandler.post(runnable);
        }
    }
}
