package app.task;

import java.util.concurrent.Executor;

/**
 * Hands each command to the shared executor's disk IO thread.
 */
class DiskIoExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        TaskExecutor.getInstance().executeOnDiskIO(command);
    }
}
