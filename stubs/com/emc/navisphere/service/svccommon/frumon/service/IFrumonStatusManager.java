// Stand-in for the service's FRUMON status manager interface: the enclosure firmware (FRUMON) upgrade status.
package com.emc.navisphere.service.svccommon.frumon.service;

import com.emc.navisphere.service.svccommon.frumon.common.FrumonUpdateStatusException;

public interface IFrumonStatusManager
{
    boolean isFrumonUpgradeInProgress(boolean refresh, boolean wait) throws FrumonUpdateStatusException;
}
