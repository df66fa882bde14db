/*
 * Reacts to patch status messages from the delta agent by comparing the status code against a
 * series of independent checks: it logs progress, records actions in the upgrade history through
 * SDAutoUpgradeUtil, sends notifications, and probes a fixed URL when connectivity codes arrive.
 * Three static flags carry state between messages. Hotswap outcome codes set them, and a later
 * installer-task scheduled or skipped code reads them to choose which notifications to send, then
 * clears the flag it acted on. Whatever the code, any fetch and scheduled times in the message are
 * logged at the end.
 */
package com.calvodex.au;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.delta.agent.DeltaAgentStatusCode;
import com.zoho.delta.agent.PatchStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoUpgradeMessageListener implements MessageListener
{
	private static final Logger LOGGER = Logger.getLogger("DeltaAgent");
	/**
	 * Static, so shared by every listener instance and kept between messages until the
	 * installer-task branch clears it.
	 */
	public static boolean hotswapFailed = false;
	public static boolean hotswapSuccess = false;
	public static boolean hotswapDisabled = false;
	/**
	 * Probed directly or through a proxy when the agent reports a connectivity problem.
	 */
	private static final String CHECK_URL = "https://cdn.updates.example/product.manifest";

	@Override
	public void onMessage(Object message)
	{
		// Every message must be a PatchStatus, or the cast throws ClassCastException; each check
		// below calls equals on getCode(), so a null code throws NullPointerException.
		PatchStatus ps = (PatchStatus) message;
		LOGGER.log(Level.INFO, ps.getCode());
		LOGGER.log(Level.INFO, ps.getMessage() == null ? "payload has no message to shown" : ps.getMessage());
		if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_INTEGRITY_VERIFIED.get()))
		{
			LOGGER.log(Level.INFO,"Patch Integrity verified notification received in user end");
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_INSTALLATION_ABORTED.get()))
		{
			LOGGER.log(Level.INFO,"PATCH_INSTALLATION_ABORTED");
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.CHECKSUM_VALIDATED.get()))
		{
			LOGGER.log(Level.INFO,"Patch Checksum validated in user end.");
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED.get()))
		{
			// A failure whose message contains the validation-denied text counts as hotswap
			// disabled; a null message or any other text counts as a real failure.
			if(ps.getMessage() != null && ps.getMessage().contains("Patch Validation denied "))
			{
				hotswapDisabled = true;
			}
			else
			{ 
				hotswapFailed = true;
			}
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_DOWNLOADED.get()))
		{
			LOGGER.log(Level.INFO,"Patch downloaded successfully");
			SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.download");
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS.get()))
		{
			hotswapSuccess = true;
			LOGGER.log(Level.INFO,"Patch Hotswapped successfully");
			SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.hotswapSuccess");
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED.get()) || ps.getCode().equals(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED.get()) )
		{
			// Flags are tested in the order failed, success, disabled, so if several are set only
			// the first is handled and cleared, and the rest wait for the next installer message.
			if(hotswapFailed)
			{
				// The returned upgrade id links the notification to the history row just marked
				// au.restartMsg.
				long upgradeId = SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg");
				LOGGER.log(Level.INFO, "Error occurred when trying to Hotswap the patch,Contact Support to know the reason for hotswap failure. Please restart the application to apply the ppm\n");
				SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"), SDPAPIUtil.getI18NString("au.restartMail"), upgradeId);
				hotswapFailed = false;
			}
			else if(hotswapSuccess)
			{
				long upgradeId = SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg");
				LOGGER.log(Level.INFO, "Please restart the application to apply the ppm");
				SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.hotswapSuccess"), SDPAPIUtil.getI18NString("au.hotswapSuccessMail"), upgradeId);
				// On success two notifications go out for the same upgrade: the hotswap-success
				// notice, then the restart request.
				SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"), SDPAPIUtil.getI18NString("au.restartMail"), upgradeId);
				hotswapSuccess = false;
			}
			else if(hotswapDisabled){
				long upgradeId = SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg");
				LOGGER.log(Level.INFO, "Hotswap disabled, hence hotswap is not applied. Please restart the application to apply the ppm");
				SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"), SDPAPIUtil.getI18NString("au.restartMail"), upgradeId);
				hotswapDisabled = false;

			}	
			else
			{
				// With no flag set the patch is treated as not hot-swappable, and there is no flag
				// to clear.
				long upgradeId = SDAutoUpgradeUtil.getInstance().updateStatusActionInUpgradeHistory("au.restartMsg");
				LOGGER.log(Level.INFO, "Non-hot-swappable patch. Please restart the application to apply the ppm");
				SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.restartMsg"), SDPAPIUtil.getI18NString("au.restartMail"), upgradeId);
			}
		}
		if (ps.getCode().equals(DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION.get())) {
			LOGGER.log(Level.INFO,"Patch Reminder");
			try {	
				DataObject dataObject = SDAutoUpgradeUtil.getInstance().getUpgradeHistoryDOWithReadyState();
				Row r = dataObject.getRow("UpgradeHistory");
				String status = (String) SDAutoUpgradeUtil.getInstance().getStatusIdOrName(r.getLong("STATUSID"));
				long upgradeId = r.getLong("UPGRADEID");
				// A reminder is only considered while the ready-state history row is still waiting
				// for a restart.
				if(status.equals("au.restartMsg"))
				{
					long updatedTime = r.getLong("UPDATED_ON");
					long currentTime = System.currentTimeMillis();
					long timeDiff = Math.abs(updatedTime - currentTime);
					// Integer division truncates, so 23 h 59 m gives 23 and sends nothing, while
					// 24 h gives 24 and sends; Math.abs makes the gap positive whichever timestamp
					// is later.
					long hoursDiff = timeDiff / (60 * 60 * 1000);
					// remind only once a day has passed since the restart request
					if(hoursDiff > 23 ){
						SDAutoUpgradeUtil.getInstance().sendNotification(SDPAPIUtil.getI18NString("au.patchReminder"), SDPAPIUtil.getI18NString("au.patchReminderMail"), upgradeId);
					}
				}
			} 
			catch ( Exception e) 
			{
				// Any failure is logged and rethrown unchecked, which ends onMessage before the
				// connectivity and time checks below.
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.NO_PROXY_DEFINED.get())) {
			LOGGER.log(Level.INFO,"NO_PROXY_DEFINED");
			// With no proxy defined, the check URL is probed by the direct call.
			HttpClientUtil.connectToCreator(CHECK_URL);
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE.get())) {
			LOGGER.log(Level.INFO,"CDN_NOT_REACHABLE");
			// If the resource is unreachable, the probe is retried through the proxy variant.
			HttpClientUtil.connectToCreatorViaProxy(CHECK_URL);
		}
		if(ps.getCode().equals(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD.get())) {
			LOGGER.log(Level.INFO,"Task SCHEDULE_DATE_AHEAD recieved from user end");
		}
		// The time logging below runs for every message, whatever its code.
		if(ps.getPatchFetchTime()!=null)
		{
			LOGGER.log(Level.INFO,"PatchFetchTime {0}",ps.getPatchFetchTime().toString());
		}
		if(ps.getPatchFetchTime()!=null)
		{
			LOGGER.log(Level.INFO,"PatchFetchTime {0}",ps.getPatchFetchTime());
		}
		if(ps.getScheduledTime()!=null)
		{
			LOGGER.log(Level.INFO,"PatchScheduledTime {0}",ps.getScheduledTime());
		}
	}
}
