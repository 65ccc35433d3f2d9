/*
 * Turns an array of product types into an EnumSet, dropping duplicates and ordering them by
 * declaration.
 */
package app.billing;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public final class ProductTypeFilter {
    private ProductTypeFilter() {
    }

    /**
     * The given types as an EnumSet (this build supports every product type), so EnumSet.copyOf takes
     * it even when it is empty.
     */
    public static Collection<ProductType> filterSupported(final ProductType[] types) {
        final EnumSet<ProductType> result = EnumSet.noneOf(ProductType.class);
        // A null element in the array makes addAll throw, since an EnumSet rejects null.
        result.addAll(Arrays.asList(types));
        return result;
    }
}
