/*
 * Decides, step by step, whether the batch delete may go on with an item, by asking
 * StorageBinder.isRemoteTrueAlt with the client's status callback and that progress step.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.NonNull;

/**
 * Node filter of the batch delete: asks the client's status callback about each progress step.
 */
public final class DeleteCondition implements NodeTreeBuilder.NodeFilter {
    public final BatchProgressStatus context;

    public DeleteCondition(@NonNull BatchProgressStatus context) {
        this.context = context;
    }

    @Override
    public final boolean accepts(@NonNull final BatchProgress item) {
        return StorageBinder.isRemoteTrueAlt(context, item);
    }
}
