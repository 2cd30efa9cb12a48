/*
 * Stand-in for the host platform: makes named thread pools.
 */
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String poolName, int threads) {
        return new ThreadPool(poolName, threads);
    }
}
