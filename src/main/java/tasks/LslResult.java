/*
 * runWithLatch counts the given latch down by one, which releases a thread awaiting a latch of
 * count one.
 */
package tasks;

import java.util.concurrent.CountDownLatch;

/**
 * An outcome another thread waits for on a latch; a LatchRunnable, run once the outcome is there,
 * lets that thread go on.
 */
public final class LslResult {

    static void runWithLatch(LslResult result, CountDownLatch latch) {
        latch.countDown();
    }
}
