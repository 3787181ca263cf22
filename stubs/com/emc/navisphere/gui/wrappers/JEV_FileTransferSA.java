// Stand-in for the Navisphere wrapper of EV_FileTransferSA, the file transfer service of one SP's server in the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

public class JEV_FileTransferSA extends JEV_Wrapper
{
    public JEV_FileTransferSA(INaviObject obj)
    {
        super(obj);
    }

    /** Polls the storage system: its objects give their next readings. */
    public JEV_ERROR Poll(boolean waitTillComplete, boolean bFull)
    {
        _obj.getSystem().poll();
        return new JEV_ERROR(_obj.getSystem().newError(true, ""));
    }

    /** The directories of the server: the EV_FileDirectory objects with its ServerName. */
    public JEV_FileDirectory[] EV_HasDirectory(String[] properties)
    {
        return _related("EV_FileDirectory", JEV_FileDirectory::new, new JEV_FileDirectory[0], "ServerName");
    }

    /**
     * Deletes the server's file of that name in the directory: its EV_FileData object leaves the model.
     * A file whose object gives DeleteError stays, and the SP answers that reason.
     */
    public JEV_ERROR DeleteFile(String filename, long whichDirectory)
    {
        for (ModelObject file : _obj.getObjects("EV_FileData")) {
            if (file.getString("ServerName").equals(_obj.getString("ServerName"))
                && file.getLong("WhichDirectory") == whichDirectory && file.getString("Filename").equals(filename)) {
                if (file.getPropertyByName("DeleteError") != null) {
                    return new JEV_ERROR(_obj.getSystem().newError(false, file.getString("DeleteError")));
                }
                _obj.getSystem().removeObject(file);
                return new JEV_ERROR(_obj.getSystem().newError(true, ""));
            }
        }
        return new JEV_ERROR(_obj.getSystem().newError(false, "No file " + filename + " in directory " + whichDirectory));
    }
}
