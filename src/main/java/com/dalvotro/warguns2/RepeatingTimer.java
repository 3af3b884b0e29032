/*
 * Keeps a Runnable in a final field; nothing here runs or schedules it.
 */
package com.dalvotro.warguns2;

/**
 * Holds the task it would repeat. Its one caller (Audio112334.blinkTimer) only constructs it.
 */
final class RepeatingTimer {
    private final Runnable task;

    RepeatingTimer(final Runnable TASK) {
        this.task = TASK;
    }
}
