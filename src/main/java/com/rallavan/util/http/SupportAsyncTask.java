/*
 * Wraps doInBackground in a FutureTask subclass that the executor runs. When that future
 * completes, done() takes the result and posts onPostExecute to the main looper. A task can be
 * executed once only; a second executeOnExecutorCustom throws. The cancelled flag is checked in
 * done() and again on the main thread. A cancel that arrives after doInBackground finished, but
 * before the posted runnable runs, still suppresses onPostExecute.
 */
package com.rallavan.util.http;

import android.os.Handler;
import android.os.Looper;

import com.rallavan.util.threads.Priority;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * A small AsyncTask alike that runs on any Executor: doInBackground on the executor's thread,
 * onPostExecute on the main thread unless the task was cancelled. Its future compares by Priority
 * (higher first), which PriorityThreadPoolExecutor uses to order its queue.
 */
public abstract class SupportAsyncTask<P, Pr, R> {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final Priority priority;
    private volatile boolean cancelled;
    /**
     * Set once under the instance lock and read under it in cancel.
     */
    private PriorityFuture future;

    public SupportAsyncTask(Priority priority) {
        this.priority = priority;
    }

    protected abstract R doInBackground(P... params);

    protected void onPostExecute(R result) {
    }

    @SafeVarargs
    public final SupportAsyncTask<P, Pr, R> executeOnExecutorCustom(Executor executor, final P... params) {
        synchronized (this) {
            if (future != null) {
                throw new IllegalStateException("Cannot execute task: the task has already been executed");
            }
            future = new PriorityFuture(new Callable<R>() {
                @Override
                public R call() {
                    return doInBackground(params);
                }
            });
        }
        // Submitted outside the lock, so an executor that runs the task on the calling thread does
        // not run it while holding the lock.
        executor.execute(future);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled. This stops onPostExecute even when the
        // future has already completed, and f.cancel then returns false.
        cancelled = true;
        PriorityFuture f;
        synchronized (this) {
            f = future;
        }
        return f != null && f.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    private final class PriorityFuture extends FutureTask<R> implements Comparable<PriorityFuture> {

        PriorityFuture(Callable<R> callable) {
            super(callable);
        }

        @Override
        protected void done() {
            final R result;
            try {
                result = get();
            } catch (CancellationException e) {
                return;
            } catch (InterruptedException e) {
                return;
            } catch (ExecutionException e) {
                // An exception from doInBackground is rethrown, wrapped, on the thread that
                // completed the future, not on the main thread.
                throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
            }
            if (cancelled) {
                return;
            }
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        onPostExecute(result);
                    }
                }
            });
        }

        @Override
        public int compareTo(PriorityFuture other) {
            // Compares the other task's priority with this one, the reverse of natural order, so
            // the head of a priority queue is the task whose Priority compares greatest.
            return other.task().priority.compareTo(priority);
        }

        private SupportAsyncTask<P, Pr, R> task() {
            return SupportAsyncTask.this;
        }
    }
}
