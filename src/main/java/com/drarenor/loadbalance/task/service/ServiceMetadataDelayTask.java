/*
 * Delay task stamped with its creation time. When merged with another ServiceMetadataDelayTask, it
 * keeps the later of the two times and ignores tasks of any other type.
 */
package com.drarenor.loadbalance.task.service;

import com.drarenor.loadbalance.task.DrarenorDelayTask;

public class ServiceMetadataDelayTask extends DrarenorDelayTask {
    private long createTime;

    public ServiceMetadataDelayTask() {
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public void merge(DrarenorDelayTask task) {
        if (!(task instanceof ServiceMetadataDelayTask)) {
            return;
        }

        ServiceMetadataDelayTask oldTask = (ServiceMetadataDelayTask) task;
        // Example: this task created at 100 and an older queued task at 150 leaves createTime at
        // 150.
        if (oldTask.getCreateTime() > this.getCreateTime()) {
            this.createTime = oldTask.getCreateTime();
        }
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
