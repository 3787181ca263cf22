// Stand-in for the merged scope interface: a storage system with its block (SPs) and file (control stations) nodes.
package com.emc.navisphere.mergedScope.scope;

import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection.NodeType;
import com.emc.navisphere.mergedScope.connection.IMergedScopeSystemConnection.SystemType;
import com.emc.services.domainservice.IFxSystemConnection;
import com.emc.services.scopeservice.IFxScope;

public interface IMergedScope extends IFxScope
{
    SystemType getSystemType();

    IFxSystemConnection getSystemConnection();

    /** Logs in again to the nodes of that type; answers whether they are logged in then. */
    boolean login(NodeType type);
}
