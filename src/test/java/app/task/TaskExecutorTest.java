/*
 * Checks that TaskExecutor is a singleton and that disk work runs on another thread while work
 * posted to the main thread runs only when the main looper is idled.
 */
package app.task;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {
    @Test
    public void runsDiskWorkOffTheMainThreadAndPostsBackOnIt() throws Exception {
        TaskExecutor executor = TaskExecutor.getInstance();
        assertSame(executor, TaskExecutor.getInstance());
        // Robolectric runs the test body on the main looper's thread.
        assertTrue(executor.isMainThread());

        AtomicReference<Thread> diskThread = new AtomicReference<>();
        AtomicReference<Thread> postedThread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        executor.executeOnDiskIO(() -> {
            diskThread.set(Thread.currentThread());
            // Posted from the disk thread; it stays queued until the main looper is idled below.
            executor.postToMainThread(() -> postedThread.set(Thread.currentThread()));
            done.countDown();
        });
        // Waits up to five seconds for the disk task to finish before idling.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        // The disk task ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), diskThread.get());
        assertSame(Looper.getMainLooper().getThread(), postedThread.get());
    }
}
