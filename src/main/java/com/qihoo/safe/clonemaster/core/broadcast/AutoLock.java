/*
 * A ReentrantLock that carries a name, a hold-time threshold and an optional listener; lock and
 * unlock simply delegate to ReentrantLock. The reporter task measures the time elapsed since
 * lockStartTime, logs it with the lock name and holder, and hands that duration to the listener
 * when one was supplied.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

public class AutoLock extends ReentrantLock {
    public interface HoldTimeListener {
        void onHeldTooLong(long duration);
    }

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final String name;
    private String holder;
    private final long maxHoldMillis;
    private final HoldTimeListener listener;
    private long lockStartTime;
    private Runnable reporter = new Runnable() {
        @Override
        public void run() {
            long duration = System.currentTimeMillis() - lockStartTime;
            Logger.debug("AutoLock", "[%s] lock being hold by %s for more then %d ms",
                    name, holder, duration);
            if (listener != null) {
                listener.onHeldTooLong(duration);
            }
        }
    };

    public AutoLock(String name, long maxHoldMillis, HoldTimeListener listener) {
        this.name = name;
        // The threshold is clamped to at least 500 ms: a request of 200 becomes 500, while 2000
        // stays 2000.
        this.maxHoldMillis = Math.max(500, maxHoldMillis);
        this.listener = listener;
        Logger.debug("AutoLock", "created: %s, %d, %s", this.name, this.maxHoldMillis, this.listener);
    }

    @Override
    public void lock() {
        super.lock();
    }

    @Override
    public void unlock() {
        super.unlock();
    }
}
