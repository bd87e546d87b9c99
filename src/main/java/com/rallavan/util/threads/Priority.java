package com.rallavan.util.threads;

/**
 * Scheduling priority of a queued task; a later constant runs before an earlier one.
 */
public enum Priority {
    low,
    normal
}
