/*
 * StopCondition whose shouldStop answer comes from CopyVisitor.isStoppedProgress applied to the
 * stored ProgressStatus and the given batch progress.
 */
package com.galmefen.storage_sdk;

public final class RootFilter implements PipelineExecutor.StopCondition
{
    public final ProgressStatus filter;

    public RootFilter(ProgressStatus filter) {
        this.filter = filter;
    }

    @Override
    public final boolean shouldStop(BatchProgress batchProgress) {
        return CopyVisitor.isStoppedProgress(this.filter, batchProgress);
    }
}
