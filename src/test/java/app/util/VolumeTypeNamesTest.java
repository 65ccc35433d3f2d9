/*
 * Checks VolumeTypeNames, which maps product types to the volume types they unlock and answers
 * ownership and offer questions over a list of Purchase2 items. Items are PurchaseItem objects
 * without SKU details, so only product type and purchase state matter. Packs expand to the volume
 * types of the products they include, and only free or purchased items count as held.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.billing.ProductType;
import app.billing.Purchase2;
import app.billing.PurchaseState;

import billing2.PurchaseItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import volume.VolumeInfo.VolumeType;

/**
 * Which products cover which volume types, and that only free or purchased items count.
 */
public class VolumeTypeNamesTest {

    /**
     * The null argument leaves out the SKU details, which none of these checks read.
     */
    private static Purchase2 item(ProductType type, PurchaseState state) {
        return new PurchaseItem(type, null, state);
    }

    @Test
    public void packsCoverTheTypesOfTheProductsTheyInclude() {
        // FULLPACK spans five volume types, and VOLUME_EXTFS is not among them.
        assertEquals(EnumSet.of(VolumeType.VOLUME_NTFS, VolumeType.VOLUME_EXFAT, VolumeType.VOLUME_HFS,
                        VolumeType.VOLUME_APFS, VolumeType.VOLUME_FAT),
                VolumeTypeNames.getVolumeTypes(ProductType.FULLPACK));
        assertEquals(EnumSet.of(VolumeType.VOLUME_NTFS, VolumeType.VOLUME_EXFAT),
                VolumeTypeNames.getVolumeTypes(ProductType.HALF_PACK));
        assertEquals(EnumSet.of(VolumeType.VOLUME_NTFS),
                VolumeTypeNames.getVolumeTypes(ProductType.FORMER_NTFS_INAPP));
        assertEquals(EnumSet.of(VolumeType.VOLUME_HFS, VolumeType.VOLUME_APFS),
                VolumeTypeNames.getVolumeTypes(ProductType.MACFS));
    }

    @Test
    public void onlyAllowedItemsCoverAnything() {
        // EXTFS is free and the other two are unpaid. So all listed products still contribute
        // their types, but FULLPACK is not held.
        List<Purchase2> unpaid = Arrays.asList(item(ProductType.EXTFS, PurchaseState.FREE),
                item(ProductType.NTFS, PurchaseState.NOT_PURCHASED),
                item(ProductType.FULLPACK, PurchaseState.NOT_PURCHASED));

        // what the store lists, owned or not, may be offered on a volume card
        assertEquals(EnumSet.of(VolumeType.VOLUME_EXTFS, VolumeType.VOLUME_NTFS, VolumeType.VOLUME_EXFAT,
                VolumeType.VOLUME_HFS, VolumeType.VOLUME_APFS, VolumeType.VOLUME_FAT), VolumeTypeNames.volumeTypesOf(unpaid));
        // hasProductType and isOwned count only held items. isCoveredBy stays true for the unpaid
        // full pack.
        assertFalse(VolumeTypeNames.hasProductType(unpaid, ProductType.FULLPACK));
        assertFalse(VolumeTypeNames.isOwned(unpaid, unpaid.get(1)));
        assertTrue(VolumeTypeNames.isCoveredBy(unpaid, unpaid.get(2)));
    }

    @Test
    public void anOwnedPackOwnsItsLeavesAndIsNoLongerOffered() {
        Purchase2 ntfs = item(ProductType.NTFS, PurchaseState.NOT_PURCHASED);
        Purchase2 fat = item(ProductType.FAT32, PurchaseState.NOT_PURCHASED);
        // The purchased HALF_PACK makes the unpaid NTFS item owned, because NTFS is among the
        // pack's types. FAT32 lies outside the pack.
        Purchase2 pack = item(ProductType.HALF_PACK, PurchaseState.PURCHASED);
        List<Purchase2> items = Arrays.asList(ntfs, fat, pack);

        assertTrue(VolumeTypeNames.isOwned(items, ntfs));
        assertFalse(VolumeTypeNames.isOwned(items, fat));
        assertEquals(EnumSet.of(VolumeType.VOLUME_NTFS, VolumeType.VOLUME_EXFAT, VolumeType.VOLUME_FAT),
                VolumeTypeNames.volumeTypesOf(items));
        // isCoveredBy turns false once the pack itself is owned.
        assertFalse(VolumeTypeNames.isCoveredBy(items, pack));

        Purchase2 full = item(ProductType.FULLPACK, PurchaseState.NOT_PURCHASED);
        List<Purchase2> allLeaves = Arrays.asList(full, item(ProductType.NTFS, PurchaseState.PURCHASED),
                item(ProductType.EXFAT, PurchaseState.PURCHASED), item(ProductType.MACFS, PurchaseState.PURCHASED),
                item(ProductType.FAT32, PurchaseState.PURCHASED));
        // NTFS, EXFAT, MACFS and FAT32 together hold every type of the unpaid full pack, so
        // isCoveredBy is false for it as well.
        assertFalse(VolumeTypeNames.isCoveredBy(allLeaves, full));
    }
}
