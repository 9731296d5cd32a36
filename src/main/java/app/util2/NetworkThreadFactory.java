/*
 * Names threads for the network pool built in TaskExecutor, numbering them from 1 with a counter
 * kept separately by each factory instance.
 */
package app.util2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetworkThreadFactory implements ThreadFactory {

    public final AtomicInteger threadCounter;

    public NetworkThreadFactory() {
        threadCounter = new AtomicInteger(1);
    }

    @Override
    public final Thread newThread(Runnable r) {
        r.getClass();
        return new Thread(r, "Acme Network AsyncTask #" + threadCounter.getAndIncrement());
    }

} // NetworkThreadFactory
