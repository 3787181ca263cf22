// Stand-in for the Navisphere CIM instance name: names one object and the management servers that hold it.
package com.emc.navisphere.commapi.interfaces;

import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;

public interface INaviInstanceName
{
    ICimomCluster getCimomCluster();
}
