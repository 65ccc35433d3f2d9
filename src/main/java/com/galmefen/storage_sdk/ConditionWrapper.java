/*
 * A NodeTreeBuilder node filter that holds a fixed status and node and decides each candidate item
 * by handing all three to StorageBinder.callRemoteWithPair.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.NonNull;

public final class ConditionWrapper implements NodeTreeBuilder.NodeFilter {
    public final BatchProgressStatus context;
    public final BatchProgress node;

    public ConditionWrapper(@NonNull BatchProgressStatus context,
            @NonNull BatchProgress node) {
        this.context = context;
        this.node = node;
    }

    @Override
    public final boolean accepts(@NonNull final BatchProgress item) {
        return StorageBinder.callRemoteWithPair(context, node, item);
    }
}
