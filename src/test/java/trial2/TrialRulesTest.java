/*
 * Tests the trial rules through two VolumeTrialItem factories, one for LSL_GOOGLE and one for
 * FACEBOOK, both over TrialRegistry.volumeDurations. The tests check how an item's end time
 * decides whether it is running, over, or an offer not yet started. They also check that every
 * offered volume type gets its own product code and a duration of 2880 (48 hours counted in
 * minutes), and which volume types TrialRegistry.isAllowedVolume accepts for each trial type. Each
 * test builds its own items, so the tests don't depend on order.
 */
package trial2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import trial.TrialItemsLoader;
import volume.VolumeInfo.VolumeType;

/** Expiry and remaining time of trial items, and which volume types each trial covers. */
@RunWith(RobolectricTestRunner.class)
public class TrialRulesTest {

    /**
     * Both factories read durations from the same TrialRegistry.volumeDurations, so their items
     * differ only in trial type.
     */
    private final VolumeTrialItem.VolumeTrialItemFactory google =
            new VolumeTrialItem.VolumeTrialItemFactory(TrialType.LSL_GOOGLE, TrialRegistry.volumeDurations);
    private final VolumeTrialItem.VolumeTrialItemFactory facebook =
            new VolumeTrialItem.VolumeTrialItemFactory(TrialType.FACEBOOK, TrialRegistry.volumeDurations);

    @Test
    public void expiryAndRemainingTimeFollowTheEndTime() {
        // All end times below are offsets from this one clock reading, so the remaining-time
        // bounds must allow for the time the test itself takes.
        long now = System.currentTimeMillis();
        VolumeTrialItem running = google.createTrialUntil(VolumeType.VOLUME_NTFS, now + 3600_000L);
        assertTrue(running.isActive());
        assertFalse(running.isExpired());
        long remaining = running.getRemainingTime();
        // Remaining time counts down from the hour, so it is at most 3600_000 ms, and it stays
        // above 3500_000 ms unless the test stalls for 100 s.
        assertTrue(remaining > 3500_000L && remaining <= 3600_000L);

        VolumeTrialItem ended = google.createTrialUntil(VolumeType.VOLUME_NTFS, now - 1000L);
        assertTrue(ended.isExpired());
        assertFalse(ended.isActive());
        // Past the end time the remaining time goes negative and does not stop at zero.
        assertTrue(ended.getRemainingTime() < 0);

        // the server's "already used" answer (-1) and "no trial" answer (-1001) are expired items
        assertTrue(google.createTrialUntil(VolumeType.VOLUME_NTFS, -1L).isExpired());
        assertTrue(google.createTrialUntil(VolumeType.VOLUME_NTFS, -1001L).isExpired());

        // an offer not started yet is neither running nor over
        VolumeTrialItem offer = google.createTrial(VolumeType.VOLUME_NTFS);
        assertFalse(offer.hasEndTime());
        assertFalse(offer.isActive());
        assertFalse(offer.isExpired());

        // one trial when the end times are less than a second apart
        assertTrue(running.isSameTrial(google.createTrialUntil(VolumeType.VOLUME_NTFS, now + 3600_500L)));
        // End times 500 ms apart count as one trial and 2000 ms apart do not, so the cut-off lies
        // between the two.
        assertFalse(running.isSameTrial(google.createTrialUntil(VolumeType.VOLUME_NTFS, now + 3602_000L)));
    }

    @Test
    public void everyOfferedVolumeTypeHasItsOwnProductAndA48HourTrial() {
        Set<String> codes = new HashSet<>();
        // Each type needs a non-null product code and 2880 from both the factory and a created
        // item; the type name labels a failing assertion.
        for (VolumeType type : TrialItemsLoader.ALL_VOLUME_TYPES) {
            String code = TrialRegistry.googleTrial.getProductCode(type);
            assertNotNull(type.name(), code);
            codes.add(code);
            assertEquals(type.name(), 2880, google.getDuration(type));
            assertEquals(2880, google.createTrial(type).getDuration());
        }
        // The set drops duplicates, so equal sizes mean no two offered types share a product code.
        assertEquals(TrialItemsLoader.ALL_VOLUME_TYPES.size(), codes.size());
        // ExtFS is free: no trial length for it
        try {
            google.getDuration(VolumeType.VOLUME_EXTFS);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertNotEquals(TrialRegistry.googleTrial.getProductCode(VolumeType.VOLUME_FAT),
                TrialRegistry.googleTrial.getProductCode(VolumeType.VOLUME_EXFAT));
    }

    @Test
    public void onlyTheFacebookTrialLeavesOutExFat() {
        // Only Facebook with exFAT is refused; each of the other two lines changes just one of the
        // pair.
        assertFalse(TrialRegistry.isAllowedVolume(facebook.createTrial(VolumeType.VOLUME_EXFAT)));
        assertTrue(TrialRegistry.isAllowedVolume(google.createTrial(VolumeType.VOLUME_EXFAT)));
        assertTrue(TrialRegistry.isAllowedVolume(facebook.createTrial(VolumeType.VOLUME_NTFS)));
    }
}
