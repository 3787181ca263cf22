// Stand-in for the system connection interface of the domain service: the connections to the nodes of one storage system.
package com.emc.services.domainservice;

import com.emc.guitoolkit.login.IFxConnection;

public interface IFxSystemConnection
{
    IFxConnection[] getConnectionURLs();
}
