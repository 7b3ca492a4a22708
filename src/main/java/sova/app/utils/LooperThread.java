/*
 * Runs a background thread with its own Looper and lets other threads post, delay or cancel
 * Runnables on it. The constructor starts the thread at once. run prepares the looper, creates the
 * Handler and releases a one-shot latch, and every post or cancel first waits on that latch, so no
 * caller reaches the handler before it exists.
 */
package sova.app.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class LooperThread extends Thread
{
    private volatile Handler handler = null;
    private CountDownLatch readyLatch = new CountDownLatch(1);

    public LooperThread(String name)
    {
        setName(name);
        start();
    }

    public final void cancel(Runnable r)
    {
        try
        {
            readyLatch.await();

            handler.removeCallbacks(r);
        }
        catch (Exception e)
        {
            L.e("vk", "cancel task failure", e);
        }
    }

    public final void post(Runnable task)
    {
        postDelayed(task, 0L);
    }

    public final void postDelayed(Runnable task, long delayMillis)
    {
        try
        {
            // Wait until the looper and its handler are ready
            readyLatch.await();

            // Zero or negative delays use plain post, so the task runs as soon as the looper
            // reaches it; any exception, including an interrupted wait, is logged and the task is
            // dropped.
            if (delayMillis > 0L)
                handler.postDelayed(task, delayMillis);
            else
                handler.post(task);
        }
        catch (Exception e)
        {
            L.e("vk", "post task failure", e);
        }
    }

    @Override
    public final void run()
    {
        Looper.prepare();
        handler = new Handler();
        readyLatch.countDown();
        Looper.loop();
    }
}
