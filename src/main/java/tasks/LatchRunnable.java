/*
 * Stores a result and a latch and, when run, hands both to LslResult.runWithLatch.
 */
package tasks;

import java.util.concurrent.CountDownLatch;

public final class LatchRunnable implements Runnable {
    public final LslResult result;
    public final CountDownLatch latch;

    public LatchRunnable(LslResult lslResult, CountDownLatch countDownLatch) {
        this.result = lslResult;
        this.latch = countDownLatch;
    }

    public final void run() {
        LslResult.runWithLatch(this.result, this.latch);
    }
}
