// Stand-in for the merged scope of a storage system: its kind, addresses and file-side state, from the host settings of the array description.
package com.emc.navisphere.mergedScope.scope;

import com.emc.guitoolkit.login.IFxConnection;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection.NodeType;
import com.emc.navisphere.mergedScope.connection.IMergedScopeSystemConnection.SystemType;
import com.emc.services.domainservice.IFxSystemConnection;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MergedScope implements IMergedScope
{
    private final StorageSystem _system;

    /** The scope of the storage system of that subsystem object. */
    public MergedScope(INaviObject subsystemObj)
    {
        _system = ((ModelObject)subsystemObj).getSystem();
    }

    /** The setting systemType: BLOCK, FILEONLY or UNIFIED. */
    public SystemType getSystemType()
    {
        return SystemType.valueOf(_setting("systemType").trim());
    }

    /** The setting fileDegraded: the file side could not be logged in to. */
    public boolean isDegraded()
    {
        return Boolean.parseBoolean(_setting("fileDegraded").trim());
    }

    /** Whether the scope holds nodes of that type: a block-only system has no file node, a file-only one no block node. */
    public boolean getNodeTypeManagedState(NodeType type)
    {
        SystemType system = getSystemType();
        return (type == NodeType.FILE) ? system != SystemType.BLOCK : system != SystemType.FILEONLY;
    }

    /** Whether the nodes of that type are logged in to: managed ones are, but for a degraded file side. */
    public boolean getNodeTypeLoggedInState(NodeType type)
    {
        return getNodeTypeManagedState(type) && !(type == NodeType.FILE && isDegraded());
    }

    /** A login to a node succeeds when the node is managed and not degraded: the model's sessions do not expire. */
    public boolean login(NodeType type)
    {
        return getNodeTypeLoggedInState(type);
    }

    /** One connection to each address of the settings spAddresses (block) and csAddresses (file), comma-separated. */
    public IFxSystemConnection getSystemConnection()
    {
        List<IFxConnection> connections = new ArrayList<IFxConnection>();
        _addConnections(connections, "spAddresses", NodeType.BLOCK);
        _addConnections(connections, "csAddresses", NodeType.FILE);
        IFxConnection[] urls = connections.toArray(new IFxConnection[0]);
        return () -> urls;
    }

    private void _addConnections(List<IFxConnection> connections, String setting, NodeType type)
    {
        String addresses = _system.getSetting(setting);
        if (addresses == null) {
            return;
        }
        for (String address : addresses.split(",")) {
            if (address.isBlank()) {
                continue;
            }
            final URL url = _url("https://" + address.trim());
            connections.add(new IMergedScopeConnection() {
                public NodeType getNodeType() { return type; }
                public URL getConnectionURL() { return url; }
            });
        }
    }

    private static URL _url(String spec)
    {
        try {
            return new URL(spec);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException("Not an address: " + spec, e);
        }
    }

    private String _setting(String name)
    {
        String value = _system.getSetting(name);
        if (value == null) {
            throw new IllegalStateException("The array description gives no setting " + name);
        }
        return value;
    }
}
