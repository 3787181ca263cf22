// Stand-in for the SnapView clone plug-in's wrapper of a clone (EV_Clone) of the stand-in storage system.
package com.emc.navisphere.gui.plugins.snapview.cloneview;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_Wrapper;

public class CloneWrapper extends JEV_Wrapper
{
    public CloneWrapper(INaviObject obj)
    {
        super(obj);
    }

    /** The clone state code (5: reverse synchronizing). */
    public int GetCloneState()
    {
        return (int)_obj.getLong("CloneState");
    }

    /** The image condition code (4: reverse synchronizing). */
    public int GetImageCondition()
    {
        return (int)_obj.getLong("ImageCondition");
    }
}
