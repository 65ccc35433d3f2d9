/*
 * A PipelineExecutor stop condition that holds one status object and checks each progress item
 * against it through StorageBinder.isNotRemote, whose answer decides stopping.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.NonNull;

public final class FilterPredicate implements PipelineExecutor.StopCondition {
    public final BatchProgressStatus context;
    public FilterPredicate(BatchProgressStatus context) {
        this.context = context;
    }

    @Override
    public final boolean shouldStop(@NonNull BatchProgress batchProgress) {
        return StorageBinder.isNotRemote(context, batchProgress);
    }
}
