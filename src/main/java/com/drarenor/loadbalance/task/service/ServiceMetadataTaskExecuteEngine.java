/*
 * Holds pending delay tasks keyed by an object and drains them on a daemon scheduled pool. addTask
 * merges a new task with any queued task under the same key. On each run, processTasks snapshots
 * the keys, removes each task, and hands it to the processor returned by getProcessor. A task
 * whose processing returns false or throws is added back for the next run. The lock serialises
 * adding, removing and taking the key snapshot.
 */
package com.drarenor.loadbalance.task.service;

import com.alibaba.nacos.client.naming.utils.UtilAndComs;
import com.drarenor.loadbalance.task.DrarenorAbstractTaskExecuteEngine;
import com.drarenor.loadbalance.task.DrarenorDelayTask;
import com.drarenor.loadbalance.task.DrarenorTaskProcessor;
import com.drarenor.loadbalance.util.ServiceMetadataUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceMetadataTaskExecuteEngine extends DrarenorAbstractTaskExecuteEngine<DrarenorDelayTask> {

    private static Log log = LogFactory.getLog(ServiceMetadataTaskExecuteEngine.class);

    protected final ConcurrentHashMap<Object, DrarenorDelayTask> tasks;

    private final ScheduledExecutorService executor;

    protected final ReentrantLock lock = new ReentrantLock();

    public ServiceMetadataTaskExecuteEngine() {

        this.tasks = new ConcurrentHashMap<>();
        // Threads are daemons, so the pool does not keep the JVM alive.
        this.executor = new ScheduledThreadPoolExecutor(UtilAndComs.DEFAULT_POLLING_THREAD_COUNT, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            thread.setName("com.drarenor.loadbalance.client.service.checker");
            return thread;
        });
        // process pending tasks periodically so that added and retried tasks are picked up
        this.executor.scheduleWithFixedDelay(new ProcessRunnable(), ServiceMetadataUtils.SERVICE_METADATA_DEFAULT_DELAY,
                ServiceMetadataUtils.SERVICE_METADATA_DEFAULT_DELAY, TimeUnit.MILLISECONDS);

    }

    @Override
    public void addTask(Object key, DrarenorDelayTask newTask) {

        lock.lock();
        try {
            DrarenorDelayTask existTask = tasks.get(key);
            if (null != existTask) {
                // The incoming task absorbs the queued one and then replaces it, so at most one
                // task is held per key.
                newTask.merge(existTask);
            }
            tasks.put(key, newTask);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public DrarenorDelayTask removeTask(Object key) {
        lock.lock();
        try {
            DrarenorDelayTask task = tasks.get(key);
            if (null == task) {
                return null;
            }
            return tasks.remove(key);

        } finally {
            lock.unlock();
        }
    }

    @Override
    public Collection<Object> getAllTaskKeys() {
        // Keys are copied under the lock, so the loop in processTasks works on a fixed snapshot
        // while new tasks keep arriving.
        Collection<Object> keys = new HashSet<>();
        lock.lock();
        try {
            keys.addAll(tasks.keySet());
        } finally {
            lock.unlock();
        }
        return keys;
    }

    /**
     * process tasks in execute engine.
     */
    protected void processTasks() {
        Collection<Object> keys = getAllTaskKeys();
        for (Object taskKey : keys) {
            // The task is removed before processing, so a task added for the same key meanwhile is
            // queued separately and merges with this one only on retry.
            DrarenorDelayTask task = removeTask(taskKey);

            if (null == task) {
                continue;
            }
            DrarenorTaskProcessor processor = getProcessor(taskKey);
            if (null == processor) {
                // A task with no processor is dropped, not requeued.
                log.error("processor not found for task, so discarded. " + task);
                continue;
            }
            try {
                if (!processor.process(task)) {
                    retryFailedTask(taskKey, task);
                }
            } catch (Throwable e) {
                log.error("drarenor task execute error ", e);
                retryFailedTask(taskKey, task);
            }
        }
    }

    private void retryFailedTask(Object key, DrarenorDelayTask task) {
        // The retried task goes through addTask, so it merges with any newer task queued under the
        // same key.
        addTask(key, task);
    }

    private class ProcessRunnable implements Runnable {

        @Override
        public void run() {
            // Catching everything keeps scheduleWithFixedDelay running, because an exception
            // escaping run would cancel all later executions.
            try {
                processTasks();
            } catch (Throwable e) {
                log.error(e.toString(), e);
            }
        }
    }
}
