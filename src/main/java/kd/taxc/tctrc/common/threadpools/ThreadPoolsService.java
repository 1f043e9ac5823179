/*
 * A single shared pool of two daemon threads named tctrc-task, fed by an unbounded queue. Every
 * submission raises a counter before it is queued and lowers it in finally once the task ends,
 * even when the task ends by an exception. awaitIdle therefore waits for queued and running tasks
 * alike.
 */
package kd.taxc.tctrc.common.threadpools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务线程池
 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService executor = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "tctrc-task");
                t.setDaemon(true);
                return t;
            });

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** 提交任务，返回其 Future */
    public Future<?> submitFutrue(Runnable task) {
        running.incrementAndGet();
        return executor.submit(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    /** 提交任务，不关心结果 */
    public void submitAsync(Runnable task) {
        // The Future is dropped, so an exception thrown by the task stays inside it and is not
        // reported here.
        submitFutrue(task);
    }

    /** 等到没有运行中的任务或超时；返回是否已空闲 */
    public boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        // Polls the counter every 20 ms; a timeout of zero or less simply reports the current
        // state.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20L);
        }
        return running.get() == 0;
    }
}
