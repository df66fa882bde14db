/*
 * Posts delta-agent status codes through AUTestSupport.post and checks the effects on
 * UpgradeHistory statuses, on the listener's static hotswap flags, and on AUNotification titles
 * and UPGRADEID. It also checks the proxy request sent when a resource is unreachable. Each test
 * seeds UpgradeHistory with addHistory and reads back the statuses of the rows it added.
 */
package com.calvodex.au;

import com.zoho.delta.agent.DeltaAgentStatusCode;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED;
import static com.zoho.delta.agent.DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoUpgradeMessageListenerTest extends AUTestSupport {

    /**
     * The restart notification title several assertions expect.
     */
    private static final String RESTART = "Restart required to apply the upgrade";

    @Test
    public void progressCodesSetReadyStateAndHotswapFlags() throws Exception {
        addHistory(14320, "au.patchDetected", 0);
        post(DeltaAgentStatusCode.PATCH_DOWNLOADED, null);
        assertEquals("au.download", status(rows("UpgradeHistory").get(0)));
        post(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS, null);
        assertEquals("au.hotswapSuccess", status(rows("UpgradeHistory").get(0)));
        assertTrue(AutoUpgradeMessageListener.hotswapSuccess);
        // With the message "Patch Validation denied by policy" the failure counts as hotswap
        // disabled, not failed. The same code posted without a message sets hotswapFailed.
        post(PATCH_HOTSWAP_FAILED, "Patch Validation denied by policy");
        assertTrue(AutoUpgradeMessageListener.hotswapDisabled && !AutoUpgradeMessageListener.hotswapFailed);
        post(PATCH_HOTSWAP_FAILED, null);
        assertTrue(AutoUpgradeMessageListener.hotswapFailed);
    }

    @Test
    public void installerTaskRequestsRestartWithTheHotswapOutcome() throws Exception {
        addHistory(14320, "au.hotswapSuccess", 0);
        // The flag is set directly instead of posting PATCH_HOTSWAP_SUCCESS, so this test covers
        // only the installer codes.
        AutoUpgradeMessageListener.hotswapSuccess = true;
        post(PATCH_INSTALLER_TASK_SCHEDULED, null);
        assertEquals("au.restartMsg", status(rows("UpgradeHistory").get(0)));
        // A scheduled installer task after a successful hotswap gives the applied-without-restart
        // notice first, then the restart notice.
        assertEquals(List.of("Upgrade patch applied without a restart", RESTART), notificationTitles());

        // With both flags set, a skipped installer task must leave hotswapDisabled set and clear
        // hotswapFailed.
        AutoUpgradeMessageListener.hotswapFailed = true;
        AutoUpgradeMessageListener.hotswapDisabled = true;
        post(PATCH_INSTALLER_TASK_SKIPPED, null);
        assertTrue(AutoUpgradeMessageListener.hotswapDisabled && !AutoUpgradeMessageListener.hotswapFailed);
        post(PATCH_INSTALLER_TASK_SKIPPED, null);
        post(PATCH_INSTALLER_TASK_SCHEDULED, null);
        // Each of the three later posts adds exactly one restart notice, and the applied notice
        // stays single.
        assertEquals(List.of("Upgrade patch applied without a restart", RESTART, RESTART, RESTART, RESTART), notificationTitles());
        // The fifth notification carries UPGRADEID 1, the test's only UpgradeHistory row.
        assertEquals(1L, rows("AUNotification").get(4).getLong("UPGRADEID"));
    }

    @Test
    public void reminderOnlyOnceADayHasPassedSinceTheRestartRequest() throws Exception {
        long hour = 60 * 60 * 1000;
        // The row is in au.download, not au.restartMsg, so no reminder comes even after 48 hours.
        addHistory(14310, "au.download", System.currentTimeMillis() - 48 * hour);
        post(REMINDER_TASK_NOTIFICATION, null);
        // The newer row becomes the ready state, and 23 hours is too soon for a reminder.
        addHistory(14320, "au.restartMsg", System.currentTimeMillis() - 23 * hour);
        post(REMINDER_TASK_NOTIFICATION, null);
        assertTrue(notificationTitles().isEmpty());
        // Twenty-four hours back, a little more by the time post runs, is enough. The reminder
        // carries UPGRADEID 3, the third history row.
        addHistory(14330, "au.restartMsg", System.currentTimeMillis() - 24 * hour);
        post(REMINDER_TASK_NOTIFICATION, null);
        assertEquals(List.of("Reminder: restart pending"), notificationTitles());
        assertEquals(3L, rows("AUNotification").get(0).getLong("UPGRADEID"));
    }

    @Test
    public void unreachableResourceIsTriedThroughTheProxy() throws Exception {
        // Puts back the real os.name in place of the Windows 10 value that resetState sets.
        System.setProperty("os.name", OS_NAME);
        // Port 0 takes any free port, and proxy.port is then set to it, so the test's socket
        // receives the proxied request.
        try (ServerSocket proxy = new ServerSocket(0)) {
            System.setProperty("proxy.port", String.valueOf(proxy.getLocalPort()));
            // The post runs on its own thread because the request blocks until the socket side
            // answers or closes.
            Thread agent = new Thread(() -> post(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE, null));
            agent.start();
            try (Socket request = proxy.accept()) {
                String requestLine = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
                // HttpURLConnection reaches an HTTPS URL through an HTTP proxy by first sending
                // CONNECT host:port, so the request line shows cdn.updates.example and port 443.
                assertTrue(requestLine, requestLine.startsWith("CONNECT cdn.updates.example:443 "));
            }
            // Closing the accepted socket ends the request; join then waits at most 10 seconds for
            // the thread.
            agent.join(10000);
        }
    }
}
