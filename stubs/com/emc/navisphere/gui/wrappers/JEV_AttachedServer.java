// Stand-in for the Navisphere wrapper of EV_AttachedServer, over one host attached to the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_AttachedServer extends JEV_Wrapper
{
    public JEV_AttachedServer(INaviObject obj)
    {
        super(obj);
    }

    public String ServerName()
    {
        return _obj.getString("ServerName");
    }

    public String ServerIPAddress()
    {
        return _obj.getString("ServerIPAddress");
    }

    public String HostID()
    {
        return _obj.getString("HostID");
    }

    /** The operating system that the host agent reports; empty when the host did not report one. */
    public String OSName()
    {
        return _obj.getString("OSName");
    }

    /** Whether an initiator of the host is logged in to the storage system. */
    public boolean IsLoggedIn()
    {
        return _obj.getBoolean("IsLoggedIn");
    }

    public boolean HasISCSIInitiator()
    {
        return _obj.getBoolean("HasISCSIInitiator");
    }

    /** The file transfer service of the server: the EV_FileTransferSA objects with its ServerName. */
    public JEV_FileTransferSA[] EV_HasFileTransfer(String[] properties)
    {
        return _related("EV_FileTransferSA", JEV_FileTransferSA::new, new JEV_FileTransferSA[0], "ServerName");
    }
}
