package com.rallavan.util.threads;

/**
 * Order in which queued tasks of the same priority are taken: fifo runs the oldest first, lifo
 * the newest first.
 */
public enum QueueOrder {
    fifo,
    lifo
}
