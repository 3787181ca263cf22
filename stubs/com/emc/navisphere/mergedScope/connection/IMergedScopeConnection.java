// Stand-in for the connection of a merged (block and file) scope to one node: an SP or a control station.
package com.emc.navisphere.mergedScope.connection;

import com.emc.guitoolkit.login.IFxConnection;

import java.net.URL;

public interface IMergedScopeConnection extends IFxConnection
{
    enum NodeType { BLOCK, FILE }

    NodeType getNodeType();

    URL getConnectionURL();
}
