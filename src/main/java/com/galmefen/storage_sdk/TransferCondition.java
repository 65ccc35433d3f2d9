/*
 * A filter that hands each BatchProgress step, with the client's status object, to
 * StorageBinder.isRemoteTrue and accepts the step only on true.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.NonNull;

/**
 * Node filter of the batch transfer: asks the client's status callback about each progress step.
 */
public final class TransferCondition implements NodeTreeBuilder.NodeFilter {
    public final BatchProgressStatus context;

    public TransferCondition(@NonNull BatchProgressStatus context) {
        this.context = context;
    }

    @Override
    public final boolean accepts(@NonNull final BatchProgress item) {
        return StorageBinder.isRemoteTrue(context, item);
    }
}
