/*
 * Keeps the AUPatchDetails table in step with the patch list handed in by the delta agent, and
 * returns at most one patch to install, read back from stored data rather than from that list. On
 * Windows without HA, getValidPatches first inserts newly associated patches and applies status
 * changes of updated ones. It then marks stored rows the incoming list no longer matches as
 * au.patchRemovedFromServer and carries that into UpgradeHistory. The static staticValues map
 * holds the newest associated and updated times across calls, so each pass writes only newer
 * patches. Its addedRowCount is set by the add step and read by the sweep that follows in the same
 * call.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchInfoValidator;
import com.zoho.mickey.ha.HAUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the delta agent's PatchInfoValidator hook. Its state lives in static fields, so every
 * instance shares the same cached dates and counter.
 */
public class SDPatchInfoValidatorImpl implements PatchInfoValidator {

    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");

    /**
     * Shared across calls. It holds prevAddedDate (the newest stored ASSOCIATED_TIME),
     * prevUpdatedDate (the newest LAST_UPDATED_TIME) and addedRowCount (rows inserted by this
     * call's add, 0 when there was none).
     */
    private static HashMap<String, Object> staticValues = null;

    @Override
    public List<PatchInfo> getValidPatches(List<PatchInfo> patchInfo) {
        // Storing and sweeping run only on Windows hosts without HA. The return value is computed
        // on every call, and getValidPatchesToApply repeats the same platform check, so
        // unsupported setups get an empty list.
        if(System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled()) {
            // The add must run before the sweep, because the sweep's early-exit test reads the
            // addedRowCount written here.
            boolean addRow = addAUPatchDetails(patchInfo);
            boolean addRowAfterSweep = updateAvailabilityAsDisassociated(patchInfo);
            if (addRow || addRowAfterSweep) {
                SDAutoUpgradeUtil.getInstance().updatePatchDetectedStatusInUpgradeHistory();
            }
        }
        return getValidPatchesToApply();
    }

    /**
     * Returns true only when at least one AUPatchDetails row was inserted in one batch add. Any
     * exception, including the RuntimeException from updateAUPatchDetails, is logged here, and
     * false is returned for that pass.
     */
    private boolean addAUPatchDetails(List<PatchInfo> patchInfo) {
        boolean addUpgradeHistoryRow = false;
        try {
            Iterator<PatchInfo> patches = patchInfo.iterator();
            LocalDateTime associatedTime = null;
            LocalDateTime newDate = null;
            LocalDateTime newUpdatedDate = null;
            ArrayList<String> rejected = new ArrayList<>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            // The map is created lazily on the first call and then kept for the life of the class.
            if(staticValues == null) {
                staticValues = new HashMap<>();
            }
            // Reset on each call so the sweep never sees a count left from an earlier pass.
            staticValues.put("addedRowCount", 0);
            // On a cold cache, the start point is the newest ASSOCIATED_TIME among rows whose
            // AVAILABILITY passes the filter on the three removal states. In that branch newDate
            // stays null until a newer patch is found in the loop.
            if (staticValues.isEmpty() || staticValues.get("prevAddedDate") == null) {
                SelectQuery sq = new SelectQueryImpl(new Table("AUPatchDetails"));
                sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
                sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ASSOCIATED_TIME").maximum());
                // A result of 0 is treated as no rows, so prevAddedDate stays null and every patch
                // in the list counts as new.
                long maxAssociatedTime = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
                if (maxAssociatedTime != 0) {
                    staticValues.put("prevAddedDate", SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(maxAssociatedTime));
                }
            } else {
                // Seeding newDate with the cached value means writing it back after the add never
                // moves the mark backwards.
                newDate = (LocalDateTime) staticValues.get("prevAddedDate");
            }
            DataObject newDo = DataAccessUtil.getInstance().constructDataObject();
            while (patches.hasNext()) {
                PatchInfo patch = patches.next();
                // Patches older than the running build are ignored. One equal to the build still
                // passes, because the check is strictly less-than, and both values must parse as
                // longs.
                if (Long.parseLong(patch.getPatchVersion()) < Long.parseLong(SDDataManager.getInstance().getBuildNumber())) {
                    continue;
                }
                associatedTime = patch.getAssociatedTime();
                // A patch is new when no mark exists or its associated time is later. For example,
                // with a mark of 10:00, a patch associated at 11:00 is queued as a row and newDate
                // becomes 11:00, while one at 09:00 falls to the update branch.
                if ((staticValues.get("prevAddedDate") == null) || (associatedTime.isAfter((LocalDateTime) staticValues.get("prevAddedDate")))) {
                    setAUPatchDetails(patch, newDo);
                    if (newDate == null || associatedTime.isAfter(newDate)) {
                        newDate = patch.getAssociatedTime();
                    }
                } else if (patch.getLastUpdatedTime() != null) {
                    // prevUpdatedDate is loaded from the table only once an older patch carries a
                    // last-updated time, using the same availability filter as the associated-time
                    // query.
                    if (staticValues.isEmpty() || staticValues.get("prevUpdatedDate") == null) {
                        SelectQuery sq = new SelectQueryImpl(new Table("AUPatchDetails"));
                        sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
                        sq.addSelectColumn(Column.getColumn("AUPatchDetails", "LAST_UPDATED_TIME").maximum());
                        long maxLastUpdatedTime = DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
                        if (maxLastUpdatedTime != 0) {
                            staticValues.put("prevUpdatedDate", SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(maxLastUpdatedTime));
                        }
                    }
                    // Reads as: no cached mark, or the patch's last-updated time is after it. For
                    // example, with a mark of 11:30, a patch updated at 12:00 is applied and one
                    // updated at 11:00 is skipped.
                    if (!(staticValues.get("prevUpdatedDate") != null && !patch.getLastUpdatedTime().isAfter((LocalDateTime) staticValues.get("prevUpdatedDate")))) {
                        updateAUPatchDetails(patch, Long.parseLong(patch.getPatchVersion()), newDo);
                        if (newUpdatedDate == null || patch.getLastUpdatedTime().isAfter(newUpdatedDate)) {
                            newUpdatedDate = patch.getLastUpdatedTime();
                        }
                    }

                }
            }
            // All rows collected in this pass, including fallback inserts from
            // updateAUPatchDetails, are written in one add. The cached dates advance only after
            // that add succeeds.
            if (!newDo.isEmpty()) {
                DataAccessUtil.getInstance().add(newDo);
                addUpgradeHistoryRow = true;
                // Counts the rows in the batch, so fallback inserts from updateAUPatchDetails are
                // included alongside new patches.
                staticValues.put("addedRowCount", newDo.size("AUPatchDetails"));
                staticValues.put("prevAddedDate", newDate);
            }
            // The updated-time mark advances even when nothing was inserted, because the updates
            // were already written directly by updateAUPatchDetails.
            if (newUpdatedDate != null) {
                staticValues.put("prevUpdatedDate", newUpdatedDate);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return addUpgradeHistoryRow;
    }

    /*
	 *  Builds an AUPatchDetails row for the patch and adds it to the given data object
	 */
    private void setAUPatchDetails(PatchInfo patch, DataObject newDo) {
        Row r = new Row("AUPatchDetails");
        r.set("PATCH_ID", patch.getPatchID());
        r.set("PATCH_VERSION", patch.getPatchVersion());
        r.set("BASE_VERSION", patch.getBaseVersion());
        r.set("PATCH_TYPE", patch.getPatchType());
        r.set("PATCH_DOWNLOAD_URL", patch.getPatchDownloadLink());
        r.set("CHECKSUM", patch.getCheckSum());
        r.set("AVAILABILITY", patch.getStatus());
        r.set("IS_STOP_PPM", patch.isStopPPM());
        r.set("MODE", patch.getMode());
        r.set("APPLICABLE_EDITIONS", patch.getApplicableEditions());
        r.set("APPLICABLE_VERSION_FROM", patch.getApplicableVersions().get("from"));
        r.set("APPLICABLE_VERSION_TO", patch.getApplicableVersions().get("to"));
        // Times are stored as longs through the util's conversion, and convertToPatchInfo reverses
        // that with longtoLocalDateTime.
        r.set("ASSOCIATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(patch.getAssociatedTime()));
        if(patch.getLastUpdatedTime() != null) {
            r.set("LAST_UPDATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(patch.getLastUpdatedTime()));
        }
        // DETECTED_TIME records when this server stored the row, not when the patch was
        // associated.
        r.set("DETECTED_TIME", System.currentTimeMillis());
        // When the "Update Time" custom field is missing or renders as an empty string,
        // UPDATE_TIME falls back to 10.
        if (patch.getCustomField().get("Update Time") != null && !patch.getCustomField().get("Update Time").toString().isEmpty()) {
            r.set("UPDATE_TIME", patch.getCustomField().get("Update Time"));
        } else {
            r.set("UPDATE_TIME", 10);
        }
        // PATCH_NUMBER is left unset unless the custom field holds a non-empty value.
        if (patch.getCustomField().get("Patch Number") != null && !patch.getCustomField().get("Patch Number").toString().isEmpty()) {
            r.set("PATCH_NUMBER", patch.getCustomField().get("Patch Number"));
        }
        try {
            // If the row cannot be added, the failure is only logged and the patch is silently
            // left out of the batch.
            newDo.addRow(r);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Updates the non-removed rows whose PATCH_VERSION matches, setting their AVAILABILITY and
     * LAST_UPDATED_TIME from the patch. If none matched, the patch is queued as a new row in the
     * caller's data object instead, and the caller writes it in its batch add.
     */
    private void updateAUPatchDetails(PatchInfo patch, long patchVersion, DataObject newDO) {
        ArrayList<String> rejected = new ArrayList<>();
        rejected.add("au.patchRemovedFromServer");
        rejected.add("au.patchRemovedFromLocal");
        rejected.add("au.latestVersion");
        UpdateQuery updateQuery = new UpdateQueryImpl("AUPatchDetails");
        Criteria c1 = new Criteria(Column.getColumn("AUPatchDetails", "PATCH_VERSION"), patchVersion, 0);
        Criteria c2 = new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9);
        updateQuery.setCriteria(c1.and(c2));
        updateQuery.setUpdateColumn("AVAILABILITY", patch.getStatus());
        updateQuery.setUpdateColumn("LAST_UPDATED_TIME", SDAutoUpgradeUtil.getInstance().localDateTimetoLong(patch.getLastUpdatedTime()));
        int updateCount;
        try {
            updateCount = DataAccessUtil.getInstance().update(updateQuery);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // Rethrown unchecked so that addAUPatchDetails aborts the whole pass rather than
            // queueing an insert after a failed update.
            throw new RuntimeException(e);

        }
        // Zero means no live row exists for this version, for instance after the old one was
        // marked removed, so a fresh row is queued.
        if (updateCount == 0) {
            setAUPatchDetails(patch, newDO);
        }
    }

    /*
     * Returns the patches to be Applied as a list
     */
    private List<PatchInfo> getValidPatchesToApply() {
        boolean isAUEnabled = SDAutoUpgradeUtil.getInstance().isAUEnabled();
        boolean supportedSetup = System.getProperty("os.name").indexOf("Windows") != -1 && !HAUtil.isHAEnabled();
        List<PatchInfo> patchInfoList = new ArrayList<>();
        // Both conditions must hold. Each failing condition is logged separately below, and either
        // one yields an empty list.
        if (isAUEnabled && supportedSetup) {
            try {
                HashMap<String, Object> hashMap = SDAutoUpgradeUtil.getInstance().getValidAUPatchDetailsHashmap();
                // An empty map means no stored patch qualifies, so the list stays empty. Otherwise
                // it holds exactly one entry.
                if (!hashMap.isEmpty()) {
                    patchInfoList.add(convertToPatchInfo(hashMap));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        if (!isAUEnabled) {
            LOGGER.log(Level.INFO, "AU is disabled");
        }
        if (!supportedSetup) {
            LOGGER.log(Level.INFO, "OS not supported");
        }
        return patchInfoList;
    }

    /*
     * Converts the hashmap into patch info
     */
    private PatchInfo convertToPatchInfo(HashMap<String, Object> hashMap) {
        // The casts expect PATCH_ID and ASSOCIATED_TIME as Long, and PATCH_DOWNLOAD_URL as a
        // non-null String, in the util's map.
        long patchID = (Long) hashMap.get("PATCH_ID");
        String baseVersion = hashMap.get("BASE_VERSION").toString();
        String patchVersion = hashMap.get("PATCH_VERSION").toString();
        String ppmDownloadLink = (String) hashMap.get("PATCH_DOWNLOAD_URL");
        String checkSum = (String) hashMap.get("CHECKSUM");
        // The file name is the text after the last slash, so ".../files/p.ppm" gives "p.ppm". A
        // URL without a slash gives lastIndexOf -1 plus 1, which is 0, so the whole string is
        // used.
        String fileName = ppmDownloadLink.substring(ppmDownloadLink.lastIndexOf('/') + 1);
        String patchType = (String) hashMap.get("PATCH_TYPE");
        String availability = (String) hashMap.get("AVAILABILITY");
        String mode = (String) hashMap.get("MODE");
        LocalDateTime associatedTime = SDAutoUpgradeUtil.getInstance().longtoLocalDateTime((Long) hashMap.get("ASSOCIATED_TIME"));
        LocalDateTime updatedTime = null;
        if(hashMap.get("LAST_UPDATED_TIME") != null) {
            updatedTime = SDAutoUpgradeUtil.getInstance().longtoLocalDateTime((Long) hashMap.get("LAST_UPDATED_TIME"));
        }
        String productName;
        // Any product name other than the exact AssetExplorer string maps to the ServiceDesk Plus
        // name.
        if(SDDataManager.getInstance().getProductName().equals("CalvoDex AssetExplorer")){
            productName = "AdventNet CalvoDex AssetExplorer";
        } else {
            productName = "AdventNet CalvoDex ServiceDesk Plus";
        }
        PatchInfo patchInfo = new PatchInfo();
        patchInfo.setPatchID(patchID);
        patchInfo.setProductName(productName);
        patchInfo.setBaseVersion(baseVersion);
        patchInfo.setPatchVersion(patchVersion);
        patchInfo.setPatchType(patchType);
        patchInfo.setPatchDownloadLink(ppmDownloadLink);
        patchInfo.setCheckSum(checkSum);
        patchInfo.setFileName(fileName);
        // Stop flag, editions, versions and validity are not stored in a form read back here, so
        // fixed values are set.
        patchInfo.setStopPPM(false);
        patchInfo.setMode(mode);
        patchInfo.setApplicableEditions(null);
        patchInfo.setApplicableVersions(null);
        patchInfo.setStatus(availability);
        patchInfo.setPatchValidity(null);
        patchInfo.setAssociatedTime(associatedTime);
        patchInfo.setLastUpdatedTime(updatedTime);
        return patchInfo;
    }

    /*
     * Check if patches different from the server are in AUPatchDetails and marks them as removed from server.
     */
    private boolean updateAvailabilityAsDisassociated(List<PatchInfo> patchInfo) {
        // Returns true whenever the sweep runs through, even if no row matched. It returns false
        // on the early exit or on any logged exception.
        int associatedPatchCount = patchInfo.size();
        boolean addUpgradeHistoryRow = false;
        try {
            int patchDetailsCount = getRowCountFromAUPatchDetails();
            // The sweep is skipped when the list has as many patches as live rows, or more by a
            // margin that the rows just added do not cover. For example, 6 incoming, 4 stored and
            // 1 added gives 1 < 2, so it is skipped. With 2 added it runs, and 3 incoming against
            // 5 stored always runs.
            if (associatedPatchCount >= patchDetailsCount && (associatedPatchCount == patchDetailsCount || (int) staticValues.get("addedRowCount") < (associatedPatchCount - patchDetailsCount))) {
                return addUpgradeHistoryRow;
            }
            Iterator<PatchInfo> patches = patchInfo.iterator();
            // Patch IDs from the server map to their associated times, so that a stored row can be
            // matched by ID and then by time.
            HashMap<Long, LocalDateTime> patchIdAndTime = new HashMap<>();
            ArrayList<Long> patchesVersionsToBeDeleted = new ArrayList<>();
            ArrayList<Long> patchesIDsToBeDeleted = new ArrayList<>();
            while (patches.hasNext()) {
                PatchInfo patch = patches.next();
                patchIdAndTime.put(patch.getPatchID(), patch.getAssociatedTime());
            }
            ArrayList<String> rejected = new ArrayList<>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_ID"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "PATCH_VERSION"));
            sq.addSelectColumn(Column.getColumn("AUPatchDetails", "ASSOCIATED_TIME"));
            sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
            DataObject AuDo = DataAccessUtil.getInstance().get(sq);
            Iterator<Row> itr = AuDo.getRows("AUPatchDetails");
            while (itr.hasNext()) {
                Row row = itr.next();
                long id = row.getLong("PATCH_ID");
                // A stored row is marked for removal when the server no longer lists its PATCH_ID.
                if (patchIdAndTime.isEmpty() || !patchIdAndTime.containsKey(id)) {
                    patchesVersionsToBeDeleted.add(row.getLong("PATCH_VERSION"));
                    patchesIDsToBeDeleted.add(row.getLong("ID"));
                } else {
                    // A row whose ID is still listed is also marked when its stored associated
                    // time differs, since that means the server re-associated the patch.
                    if (!SDAutoUpgradeUtil.getInstance().longtoLocalDateTime(row.getLong("ASSOCIATED_TIME")).isEqual(patchIdAndTime.get(id))) {
                        patchesVersionsToBeDeleted.add(row.getLong("PATCH_VERSION"));
                        patchesIDsToBeDeleted.add(row.getLong("ID"));
                    }
                }
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("AUPatchDetails");
            // Only rows still outside the removal states are flipped, so rows already removed keep
            // their earlier status.
            Criteria cr1 = new Criteria(Column.getColumn("AUPatchDetails", "ID"), patchesIDsToBeDeleted.toArray(), 8);
            cr1 = cr1.and(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
            updateQuery.setCriteria(cr1);
            updateQuery.setUpdateColumn("AVAILABILITY", "au.patchRemovedFromServer");
            DataAccessUtil.getInstance().update(updateQuery);
            ArrayList<Object> rejectedStates = new ArrayList<>();
            // UpgradeHistory keys statuses by ID, so the names are turned into IDs through
            // getStatusIdOrName.
            rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
            rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromLocal"));
            rejectedStates.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.latestVersion"));
            cr1 = new Criteria(Column.getColumn("UpgradeHistory", "TO"), patchesVersionsToBeDeleted.toArray(), 8);
            Criteria cr2 = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), rejectedStates.toArray(), 9);
            // cr2 filters STATUSID against the three removal IDs and the au.installationCompleted
            // ID. cr1 limits rows to the versions being removed.
            cr2 = cr2.and(new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.installationCompleted"), 1));
            // Only a row in au.restartMsg whose version is in the removal list sets these. The last
            // such row read wins.
            long upgradeIdOfPatchToBeInstalled = 0;
            long versionToBeInstalled = 0;
            // The read uses only cr2, so rows for other versions are read too and filtered by the
            // contains checks inside the loop.
            DataObject DO = DataAccessUtil.getInstance().get("UpgradeHistory", cr2);
            itr = DO.getRows("UpgradeHistory");
            while (itr.hasNext()) {
                Row r = itr.next();
                long version = r.getLong("TO");
                long upgradeId = r.getLong("UPGRADEID");
                String status = (String) SDAutoUpgradeUtil.getInstance().getStatusIdOrName(r.getLong("STATUSID"));
                if (patchesVersionsToBeDeleted.contains(version)) {
                    // An installation status row is written for each affected history row before
                    // the bulk status update below.
                    SDAutoUpgradeUtil.getInstance().addPatchInstallationStatusRow(version, upgradeId, "au.patchRemovedFromServer");
                }
                if (patchesVersionsToBeDeleted.contains(version) && status.equals("au.restartMsg")) {
                    upgradeIdOfPatchToBeInstalled = upgradeId;
                    versionToBeInstalled = version;
                }
            }
            updateQuery = new UpdateQueryImpl("UpgradeHistory");
            // Combining both criteria limits the status change to the affected versions in the
            // same statuses the loop handled.
            updateQuery.setCriteria(cr1.and(cr2));
            updateQuery.setUpdateColumn("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
            DataAccessUtil.getInstance().update(updateQuery);

            // A notification is sent at most once, for the row recorded above, and only when both
            // its ID and version are non-zero.
            if ((upgradeIdOfPatchToBeInstalled != 0) && versionToBeInstalled != 0) {
                String title = SDPAPIUtil.getI18NString("au.upgradedToMail", new Object[]{String.valueOf(versionToBeInstalled), SDPAPIUtil.getI18NString("sdp.purchase.status.rejected")});
                String desc = SDPAPIUtil.getI18NString("au.patchRemovedFromServerMail");
                SDAutoUpgradeUtil.getInstance().sendNotification(title, desc, upgradeIdOfPatchToBeInstalled);
            }
            addUpgradeHistoryRow = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        return addUpgradeHistoryRow;

    }

    /**
     * Returns the number of live AUPatchDetails rows, using the value cached under AUPATCHCOUNT
     * when one is present.
     */
    private int getRowCountFromAUPatchDetails() throws Exception {
        Integer count = (Integer) CacheUtil.getFromCache("AUPATCHCOUNT");
        ArrayList<String> tblName = new ArrayList<>();
        tblName.add("AUPatchDetails");
        // On a cache miss, the rows counted are those whose AVAILABILITY passes the same
        // removal-state filter.
        if (count == null) {
            ArrayList<String> rejected = new ArrayList<>();
            rejected.add("au.patchRemovedFromServer");
            rejected.add("au.patchRemovedFromLocal");
            rejected.add("au.latestVersion");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AUPatchDetails"));
            sq.setCriteria(new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), rejected.toArray(), 9));
            sq.addSelectColumn(new Column(null, "PATCH_ID").count());
            count = (int) DBUtilitiesOP.getInstance().executeAndGetCountFromDB(sq, 1);
            // The count is cached together with the AUPatchDetails table name.
            CacheUtil.addToCache("AUPATCHCOUNT", count, tblName);
        }
        return count;
    }

}
