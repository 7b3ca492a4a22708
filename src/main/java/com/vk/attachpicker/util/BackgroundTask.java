/*
 * Runs a task's doInBackground on the shared async-task executor and reports each stage back on
 * the main thread through one static Handler. execute marks the task running and queues
 * runInBackground. runInBackground can also be called directly, and then the work runs on the
 * caller's thread. Each run checks the cancel flag at several points and posts exactly one of the
 * error, cancelled or post messages; the handler then clears the running flag on the main thread.
 * Cancelling only sets a flag: it does not stop doInBackground midway, it only swaps the final
 * callback for the cancelled one.
 */
package com.vk.attachpicker.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vk.core.thread.ThreadPools;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Утилитарный класс для лучшей - чем у AsycnTask - работы с фоновыми задачами.
 * Сами задачи выполняются в threadpool-е.
 *
 * @param <Params> Параметры необходимые для запуска задачи.
 * @param <Progress> Текущий прогресс выполнения задачи (пока не используется).
 * @param <Result> Параметры, результат выполнения задачи.
 */
public abstract class BackgroundTask<Params, Progress, Result>
{
  private static final int cpuCount;
  private static final int corePoolSize;
  private static final int maximumPoolSize;

  static
  {
    cpuCount = Runtime.getRuntime().availableProcessors();
    corePoolSize = cpuCount + 1;
    maximumPoolSize = 2 * cpuCount + 1;
  }

  /**
   * Shared by every task; execute only queues work here and does not wait for it.
   */
  private static final Executor executor = ThreadPools.asyncTaskExecutor;

  /**
   * One handler bound to the main looper serves all instances; each message carries its
   * TaskResult, whose owner field routes the callback back to the right task.
   */
  private static final MainThreadHandler handler = new MainThreadHandler();

  /**
   * Held for a whole run, so two runs of the same instance never overlap: a second execute queues
   * a runnable that blocks until the first run ends.
   */
  private final Object lock = new Object();

  /**
   * running is set on worker threads and cleared on the main thread, so both flags are atomics to
   * be seen across those threads.
   */
  private AtomicBoolean cancelled = new AtomicBoolean(false);
  private AtomicBoolean running = new AtomicBoolean(false);

  static final class MainThreadHandler extends Handler
  {
    MainThreadHandler()
    {
      super(Looper.getMainLooper());
    }

    /**
     * what carries the state code (1 pre, 3 error, 4 cancelled, 5 post) and obj the TaskResult;
     * sendToTarget enqueues it on the main looper, so callbacks run later, in posting order.
     */
    final void sendState(TaskResult result, int state)
    {
      final Message message = obtainMessage(state);

      message.obj = result;

      message.sendToTarget();
    }

    @Override
    public final void handleMessage(Message msg)
    {
      final TaskResult result = (TaskResult) msg.obj;

      if (result != null)
      {
        switch (msg.what)
        {
          case 1: // PRE
          {
            result.owner.onPreExecute();
            break;
          }

          case 2: // PROGRESS
          {
            onProgress();
            break;
          }

          // Only cases 3, 4 and 5 end a run and clear running, and they do it after the callback,
          // so isRunning still reads true inside onException or onPostExecute.
          case 3: // ERROR
          {
            result.owner.onException(result.error);
            result.owner.running.set(false);
            break;
          }

          case 4: // CANCELLED
          {
            onCancelled();
            result.owner.running.set(false);
            break;
          }

          case 5: // POST
          {
            result.owner.onPostExecute(result.result);
            result.owner.running.set(false);
            break;
          }
        }
      }
    }
  }

  /**
   * Per-run holder passed through the message: result is filled on success, error only on a
   * failure that was not cancelled.
   */
  static final class TaskResult<Progress, Result>
  {
    final BackgroundTask owner;

    Result result;

    Throwable error;

    TaskResult(BackgroundTask owner)
    {
      this.owner = owner;
    }
  }

  /**
   * Any Throwable thrown here becomes an onException callback, unless the task was cancelled
   * meanwhile.
   */
  protected abstract Result doInBackground(Params... params) throws Throwable;

  protected void onPreExecute()
  {
    // do nothing
  }

  protected static void onProgress()
  {
    // do nothing
  }

  protected static void onException()
  {
    // do nothing
  }

  protected void onException(Throwable error)
  {
    // do nothing
  }

  protected static void onCancelled()
  {
    // do nothing
  }

  protected void onPostExecute(Result result)
  {
    // do nothing
  }

  /**
   * Only flips the flag; a run already inside doInBackground goes on to the end and then reports
   * cancelled instead of its result. The flag is never reset, so every later run of this instance
   * reports cancelled.
   */
  public final void cancel()
  {
    cancelled.set(true);
  }

  public final boolean isCancelled()
  {
    return cancelled.get();
  }

  public final boolean isRunning()
  {
    return running.get();
  }

  /**
   * Returns this at once; running is set before the work is queued, so isRunning is true even
   * before the executor picks it up.
   */
  @SuppressWarnings({"unchecked", "varargs"})
  public final BackgroundTask<Params, Progress, Result> execute(final Params... params)
  {
    running.set(true);

    executor.execute(new Runnable()
    {
      @Override
      public final void run()
      {
        runInBackground(params);
      }
    });

    return this;
  }

  public final void runInBackground(final Params... params)
  {
    running.set(true);

    synchronized (lock)
    {
      final TaskResult result = new TaskResult<Progress, Result>(this);

      // Cancel before the run starts gives only message 4 with no onPreExecute; cancel during
      // doInBackground gives 1, then 4.
      if (!cancelled.get())
      {
        // Старт выполнения.
        handler.sendState(result, 1);

        // Еще не отменили.
        if (!cancelled.get())
        {
          // onPreExecute was only posted, so doInBackground can start before it has run on the
          // main thread.
          try
          {
            // Выполняем задачу.
            result.result = doInBackground(params);

            // Checked again because cancel may have come while doInBackground ran; then the
            // computed result is not handed to onPostExecute.
            if (!cancelled.get())
            {
              // Передаём результат.
              handler.sendState(result, 5);
            }
            else
            {
              // Уведомляем об отмене.
              handler.sendState(result, 4);
            }
          }
          catch (Throwable e)
          {
            // A failure after cancellation is reported as cancelled and its error is dropped.
            if (!cancelled.get())
            {
              result.error = e;

              // Ошибка.
              handler.sendState(result, 3);
            }
            else
            {
              // Уведомляем об отмене.
              handler.sendState(result, 4);
            }
          }
        }
        else
        {
          // Уведомляем об отмене.
          handler.sendState(result, 4);
        }
      }
      else
      {
        // Уведомляем об отмене.
        handler.sendState(result, 4);
      }
    }
  }
}
