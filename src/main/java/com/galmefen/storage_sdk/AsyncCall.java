/*
 * Makes a callback-based call blocking through a one-count latch. run calls execute and waits; the
 * first complete stores the value and opens the latch, and any later complete is ignored.
 */
package com.galmefen.storage_sdk;

import java.util.concurrent.CountDownLatch;

/**
 * Turns a callback-style call into a blocking one: run() (also named getResult()) starts
 * execute() and waits until the callback hands its value to complete() (also named setResult()).
 * The first value handed in is the result.
 */
public abstract class AsyncCall<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    /**
     * Guards the result so a second complete cannot overwrite the first value.
     */
    private boolean completed;

    /**
     * Must lead to complete being called, on any thread, or run blocks forever.
     */
    public abstract void execute();

    protected void complete(T value) {
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
            result = value;
        }
        // Counting down after the value is stored means a waiter always sees it.
        done.countDown();
    }

    public void setResult(T value) {
        complete(value);
    }

    /**
     * The latch is never reset, so a second run calls execute again but returns the first result
     * at once.
     */
    public T run() {
        execute();
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the result is returned as it stands, which is
            // null if complete was not called yet.
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            return result;
        }
    }

    public T getResult() {
        return run();
    }
}
