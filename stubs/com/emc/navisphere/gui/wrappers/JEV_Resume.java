// Stand-in for the Navisphere wrapper of EV_Resume, over the resume (FRU record) of one part of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;

public class JEV_Resume extends JEV_Wrapper
{
    public JEV_Resume(INaviObject obj)
    {
        super(obj);
    }

    /** The names of the programs on the part: the comma-separated NameProgram. */
    public String[] NameProgram()
    {
        return _obj.getString("NameProgram").trim().split("\\s*,\\s*");
    }

    /** The revisions of those programs, in the same order: the comma-separated RevProgram. */
    public String[] RevProgram()
    {
        return _obj.getString("RevProgram").trim().split("\\s*,\\s*");
    }
}
