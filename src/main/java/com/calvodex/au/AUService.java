/*
 * Service lifecycle hook whose only work happens in start(), which runs four upgrade-history steps
 * in a fixed order on the shared SDAutoUpgradeUtil instance; create, stop and destroy do nothing.
 */
package com.calvodex.au;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

public class AUService implements AUServiceMBean, Service
{
	@Override
	   public void create(DataObject dataObject) throws Exception
	   {
	      
	   }

	   @Override
	   public void start() throws Exception
	   {
		   SDAutoUpgradeUtil.getInstance().updateTimeInUpgradeHistoryTable();
		   SDAutoUpgradeUtil.getInstance().startUpDBHandling();
		   SDAutoUpgradeUtil.getInstance().clearInitiatedBy();
		   SDAutoUpgradeUtil.getInstance().updatePatchDetectedStatusInUpgradeHistory();
	   }

	   @Override
	   public void stop() throws Exception
	   {
	      
	   }

	   @Override
	   public void destroy() throws Exception
	   {
	      
	   }
}
