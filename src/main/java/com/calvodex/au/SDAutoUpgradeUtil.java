/*
 * Keeps the auto-upgrade state in database tables through DataAccessUtil: AUPatchDetails for the
 * patches received, UpgradeHistory with one row per upgrade and status ids resolved through
 * UpgradeStatus, and the PatchInstallationStatus and AUNotification records. Several methods act
 * on the ready state, the unfinished UpgradeHistory row with the highest UPGRADEID. It is looked
 * up afresh on each call, so adding a newer unfinished row moves it. The build number from
 * SDDataManager is compared numerically with patch versions and TO values. Some methods log
 * database failures under the DeltaAgent logger and others throw them.
 */
package com.calvodex.au;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The upgrade history kept in UpgradeHistory, the patches offered from AUPatchDetails and the
 * notifications of the auto-upgrade module.
 */
public class SDAutoUpgradeUtil {

    /**
     * HttpClientUtil logs under the same logger name, so all of the module's log lines appear
     * together.
     */
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
    private static final SDAutoUpgradeUtil INSTANCE = new SDAutoUpgradeUtil();
    /**
     * These names serve in two ways: AUPatchDetails.AVAILABILITY holds them as text, while
     * UpgradeHistory.STATUSID holds ids, which unfinished() looks up from them.
     */
    private static final String[] REJECTED = {"au.patchRemovedFromServer", "au.patchRemovedFromLocal", "au.latestVersion"};

    public static SDAutoUpgradeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Uses the system default zone, the inverse of localDateTimetoLong, so a value round-trips at
     * millisecond precision.
     */
    public LocalDateTime longtoLocalDateTime(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    /**
     * Stored times such as LAST_UPDATED_TIME use this conversion; the validator test compares
     * against it directly.
     */
    public long localDateTimetoLong(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /*
     * A status name gives its id, and an id gives its name.
     */
    public Object getStatusIdOrName(Object status) throws DataAccessException {
        // The argument's type picks the direction. A String is taken as a name, so
        // "au.patchDetected" gives its STATUSID. Anything else, such as the Long from row.getLong,
        // is taken as an id and gives its NAME.
        boolean byName = status instanceof String;
        Criteria criteria = new Criteria(Column.getColumn("UpgradeStatus", byName ? "NAME" : "STATUSID"), status, 0);
        Row row = DataAccessUtil.getInstance().get("UpgradeStatus", criteria).getRow("UpgradeStatus");
        return byName ? row.get("STATUSID") : row.get("NAME");
    }

    public boolean isAUEnabled() {
        return Boolean.parseBoolean(SDDataManager.getInstance().getSetting("au.enabled"));
    }

    /*
     * The patch to offer: the active AUPatchDetails row with the highest version above the build.
     */
    public HashMap<String, Object> getValidAUPatchDetailsHashmap() throws DataAccessException {
        // Per the method comment, rows whose AVAILABILITY is one of the rejected names are left
        // out, so "available" and "recalled" rows still count.
        Criteria active = new Criteria(Column.getColumn("AUPatchDetails", "AVAILABILITY"), REJECTED, 9);
        DataObject patches = DataAccessUtil.getInstance().get("AUPatchDetails", active);
        // With build 14300 and stored versions 14200, 14310 and 14320, this picks 14320; 14200 is
        // not above the build.
        Row patch = highest(patches.getRows("AUPatchDetails"), "PATCH_VERSION", Long.parseLong(SDDataManager.getInstance().getBuildNumber()));
        HashMap<String, Object> hashMap = new HashMap<>();
        // With no such row the map stays empty, which updatePatchDetectedStatusInUpgradeHistory
        // treats as nothing to record.
        if (patch != null) {
            // Every column is copied, so callers read values by column name, such as
            // PATCH_VERSION.
            for (String column : patch.getColumns()) {
                hashMap.put(column, patch.get(column));
            }
        }
        return hashMap;
    }

    /*
     * The ready-state row: the unfinished UpgradeHistory row with the highest UPGRADEID.
     */
    public DataObject getUpgradeHistoryDOWithReadyState() throws DataAccessException {
        // The result is a DataObject holding at most one row, so callers test
        // getRow("UpgradeHistory") for null, as updateReadyState does.
        DataObject readyState = DataAccessUtil.getInstance().constructDataObject();
        // A floor of 0 admits every positive UPGRADEID, so the most recently added unfinished row
        // wins.
        Row row = highest(DataAccessUtil.getInstance().get("UpgradeHistory", unfinished()).getRows("UpgradeHistory"), "UPGRADEID", 0);
        if (row != null) {
            readyState.addRow(row);
        }
        return readyState;
    }

    /**
     * A DataAccessException yields 0, the same value as having no ready state, so the two cases
     * look alike to callers.
     */
    public long updateStatusActionInUpgradeHistory(String status) {
        try {
            return updateReadyState(status);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The notification is logged before it is stored, so the log line remains even when the insert
     * fails, and that failure is only logged.
     */
    public void sendNotification(String title, String description, long upgradeId) {
        LOGGER.log(Level.INFO, "Notification for upgrade {0}: {1} - {2}", new Object[]{upgradeId, title, description});
        Row row = new Row("AUNotification");
        row.set("UPGRADEID", upgradeId);
        row.set("TITLE", title);
        row.set("DESCRIPTION", description);
        row.set("SENT_ON", System.currentTimeMillis());
        try {
            add(row);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Unlike sendNotification, this throws on a failed status lookup or insert.
     */
    public void addPatchInstallationStatusRow(long version, long upgradeId, String status) throws DataAccessException {
        Row row = new Row("PatchInstallationStatus");
        row.set("UPGRADEID", upgradeId);
        row.set("VERSION", version);
        row.set("STATUSID", getStatusIdOrName(status));
        row.set("UPDATED_ON", System.currentTimeMillis());
        add(row);
    }

    /**
     * Passing null keeps STATUSID and only refreshes UPDATED_ON on the ready-state row.
     */
    public void updateTimeInUpgradeHistoryTable() throws DataAccessException {
        updateReadyState(null);
    }

    /*
     * Unfinished upgrades to a version that the running build has reached are completed.
     */
    public void startUpDBHandling() throws DataAccessException {
        long build = Long.parseLong(SDDataManager.getInstance().getBuildNumber());
        Iterator<Row> rows = DataAccessUtil.getInstance().get("UpgradeHistory", unfinished()).getRows("UpgradeHistory");
        ArrayList<Object> reached = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            // With build 14300, a row with TO 14300 counts as reached and one with TO 14310 does
            // not.
            if (row.getLong("TO") <= build) {
                reached.add(row.get("UPGRADEID"));
            }
        }
        // Only STATUSID is set, so UPDATED_ON keeps its old value, which AUServiceTest checks
        // stays 0.
        UpdateQuery updateQuery = new UpdateQueryImpl("UpgradeHistory");
        updateQuery.setCriteria(new Criteria(Column.getColumn("UpgradeHistory", "UPGRADEID"), reached.toArray(), 8));
        updateQuery.setUpdateColumn("STATUSID", getStatusIdOrName("au.installationCompleted"));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * No criteria are set; AUServiceTest expects INITIATED_BY to be null on every row after start.
     */
    public void clearInitiatedBy() throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("UpgradeHistory");
        updateQuery.setUpdateColumn("INITIATED_BY", null);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /*
     * Records the valid patch as detected unless an unfinished upgrade to its version exists.
     */
    public void updatePatchDetectedStatusInUpgradeHistory() {
        // The method can run on every sync, so the check below prevents a second detected row for
        // the same version.
        try {
            HashMap<String, Object> patch = getValidAUPatchDetailsHashmap();
            if (patch.isEmpty()) {
                return;
            }
            // Only unfinished rows block the insert. A finished or rejected row for the same TO
            // does not, so a re-offered version gets a new detected row.
            Criteria sameVersion = new Criteria(Column.getColumn("UpgradeHistory", "TO"), patch.get("PATCH_VERSION"), 0);
            if (DataAccessUtil.getInstance().get("UpgradeHistory", sameVersion.and(unfinished())).isEmpty()) {
                Row row = new Row("UpgradeHistory");
                row.set("TO", patch.get("PATCH_VERSION"));
                row.set("STATUSID", getStatusIdOrName("au.patchDetected"));
                row.set("UPDATED_ON", System.currentTimeMillis());
                add(row);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /*
     * Sets UPDATED_ON, and the status when one is given, on the ready-state row; gives its
     * UPGRADEID, or 0 when there is none.
     */
    private long updateReadyState(String status) throws DataAccessException {
        // The ready state is read again on each call, so the update lands on whichever unfinished
        // row is newest at that moment.
        Row row = getUpgradeHistoryDOWithReadyState().getRow("UpgradeHistory");
        if (row == null) {
            return 0;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("UpgradeHistory");
        updateQuery.setCriteria(new Criteria(Column.getColumn("UpgradeHistory", "UPGRADEID"), row.get("UPGRADEID"), 0));
        // A null status leaves STATUSID unchanged.
        if (status != null) {
            updateQuery.setUpdateColumn("STATUSID", getStatusIdOrName(status));
        }
        updateQuery.setUpdateColumn("UPDATED_ON", System.currentTimeMillis());
        DataAccessUtil.getInstance().update(updateQuery);
        // The id is taken from the row read before the update, because the update query returns
        // only a count.
        return row.getLong("UPGRADEID");
    }

    /*
     * UpgradeHistory rows whose status is neither rejected nor au.installationCompleted.
     */
    private Criteria unfinished() throws DataAccessException {
        // The array holds the three rejected status ids plus the completed one, four in all.
        Object[] finished = new Object[REJECTED.length + 1];
        for (int i = 0; i < REJECTED.length; i++) {
            finished[i] = getStatusIdOrName(REJECTED[i]);
        }
        finished[REJECTED.length] = getStatusIdOrName("au.installationCompleted");
        return new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), finished, 9);
    }

    /**
     * The comparison is strict, so on a tie the first row met is kept. Rows at or below `above`
     * are skipped, and null comes back when none qualify.
     */
    private Row highest(Iterator<Row> rows, String column, long above) {
        Row highest = null;
        while (rows.hasNext()) {
            Row row = rows.next();
            if (row.getLong(column) > above && (highest == null || row.getLong(column) > highest.getLong(column))) {
                highest = row;
            }
        }
        return highest;
    }

    /**
     * Package-private so AUTestSupport can seed rows. Each call wraps one row in its own
     * DataObject, so each insert also drops the cache entries for that table.
     */
    void add(Row row) throws DataAccessException {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
    }
}
