/*
 * Combines the hash of the class name with Arrays.hashCode of the values, so equal values held by
 * different classes usually hash apart.
 */
package com.galmefen.storage_sdk;

import java.util.Arrays;

/** Hash of a record-like value: its class and its field values in order. */
final class HashCodeHelper {
    private HashCodeHelper() {}

    static int hash(Class<?> cl, Object[] values) {
        return 31 * cl.getName().hashCode() + Arrays.hashCode(values);
    }
}
