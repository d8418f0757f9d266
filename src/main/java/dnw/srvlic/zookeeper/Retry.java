/*
 * Tracks the retries of one operation: shouldRetry compares the retries used with a fixed cap,
 * useRetry counts one more, and sleepUntilNextRetry waits the fixed interval.
 */
package dnw.srvlic.zookeeper;

import java.util.concurrent.TimeUnit;

/**
 * Counts the retries of one ZooKeeper operation
 */
public class Retry {
    private final int maxRetries;
    private final long retryInterval;
    private final TimeUnit timeUnit;
    private int retriesUsed;

    public Retry(int maxRetries, long retryInterval, TimeUnit timeUnit) {
        this.maxRetries = maxRetries;
        this.retryInterval = retryInterval;
        this.timeUnit = timeUnit;
    }

    /**
     * With maxRetries 2 this answers true until useRetry has been called twice, then false; a cap
     * of 0 allows no retry at all.
     */
    public boolean shouldRetry() {
        return retriesUsed < maxRetries;
    }

    public void useRetry() {
        retriesUsed++;
    }

    public void sleepUntilNextRetry() throws InterruptedException {
        timeUnit.sleep(retryInterval);
    }
}
