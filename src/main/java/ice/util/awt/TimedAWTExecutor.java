package ice.util.awt;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks on the AWT event thread: invokeAndWait waits at most its time-out for the task,
 * invokeLater runs the task after the given delay.
 */
public class TimedAWTExecutor {

    private Timer timer;

    public boolean isEventThread() {
        return EventQueue.isDispatchThread();
    }

    /**
     * Runs the task on the event thread and waits until it ends or timeoutMillis have passed.
     * An exception from the task is thrown as an InvocationTargetException.
     */
    public void invokeAndWait(final Runnable task, long timeoutMillis)
            throws InterruptedException, InvocationTargetException {
        if (isEventThread()) {
            runTask(task);
            return;
        }
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (done) {
            long left;
            while (!done[0] && (left = end - System.currentTimeMillis()) > 0)
                done.wait(left);
        }
        if (failure[0] != null)
            throw new InvocationTargetException(failure[0]);
    }

    private static void runTask(Runnable task) throws InvocationTargetException {
        try {
            task.run();
        } catch (RuntimeException e) {
            throw new InvocationTargetException(e);
        }
    }

    /** Tasks with no delay go to the event queue in the order given. */
    public synchronized void invokeLater(final Runnable task, long delayMillis) {
        if (delayMillis <= 0) {
            EventQueue.invokeLater(task);
            return;
        }
        if (timer == null)
            timer = new Timer("TimedAWTExecutor", true);
        timer.schedule(new TimerTask() {
            public void run() {
                EventQueue.invokeLater(task);
            }
        }, delayMillis);
    }

    public synchronized void shutdown() {
        if (timer != null)
            timer.cancel();
        timer = null;
    }
}
