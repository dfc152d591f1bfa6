/*
 * Runs submitted `Runnable`s on four worker threads that share one FIFO deque. `submit` appends a
 * task and wakes one waiting worker. Each worker removes the first task under the deque's lock and
 * runs it outside the lock. `shutdown` expects `start` to have filled `workers`; it drops queued
 * tasks, stops and joins every worker.
 */
package app;

import app.script.table.LinkedDeque;

public abstract class TaskPool {

    public static Worker[] workers = new Worker[4];
    public static LinkedDeque queue = new LinkedDeque();

    public static LinkedDeque getQueue() {
        return queue;
    }

    /**
     * `notify` wakes a single waiting worker, which matches the single task added.
     */
    public static void submit(Runnable task) {
        synchronized (queue) {
            queue.addLast(task);
            queue.notify();
        }
    }

    public static void start() {
        System.out.println("AdaTask start");
        for (int i = 0; i < workers.length; i++) {
            Worker worker = new Worker();
            worker.start();
            workers[i] = worker;
        }
    }

    /**
     * Tasks still queued are discarded, not run. Interrupting wakes workers blocked in `wait` so
     * they can see `running` is false.
     */
    public static void shutdown() {
        synchronized (queue) {
            queue.clear();
        }
        for (int i = 0; i < workers.length; i ++) {
            Worker worker = workers[i];
            worker.running = false;
            worker.interrupt();
            try {
                worker.join();
            } catch (Exception e) {
            }
        }
        Runtime.getRuntime().gc();
    }

    public static class Worker extends Thread {

        public boolean running;

        public Worker() {
            // Requests a 256 KiB stack for each worker thread.
            super(null, null, "Task", 256*1024L);
            running = true;
        }

        @Override
        public void run() {
            while (running) try {
                Runnable task;
                synchronized (TaskPool.getQueue()) {
                    if (TaskPool.getQueue().size() > 0) {
                        task = (Runnable) TaskPool.getQueue().removeFirst();
                    } else {
                        synchronized (TaskPool.getQueue()) {
                            // `wait` releases the lock until `submit` notifies. The `continue`
                            // then rechecks `running` and the queue.
                            TaskPool.getQueue().wait();
                        }
                        continue;
                    }
                }
                // Running outside the lock lets other workers take tasks meanwhile.
                task.run();
            } catch (InterruptedException e) {
                ;
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
