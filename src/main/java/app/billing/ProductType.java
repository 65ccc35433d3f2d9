/*
 * Lists every product the store knows, each with its store id, display label, label colour, a
 * numeric volume id and the products it bundles. Leaf products get an empty included array from
 * the varargs; packs refer to earlier constants, which have to be declared above the pack because
 * Java rejects forward references among enum constants. forSku maps a store id back to its
 * constant, and getSuffix gives the constant name for AppUtils.Suffixed.
 */
package app.billing;

import app.util.AppUtils;

/**
 * The products of the store. A leaf product covers volume types of its own (see VolumeTypeNames);
 * a pack covers the volume types of the products it includes.
 */
public enum ProductType implements AppUtils.Suffixed {
    NTFS("ntfs", "NTFS", 0xFF1E88E5, 1),
    EXFAT("exfat", "exFAT", 0xFF43A047, 2),
    MACFS("macfs", "HFS+/APFS", 0xFF8E24AA, 3),
    FAT32("fat32", "FAT32", 0xFFF4511E, 4),
    /**
     * With a null sku, forSku can never return this constant.
     */
    EXTFS(null, "ExtFS", 0xFF546E7A, 5),
    FULLPACK("fullpack", "Full pack", 0xFFE53935, 6, NTFS, EXFAT, MACFS, FAT32),
    HALF_PACK("half_pack", "Half pack", 0xFFFB8C00, 7, NTFS, EXFAT),
    /**
     * Shares the label and colour of NTFS but has its own id and includes NTFS, so it counts as a
     * one-item pack, not a leaf.
     */
    FORMER_NTFS_INAPP("former_ntfs_inapp", "NTFS", 0xFF1E88E5, 8, NTFS);

    private final String sku;
    private final String label;
    private final int color;
    private final int volumeId;
    private final ProductType[] included;

    ProductType(final String sku, final String label, final int color, final int volumeId,
                final ProductType... included) {
        this.sku = sku;
        this.label = label;
        this.color = color;
        this.volumeId = volumeId;
        this.included = included;
    }

    /**
     * The store's product id, null for the free product.
     */
    public String getSku() {
        return sku;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Opaque ARGB colour of the product's label.
     */
    public int getColor() {
        return color;
    }

    public int getVolumeId() {
        return volumeId;
    }

    public boolean isLeaf() {
        return included.length == 0;
    }

    public int getIncludedCount() {
        return included.length;
    }

    /**
     * Null when the pack includes fewer types.
     */
    public ProductType getIncludedType(final int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing; for a leaf
        // every index gives null.
        return index >= 0 && index < included.length ? included[index] : null;
    }

    public boolean includesType(final ProductType type) {
        for (ProductType t : included) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getSuffix() {
        return name();
    }

    /**
     * Finds the product sold under a store id, null when there is none.
     */
    public static ProductType forSku(final String sku) {
        for (ProductType type : values()) {
            if (type.sku != null && type.sku.equals(sku)) {
                return type;
            }
        }
        return null;
    }
}
