// Stand-in for the Navisphere wrapper of EV_FileDirectory, one directory of an SP's server in the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_FileDirectory extends JEV_Wrapper
{
    public JEV_FileDirectory(INaviObject obj)
    {
        super(obj);
    }

    /** The directory's id: 0 the dumps, 3 the archives. */
    public long WhichDirectory()
    {
        return _obj.getLong("WhichDirectory");
    }

    /** The files of the directory: the EV_FileData objects with its ServerName and WhichDirectory. */
    public JEV_FileData[] EV_HasFile(String[] properties)
    {
        return _related("EV_FileData", JEV_FileData::new, new JEV_FileData[0], "ServerName", "WhichDirectory");
    }
}
