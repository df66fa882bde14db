/*
 * Starts AUService as its host does, on a database seeded with one available patch and two
 * unfinished upgrades. It then checks the resulting UpgradeHistory against build 14300 from
 * product.properties.
 */
package com.calvodex.au;

import com.adventnet.persistence.Row;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AUServiceTest extends AUTestSupport {

    @Test
    public void startReconcilesUpgradeHistory() throws Exception {
        Row patch = new Row("AUPatchDetails");
        patch.set("PATCH_ID", 7L);
        patch.set("PATCH_VERSION", 14320L);
        patch.set("AVAILABILITY", "available");
        add(patch);
        // addHistory sets INITIATED_BY to admin on both rows. Version 14300 is reached by the
        // build and 14310 is not.
        addHistory(14300, "au.restartMsg", 0);
        addHistory(14310, "au.download", 0);
        long before = System.currentTimeMillis();

        AUService service = new AUService();
        service.create(null);
        service.start();

        List<Row> history = rows("UpgradeHistory");
        // The reached row is completed with UPDATED_ON still 0, and the 14310 row's time is
        // refreshed. That requires the time update to happen while 14310 is the ready state,
        // before the 14320 detected row becomes the third row.
        assertEquals(3, history.size());
        assertEquals("au.installationCompleted", status(history.get(0)));
        assertEquals(0, history.get(0).getLong("UPDATED_ON"));
        assertEquals("au.download", status(history.get(1)));
        assertTrue(history.get(1).getLong("UPDATED_ON") >= before);
        assertEquals(14320, history.get(2).getLong("TO"));
        assertEquals("au.patchDetected", status(history.get(2)));
        // INITIATED_BY must be cleared on every row, including the one added during start.
        for (Row row : history) {
            assertNull(row.get("INITIATED_BY"));
        }
    }
}
