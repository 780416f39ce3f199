/*
 * A process-wide androidx TaskExecutor that passes its main-thread posting, main-thread check and
 * disk-IO work to a delegate, which starts out as a DefaultTaskExecutor.
 */
package app.task;

import androidx.arch.core.executor.DefaultTaskExecutor;

import java.util.concurrent.Executor;

public class TaskExecutor extends androidx.arch.core.executor.TaskExecutor {
    private static final Executor diskIoExecutor = new DiskIoExecutor();
    private static final Executor mainThreadExecutor = new MainThreadExecutor();
    /**
     * volatile so that a thread taking the unlocked fast path sees a fully built instance.
     */
    private static volatile TaskExecutor instance;
    private androidx.arch.core.executor.TaskExecutor defaultTaskExecutor = new DefaultTaskExecutor();
    private androidx.arch.core.executor.TaskExecutor delegate = defaultTaskExecutor;

    private TaskExecutor() {
    }

    /**
     * Double-checked locking: after the first creation, calls return without taking the lock, and
     * the second null check inside the lock stops two racing threads from each creating one.
     */
    public static TaskExecutor getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (TaskExecutor.class) {
            if (instance == null) {
                instance = new TaskExecutor();
            }
        }
        return instance;
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        // Each override forwards to the current delegate.
        delegate.postToMainThread(runnable);
    }

    @Override
    public boolean isMainThread() {
        return delegate.isMainThread();
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        delegate.executeOnDiskIO(runnable);
    }
}
