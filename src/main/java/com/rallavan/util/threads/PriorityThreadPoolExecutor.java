/*
 * Runs tasks on a fixed number of threads and reorders the ones that wait. execute stamps each
 * task with the next value of a shared counter, and the PriorityBlockingQueue hands out the least
 * wrapper by compareTo. Wrapped tasks of one Comparable class rank by their own order first. Ties,
 * and all other pairs, go by the stamp: oldest first for fifo, newest first for lifo.
 */
package com.rallavan.util.threads;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed-size pool whose queue is ordered by priority (tasks that are Comparable to each other,
 * such as the futures of SupportAsyncTask) and then by the given QueueOrder.
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private final AtomicLong sequence = new AtomicLong();
    private final QueueOrder order;

    public PriorityThreadPoolExecutor(int corePoolSize, int keepAliveSeconds, int initialQueueCapacity, QueueOrder order) {
        // Math.max keeps the initial capacity at least 1, as PriorityBlockingQueue requires; the
        // queue still grows past it without bound.
        super(corePoolSize, corePoolSize, keepAliveSeconds, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(Math.max(1, initialQueueCapacity)));
        allowCoreThreadTimeOut(true);
        this.order = order;
    }

    @Override
    public void execute(Runnable command) {
        super.execute(new OrderedRunnable(command, sequence.getAndIncrement()));
    }

    private final class OrderedRunnable implements Runnable, Comparable<OrderedRunnable> {

        private final Runnable command;
        private final long seq;

        OrderedRunnable(Runnable command, long seq) {
            this.command = command;
            this.seq = seq;
        }

        @Override
        public void run() {
            command.run();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public int compareTo(OrderedRunnable other) {
            int c = 0;
            // The class check keeps tasks of unrelated types from being cast against each other;
            // such pairs fall through to the stamp.
            if (command instanceof Comparable && command.getClass() == other.command.getClass()) {
                c = ((Comparable) command).compareTo(other.command);
            }
            if (c != 0) {
                return c;
            }
            // Example: stamps 3 and 5 give -1, so fifo takes 3 first; lifo negates this to 1 and
            // takes 5 first.
            int bySeq = seq < other.seq ? -1 : (seq == other.seq ? 0 : 1);
            return order == QueueOrder.lifo ? -bySeq : bySeq;
        }
    }
}
