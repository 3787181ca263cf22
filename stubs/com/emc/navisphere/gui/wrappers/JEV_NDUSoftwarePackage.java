// Stand-in for the Navisphere wrapper of EV_NDUSoftwarePackage, over one software package of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_NDUSoftwarePackage extends JEV_Wrapper
{
    public JEV_NDUSoftwarePackage(INaviObject obj)
    {
        super(obj);
    }

    public String Name()
    {
        return _obj.getString("Name");
    }

    public long Generation()
    {
        return _obj.getLong("Generation");
    }

    public String Revision()
    {
        return _obj.getString("Revision");
    }

    /** The engineering revision: the full revision of the build, as 1.29.3.0.0.321. */
    public String EngRevision()
    {
        return _obj.getString("EngRevision");
    }

    public String GenerationString()
    {
        return _obj.getString("GenerationString");
    }

    public boolean IsActive()
    {
        return _obj.getBoolean("IsActive");
    }

    /** A hidden package is not shown to the user; only engineering commits it. */
    public boolean IsHidden()
    {
        return _obj.getBoolean("IsHidden");
    }

    public boolean IsCommitRequired()
    {
        return _obj.getBoolean("IsCommitRequired");
    }
}
