/*
 * Formats as SimpleName[key=value, ...], pairing each semicolon-separated field name with the
 * argument at the same index.
 */
package com.galmefen.storage_sdk;

import androidx.annotation.NonNull;

public final class ToStringHelper
{

    public static String format(@NonNull Object[] args, @NonNull Class cl, @NonNull String fields)
    {
        // An empty fields string gives no keys and output such as Foo[]; args needs at least one
        // entry per key.
        String[] keys = (fields.length() == 0) ? new String[0] : fields.split(";");
        StringBuilder c = new StringBuilder();
        c.append(cl.getSimpleName()).append("[");
        for (int i = 0; i < keys.length; ++i)
        {
            c.append(keys[i]).append("=").append(args[i]).append(i == keys.length - 1 ? "" : ", ");
        }
        c.append("]");
        return c.toString();
    }
}
