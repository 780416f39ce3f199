package app.task;

import java.util.concurrent.Executor;

/**
 * Hands each command to the shared executor's main thread.
 */
class MainThreadExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        TaskExecutor.getInstance().postToMainThread(command);
    }
}
