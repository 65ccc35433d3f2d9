/*
 * Connects products to volume types and answers ownership questions for a purchase list.
 * getVolumeTypes is the base mapping: leaves map to fixed types and packs recurse into the
 * products they include. The ownership checks keep only items that pass isAllowed and join the
 * types they cover, while volumeTypesOf leaves that filter out. The list-taking methods accept a
 * null list and skip null items.
 */
package app.util;

import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;

import volume.VolumeInfo;
import volume.VolumeInfo.VolumeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Which product covers which volume type, and what a purchase list allows. Only purchases in an
 * allowed state (free or purchased) cover anything.
 */
public final class VolumeTypeNames {

    private VolumeTypeNames() {
    }

    /**
     * The volume types a product covers: a leaf its own, a pack those of the products it includes.
     */
    public static Set<VolumeType> getVolumeTypes(final ProductType type) {
        final Set<VolumeType> result = EnumSet.noneOf(VolumeType.class);
        // A null product covers nothing, which also stops the recursion when a pack's
        // getIncludedType gives null.
        if (type == null) {
            return result;
        }
        switch (type) {
            case NTFS:
                result.add(VolumeType.VOLUME_NTFS);
                break;
            case EXFAT:
                result.add(VolumeType.VOLUME_EXFAT);
                break;
            case MACFS:
                // MACFS is the only leaf that covers two types.
                result.add(VolumeType.VOLUME_HFS);
                result.add(VolumeType.VOLUME_APFS);
                break;
            case FAT32:
                result.add(VolumeType.VOLUME_FAT);
                break;
            case EXTFS:
                result.add(VolumeType.VOLUME_EXTFS);
                break;
            // Packs reach this branch; HALF_PACK collects {VOLUME_NTFS, VOLUME_EXFAT}, and
            // FORMER_NTFS_INAPP collects {VOLUME_NTFS}.
            default:
                for (int i = 0; i < type.getIncludedCount(); i++) {
                    result.addAll(getVolumeTypes(type.getIncludedType(i)));
                }
                break;
        }
        return result;
    }

    /**
     * The leaf product that covers a volume's type, null when none does.
     */
    public static ProductType getProductType(final VolumeInfo info) {
        // Only leaves are scanned, in declaration order, so an NTFS volume maps to NTFS and never
        // to FORMER_NTFS_INAPP or a pack.
        for (ProductType type : ProductType.values()) {
            if (type.isLeaf() && getVolumeTypes(type).contains(info.getType())) {
                return type;
            }
        }
        return null;
    }

    /**
     * The first item of the type, whatever its state; null when there is none.
     */
    public static Purchase2 findPurchase(final List<Purchase2> purchases, final ProductType type) {
        if (purchases != null) {
            for (Purchase2 purchase : purchases) {
                // The first match wins, even when a later item of the same type is in an allowed
                // state.
                if (purchase != null && purchase.getType() == type) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * True when an item of the type is in an allowed state.
     */
    public static boolean hasProductType(final List<Purchase2> purchases, final ProductType type) {
        if (purchases != null && type != null) {
            for (Purchase2 purchase : purchases) {
                if (purchase != null && purchase.getType() == type && isAllowed(purchase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The volume types the listed items cover, owned or not: what can be mounted, bought or tried.
     */
    public static Collection<VolumeType> volumeTypesOf(final List<Purchase2> purchases) {
        // typesOf is called with allowedOnly false, so a NOT_PURCHASED item still adds its types.
        return typesOf(purchases, false);
    }

    /**
     * The volume types the items of the list cover; with allowedOnly, only the allowed ones.
     */
    private static Set<VolumeType> typesOf(final List<Purchase2> purchases, final boolean allowedOnly) {
        final Set<VolumeType> result = EnumSet.noneOf(VolumeType.class);
        if (purchases != null) {
            for (Purchase2 purchase : purchases) {
                if (purchase != null && (!allowedOnly || isAllowed(purchase))) {
                    // The EnumSet merges overlaps, so an NTFS item plus HALF_PACK gives
                    // VOLUME_NTFS only once.
                    result.addAll(getVolumeTypes(purchase.getType()));
                }
            }
        }
        return result;
    }

    public static boolean isVolumeOwned(final List<Purchase2> purchases, final VolumeInfo info) {
        // Example: a PURCHASED HALF_PACK owns an exFAT volume, while a NOT_PURCHASED EXFAT item on
        // its own does not.
        return typesOf(purchases, true).contains(info.getType());
    }

    /**
     * True when the item's product, or a pack that includes it, is in an allowed state.
     */
    public static boolean isOwned(final List<Purchase2> purchases, final Purchase2 item) {
        if (purchases != null && item != null) {
            for (Purchase2 purchase : purchases) {
                // An allowed pack owns the items it includes, so a PURCHASED FULLPACK makes a
                // FAT32 item owned; includesType looks only one level deep.
                if (purchase != null && isAllowed(purchase)
                        && (purchase.getType() == item.getType()
                        || purchase.getType().includesType(item.getType()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while the pack is still worth buying: neither it nor every product it includes is
     * owned.
     */
    public static boolean isCoveredBy(final List<Purchase2> purchases, final Purchase2 pack) {
        // Example: owning NTFS and EXFAT leaves HALF_PACK with no new types, so this is false;
        // owning only NTFS keeps it true.
        return !isOwned(purchases, pack)
                && !typesOf(purchases, true).containsAll(getVolumeTypes(pack.getType()));
    }

    /**
     * The distinct types of the volumes, in list order.
     */
    public static List<VolumeType> filterTypes(final List<VolumeInfo> volumes) {
        final List<VolumeType> result = new ArrayList<>();
        if (volumes != null) {
            for (VolumeInfo volume : volumes) {
                // Keeps the first occurrence of each type, so volumes of types NTFS, FAT, NTFS
                // give [NTFS, FAT].
                if (volume != null && !result.contains(volume.getType())) {
                    result.add(volume.getType());
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The file-system name of a volume type, as users know it.
     */
    public static String nameOf(final VolumeType type) {
        if (type == null) {
            // Null gives an empty name instead of throwing.
            return "";
        }
        switch (type) {
            case VOLUME_NTFS:
                return "NTFS";
            case VOLUME_FAT:
                return "FAT32";
            case VOLUME_EXFAT:
                return "exFAT";
            case VOLUME_HFS:
                return "HFS+";
            case VOLUME_APFS:
                return "APFS";
            case VOLUME_EXTFS:
                return "ExtFS";
            default:
                // Types without a case here fall back to the constant name minus its VOLUME_
                // prefix.
                return type.name().replace("VOLUME_", "");
        }
    }

    private static boolean isAllowed(final Purchase2 purchase) {
        final PurchaseState state = purchase.getPurchaseState();
        // A null state counts as not allowed, so such an item never covers anything.
        return state != null && state.isAllowed();
    }
}
