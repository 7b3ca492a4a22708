/*
 * Runs work on a dedicated thread that has an Android Looper. start launches the thread and blocks
 * until it has prepared its looper and created a WorkerHandler. On that handler, message -1 runs
 * the Runnable in obj and -2 stops the loop. The handler refers to its worker only weakly and
 * drops messages once that worker is gone.
 */
package com.vk.media.frame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class Workers {
  public static class WorkerThread2 {
    protected static final String TAG = "f$b";

    private Thread thread;

    private boolean running = false;
    protected volatile WorkerHandler handler;

    private final Object lock = new Object();

    private Runnable loopTask = new Runnable() {
      @Override
      public void run() {
        // Looper.prepare must come first, because the handler created next binds to this thread's
        // looper; handler is set before running, so it is ready once start returns.
        Looper.prepare();

        handler = createHandler();

        synchronized (lock) {
          running = true;
          lock.notify();
        }

        Looper.loop();

        // Reached after quit stops the loop.
        running = false;

        handler = null;
      }
    };

    public final void start() {
      // quit nulls thread, so a later start builds a fresh Thread.
      if (!running) {
        if (thread == null) {
          thread = new Thread(loopTask, "Workers$WorkerThread");
        }
        thread.start();
        // wait run
        waitUntilStarted();
      }
    }

    protected WorkerHandler createHandler() {
      return new WorkerHandler(this);
    }

    private void waitUntilStarted() {
      synchronized (lock) {
        // Interrupts are swallowed; the wait ends only when loopTask sets running.
        while (!running) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
           // keep waiting
          }
        }
      }
    }

    public final boolean isRunning() {
      return running && thread != null && thread.isAlive();
    }

    protected static void runTask(Runnable runnable) {
      if (runnable != null) {
        runnable.run();
      }
    }

  }

  public static class WorkerHandler extends Handler {

    protected WeakReference<WorkerThread2> owner;

    public WorkerHandler(WorkerThread2 workerThread) {
      owner = new WeakReference<>(workerThread);
    }

    @Override
    public void handleMessage(Message msg) {
      int what = msg.what;
      final WorkerThread2 worker = owner.get();
      if (worker == null) {
        return;
      }

      switch (what) {
        case -1: // run task
          WorkerThread2.runTask((Runnable) msg.obj);
          break;

        case -2: // quit
          worker.running = false;

          final Looper looper = Looper.myLooper();
          if (looper != null) {
            looper.quit();
          }

          // For a handler built by loopTask this runs on the worker thread itself, so the
          // interrupt above makes join throw at once and the catch absorbs it; the looper stops
          // after this message returns.
          try {
            if (worker.thread != null) {
              if (!worker.thread.isInterrupted()) {
                worker.thread.interrupt();
              }
              worker.thread.join();
            }
          } catch (java.lang.Exception e) {
            // silent
          }

          worker.thread = null;
          break;

        default:
          throw new RuntimeException("unknown message " + what);
      }
    }

    public final void quit() {
      sendMessage(obtainMessage(-2));
    }

    public final boolean isWorkerAlive() {
      if (owner != null) {
        WorkerThread2 wt = owner.get();
        return wt != null && wt.isRunning();
      }
      return false;
    }
  }
}
