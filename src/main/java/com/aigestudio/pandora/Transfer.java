/*
 * Base of typed transfers. The constructor classifies the target class into a transfer type,
 * subclasses implement done to fetch and convert, and into runs done on a shared background pool.
 * into posts the outcome to a Casket on the main thread, calling only onSuccess or onError, never
 * the progress callbacks.
 */
package com.aigestudio.pandora;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Transfer<Target> {
    // Executor
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 cores this gives 5 core threads, at most 9 threads and a queue of 64 tasks.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Per ThreadPoolExecutor rules, threads beyond the core size start only once this queue is
     * full.
     */
    private final static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(64);
    private final static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "PANDORA_JSON #" + threadNumber.getAndIncrement()) {
                @Override
                public void run() {
                    // Priority is lowered inside run, so it applies to the worker thread itself.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
        }
    };
    /**
     * When the pool and queue are both full, the submitting thread blocks in put until a queue
     * slot frees up.
     */
    private final static RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            try {
                threadPoolExecutor.getQueue().put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Threads above the core size stay alive for 1800 seconds of idleness.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 1800, TimeUnit.SECONDS,
            workQueue, threadFactory, rejectedHandler
    );
    // Main Handler
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    final Class<Target> targetClass;
    /**
     * 1: Bitmap, 2: File, 3: JSON, 4: String
     */
    int transferType;
    /**
     * Read when the result is posted, not when into was called.
     */
    private Casket<Target> casket;

    Transfer(Class<Target> targetClass) {
        this.targetClass = targetClass;
        this.resolveType();
    }

    private void resolveType() {
        // An array of @JsonClass models is JSON too; the array class itself carries no annotation.
        JsonClass jsonClass = (targetClass.isArray() ? targetClass.getComponentType() : targetClass)
                .getAnnotation(JsonClass.class);
        if (jsonClass != null) {
            transferType = 3;
        } else if (File.class.isAssignableFrom(targetClass)) {

            transferType = 2;
        } else if (Bitmap.class.isAssignableFrom(targetClass)) {
            transferType = 1;
        } else if (String.class.isAssignableFrom(targetClass)) {
            transferType = 4;
        } else {
            // NOT support [targetClass] to transferType
            throw new UnsupportedOperationException("Can not support class: "
                    + targetClass.getSimpleName());
        }
    }

    public abstract Target done();

    public void into(Casket<Target> casket) {
        this.casket = casket;
        // The transfer runs on the executor and its result reaches the casket on the main thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Target result = done();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any null from done becomes onError with READ_DATE_FROM_SERVER_FAILED,
                        // whatever the real cause was.
                        if (result != null) Transfer.this.casket.onSuccess(result);
                        else Transfer.this.casket.onError(Error.READ_DATE_FROM_SERVER_FAILED,
                                "Can not read data from server!");
                    }
                });
            }
        });
    }
}
