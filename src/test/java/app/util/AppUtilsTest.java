/*
 * Checks AppUtils' text helpers against the app's English resources. These are the trial summary
 * built from VolumeTrialItem lists, the parsing of major versions and the formatting of byte
 * counts. The item helper sets end times relative to the current clock, so each test describes a
 * trial by how far away its end lies rather than by a fixed timestamp.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import trial2.TrialType;
import trial2.VolumeTrialItem;
import volume.VolumeInfo;

/** The trial-time summary of the purchase screen, and AppUtils' text rules. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private static Resources resources() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    /** An item ending in endInMillis from now (null: not started), lasting durationMinutes. */
    private static VolumeTrialItem item(TrialType type, VolumeInfo.VolumeType volume, Long endInMillis, int durationMinutes) {
        Long endTime = endInMillis == null ? null : System.currentTimeMillis() + endInMillis;
        // The empty braces create an anonymous subclass, so this call compiles even if
        // VolumeTrialItem is abstract.
        return new VolumeTrialItem(type, volume, endTime, durationMinutes) { };
    }

    @Test
    public void summaryShowsTheLatestActiveTrialsRemainingTime() {
        // 24·60 + 2·60 + 5 = 1565 minutes, or 93,900,000 ms, plus 30,000 ms. The extra half minute
        // keeps the remaining time above 5 minutes while the test runs, and the summary drops the
        // seconds. The NTFS trial ends sooner, so the FAT trial decides.
        long remaining = (24 * 60 + 2 * 60 + 5) * MINUTE + 30_000;
        String summary = AppUtils.getScheduleSummary(Arrays.asList(
                item(TrialType.LSL_GOOGLE, VolumeInfo.VolumeType.VOLUME_NTFS, 5 * MINUTE, 100_000),
                item(TrialType.LSL_GOOGLE, VolumeInfo.VolumeType.VOLUME_FAT, remaining, 100_000)),
                resources());

        assertEquals("Trial time left: 1 day 2 hours 5 minutes", summary);
    }

    @Test
    public void summaryCapsTheRemainingTimeAtTheTrialsDuration() {
        // The trial ends in 10 days but lasts only 60 minutes, so the shown time is the smaller
        // value: 1 hour.
        String summary = AppUtils.getScheduleSummary(Collections.singletonList(
                item(TrialType.LSL_GOOGLE, VolumeInfo.VolumeType.VOLUME_NTFS, 10 * 24 * 60 * MINUTE, 60)),
                resources());

        assertEquals("Trial time left: 1 hour", summary);
    }

    @Test
    public void summaryTellsExpiredFromNotStarted() {
        // An empty list and a trial that ended one minute ago both read as expired.
        assertEquals("Trial expired", AppUtils.getScheduleSummary(Collections.<VolumeTrialItem>emptyList(), resources()));
        assertEquals("Trial expired", AppUtils.getScheduleSummary(Collections.singletonList(
                item(TrialType.LSL_GOOGLE, VolumeInfo.VolumeType.VOLUME_NTFS, -MINUTE, 60)), resources()));
        // An expired Facebook exFAT trial is no allowed trial, so it does not count as expired.
        assertEquals("Trial not started", AppUtils.getScheduleSummary(Arrays.asList(
                item(TrialType.FACEBOOK, VolumeInfo.VolumeType.VOLUME_EXFAT, -MINUTE, 60),
                item(TrialType.LSL_GOOGLE, VolumeInfo.VolumeType.VOLUME_NTFS, null, 60)), resources()));
    }

    @Test
    public void versionAndSizeTexts() {
        // Only the digits before the first dot count, and a dot is required. "7", a leading dot,
        // or a non-digit prefix all give -1.
        assertEquals(7, AppUtils.parseMajorVersion("7.5"));
        assertEquals(5, AppUtils.parseMajorVersion("5.0.0.3"));
        assertEquals(-1, AppUtils.parseMajorVersion(".5"));
        assertEquals(-1, AppUtils.parseMajorVersion("7"));
        assertEquals(-1, AppUtils.parseMajorVersion("x.5"));

        // Below 1024 the byte count is shown whole. Above that it is divided by 1024 per unit and
        // shown with one decimal, so 1536 gives 1.5 kB and 2·1024³ gives 2.0 GB.
        assertEquals("1023 B", AppUtils.formatFileSize(1023));
        assertEquals("1.5 kB", AppUtils.formatFileSize(1536));
        assertEquals("2.0 GB", AppUtils.formatFileSize(2L * 1024 * 1024 * 1024));
    }
}
