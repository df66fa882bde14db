/*
 * Shared JUnit fixture for the auto-upgrade tests. Before each test it points db.url at a new
 * in-memory H2 database and resets the static state kept between calls; after each it undoes the
 * system-property overrides. Its static helpers build PatchInfo values, seed and read tables, turn
 * status ids back into names, and post status codes to a new AutoUpgradeMessageListener. It lives
 * in com.calvodex.au to reach the package-private SDAutoUpgradeUtil.add.
 */
package com.calvodex.au;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;
import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A fresh in-memory database, a Windows os.name and cleared static state for each test; build 14300
 * comes from product.properties.
 */
public abstract class AUTestSupport {

    /**
     * Captured once, when the class loads and before any test overrides it, so restoreSettings can
     * put the real value back.
     */
    static final String OS_NAME = System.getProperty("os.name");
    private static int databaseCount = 0;

    @Before
    public void resetState() throws Exception {
        // A new URL each time makes DataAccessUtil.prepare open a new connection and rerun the
        // schema script, so the first test uses au0, the next au1, and no rows carry over.
        System.setProperty("db.url", "jdbc:h2:mem:au" + databaseCount++);
        System.setProperty("os.name", "Windows 10");
        // Drops cached values registered against AUPatchDetails, which would otherwise outlive the
        // previous test's database.
        CacheUtil.removeForTable("AUPatchDetails");
        // The validator's staticValues field is set to null through reflection, so it starts
        // without values from an earlier test.
        Field staticValues = SDPatchInfoValidatorImpl.class.getDeclaredField("staticValues");
        staticValues.setAccessible(true);
        staticValues.set(null, null);
        // The listener's hotswap flags are static and would otherwise carry over between tests.
        AutoUpgradeMessageListener.hotswapFailed = false;
        AutoUpgradeMessageListener.hotswapSuccess = false;
        AutoUpgradeMessageListener.hotswapDisabled = false;
    }

    @After
    public void restoreSettings() {
        System.setProperty("os.name", OS_NAME);
        // These are cleared rather than restored, so SDDataManager falls back to
        // product.properties.
        System.clearProperty("au.enabled");
        System.clearProperty("ha.enabled");
        System.clearProperty("proxy.port");
    }

    /**
     * Every patch has base version 14300, type ppm and status available; checksum and mode stay
     * unset. The validator test expects the file name to be the link's last segment,
     * AU_<version>.ppm.
     */
    static PatchInfo patch(long id, String version, String associatedTime, String lastUpdatedTime) {
        PatchInfo patch = new PatchInfo();
        patch.setPatchID(id);
        patch.setPatchVersion(version);
        patch.setBaseVersion("14300");
        patch.setPatchType("ppm");
        patch.setPatchDownloadLink("https://cdn.updates.example/ppm/AU_" + version + ".ppm");
        patch.setStatus("available");
        patch.setAssociatedTime(LocalDateTime.parse(associatedTime));
        patch.setLastUpdatedTime(lastUpdatedTime == null ? null : LocalDateTime.parse(lastUpdatedTime));
        return patch;
    }

    /**
     * The caller picks UPDATED_ON so reminder tests can back-date rows. INITIATED_BY is set to
     * admin so clearing it can be checked.
     */
    static void addHistory(long to, String status, long updatedOn) throws Exception {
        Row row = new Row("UpgradeHistory");
        row.set("TO", to);
        row.set("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName(status));
        row.set("UPDATED_ON", updatedOn);
        row.set("INITIATED_BY", "admin");
        add(row);
    }

    static void add(Row row) throws Exception {
        SDAutoUpgradeUtil.getInstance().add(row);
    }

    static List<Row> rows(String table) throws Exception {
        List<Row> rows = new ArrayList<>();
        // Null criteria read the whole table; the tests index the list in the order they added
        // rows.
        Iterator<Row> iterator = DataAccessUtil.getInstance().get(table, null).getRows(table);
        iterator.forEachRemaining(rows::add);
        return rows;
    }

    static Object status(Row row) throws Exception {
        // getLong's result is passed as a Long, not a String, so getStatusIdOrName looks up the id
        // and returns the status name.
        return SDAutoUpgradeUtil.getInstance().getStatusIdOrName(row.getLong("STATUSID"));
    }

    static List<String> notificationTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (Row row : rows("AUNotification")) {
            titles.add((String) row.get("TITLE"));
        }
        return titles;
    }

    static void post(DeltaAgentStatusCode code, String message) {
        // A new listener is made for each post, so only the listener's static flags connect
        // successive posts.
        new AutoUpgradeMessageListener().onMessage(new PatchStatus(code.get(), message, null, null));
    }
}
