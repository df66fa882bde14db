/*
 * Feeds patch lists to SDPatchInfoValidatorImpl.getValidPatches and checks what ends up in
 * AUPatchDetails, UpgradeHistory, PatchInstallationStatus and AUNotification, and which patches
 * come back. With build 14300, version 14200 is older while 14310 and 14320 are newer. Repeated
 * calls in one test act as successive syncs, in which a patch missing from a later list is treated
 * as withdrawn.
 */
package com.calvodex.au;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.PatchInfo;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SDPatchInfoValidatorImplTest extends AUTestSupport {

    /**
     * One validator per test instance; AUTestSupport clears its static values before each test.
     */
    private final SDPatchInfoValidatorImpl validator = new SDPatchInfoValidatorImpl();

    @Test
    public void syncStoresNewerPatchesAndOffersTheHighest() throws Exception {
        // Three patches go in. 14200 is not above build 14300, so only 14310 and 14320 are stored.
        List<PatchInfo> offered = validator.getValidPatches(List.of(patch(1, "14200", "2026-11-02T10:00:00", null),
                patch(2, "14310", "2026-12-01T09:30:00", null), patch(3, "14320", "2026-12-10T14:00:00", null)));

        List<Row> stored = rows("AUPatchDetails");
        assertEquals(2, stored.size());
        assertEquals(14310, stored.get(0).getLong("PATCH_VERSION"));
        assertEquals(14320, stored.get(1).getLong("PATCH_VERSION"));
        List<Row> history = rows("UpgradeHistory");
        assertEquals(1, history.size());
        assertEquals(14320, history.get(0).getLong("TO"));
        assertEquals("au.patchDetected", status(history.get(0)));
        // Only the highest newer patch, 14320, is returned and recorded as detected.
        assertEquals(1, offered.size());
        assertEquals(3, offered.get(0).getPatchID());
        assertEquals("AU_14320.ppm", offered.get(0).getFileName());
    }

    @Test
    public void noPatchIsOfferedWhenDisabledOrUnsupported() {
        List<PatchInfo> patches = List.of(patch(2, "14310", "2026-12-01T09:30:00", null));
        // Each override is cleared before the next, so each call tests one condition alone:
        // disabled, HA enabled, then a non-Windows OS.
        System.setProperty("au.enabled", "false");
        assertTrue(validator.getValidPatches(patches).isEmpty());
        System.clearProperty("au.enabled");
        System.setProperty("ha.enabled", "true");
        assertTrue(validator.getValidPatches(patches).isEmpty());
        System.clearProperty("ha.enabled");
        System.setProperty("os.name", "Linux");
        assertTrue(validator.getValidPatches(patches).isEmpty());
    }

    @Test
    public void nonNumericVersionAbandonsTheBatch() throws Exception {
        // The valid 14310 listed before the non-numeric "next" is not stored either, so the whole
        // batch is dropped.
        validator.getValidPatches(List.of(patch(2, "14310", "2026-12-01T09:30:00", null), patch(3, "next", "2026-12-10T14:00:00", null)));
        assertTrue(rows("AUPatchDetails").isEmpty());
    }

    @Test
    public void laterLastUpdatedTimeUpdatesKnownPatch() throws Exception {
        // The second call sends the same id and associated time with a later lastUpdatedTime. The
        // stored row is updated in place and its AVAILABILITY takes the new status, recalled.
        validator.getValidPatches(List.of(patch(2, "14310", "2026-12-01T09:30:00", "2026-12-02T08:00:00")));
        PatchInfo changed = patch(2, "14310", "2026-12-01T09:30:00", "2026-12-05T08:00:00");
        changed.setStatus("recalled");
        validator.getValidPatches(List.of(changed));

        List<Row> stored = rows("AUPatchDetails");
        assertEquals(1, stored.size());
        assertEquals("recalled", stored.get(0).get("AVAILABILITY"));
        // LAST_UPDATED_TIME holds epoch milliseconds from localDateTimetoLong in the default zone.
        assertEquals(SDAutoUpgradeUtil.getInstance().localDateTimetoLong(changed.getLastUpdatedTime()), stored.get(0).getLong("LAST_UPDATED_TIME"));

        // The update has no criteria and marks the stored row as removed locally.
        UpdateQuery removedLocally = new UpdateQueryImpl("AUPatchDetails");
        removedLocally.setUpdateColumn("AVAILABILITY", "au.patchRemovedFromLocal");
        DataAccessUtil.getInstance().update(removedLocally);
        validator.getValidPatches(List.of(changed));
        // Offering the same patch again must not add a row while it is marked removed locally.
        assertEquals(1, rows("AUPatchDetails").size());
    }

    @Test
    public void withdrawnAndReassociatedPatchesAreRetired() throws Exception {
        validator.getValidPatches(List.of(patch(2, "14310", "2026-12-01T09:30:00", null), patch(3, "14320", "2026-12-10T14:00:00", null)));
        // The second sync lists 14310 with a new associated time and leaves out 14320.
        List<PatchInfo> offered = validator.getValidPatches(List.of(patch(2, "14310", "2026-12-11T09:00:00", null)));

        List<Row> stored = rows("AUPatchDetails");
        // Both earlier rows are retired as removed from the server, and the re-associated 14310 is
        // stored as a third, available row.
        assertEquals(3, stored.size());
        assertEquals("au.patchRemovedFromServer", stored.get(0).get("AVAILABILITY"));
        assertEquals("au.patchRemovedFromServer", stored.get(1).get("AVAILABILITY"));
        assertEquals("available", stored.get(2).get("AVAILABILITY"));
        // The detected 14320 row is rejected, and a new detected row for 14310 follows it.
        List<Row> history = rows("UpgradeHistory");
        assertEquals(2, history.size());
        assertEquals("au.patchRemovedFromServer", status(history.get(0)));
        assertEquals(14310, history.get(1).getLong("TO"));
        assertEquals("au.patchDetected", status(history.get(1)));
        // One installation-status row is written, for the withdrawn 14320.
        List<Row> statusRows = rows("PatchInstallationStatus");
        assertEquals(1, statusRows.size());
        assertEquals(14320, statusRows.get(0).getLong("VERSION"));
        assertEquals("14310", offered.get(0).getPatchVersion());
        // No notification is expected, even though the detected 14320 row was rejected.
        assertTrue(notificationTitles().isEmpty());
    }

    @Test
    public void onlyWithdrawingThePendingVersionNotifiesItsRejection() throws Exception {
        validator.getValidPatches(List.of(patch(2, "14310", "2026-12-01T09:30:00", null), patch(3, "14320", "2026-12-10T14:00:00", null)));
        // This moves the 14320 row to au.restartMsg and sends the restart notice.
        post(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED, null);

        // Withdrawing 14310, which is not the pending version, must change neither the history
        // status nor the notifications.
        validator.getValidPatches(List.of(patch(3, "14320", "2026-12-10T14:00:00", null)));
        assertEquals("au.restartMsg", status(rows("UpgradeHistory").get(0)));
        assertEquals(List.of("Restart required to apply the upgrade"), notificationTitles());

        // An empty list is still processed and withdraws 14320. Its row becomes removed from the
        // server, and a "Upgrade to 14320: Rejected" notice follows the restart notice.
        validator.getValidPatches(List.of());
        assertEquals("au.patchRemovedFromServer", status(rows("UpgradeHistory").get(0)));
        assertEquals("Upgrade to 14320: Rejected", notificationTitles().get(1));
    }
}
