/*
 * Stand-in for the host platform: a fixed pool of daemon threads. A task runs with the
 * RequestContext of the thread that submitted it, taken at submit time.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(String poolName, int threads) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, poolName + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public void execute(Runnable task) {
        RequestContext ctx = RequestContext.get();
        executor.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
