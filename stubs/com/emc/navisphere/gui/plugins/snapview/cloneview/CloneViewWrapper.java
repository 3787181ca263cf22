// Stand-in for the SnapView clone plug-in's wrapper of a clone group (EV_CloneView) of the stand-in storage system.
package com.emc.navisphere.gui.plugins.snapview.cloneview;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_Wrapper;

public class CloneViewWrapper extends JEV_Wrapper
{
    public CloneViewWrapper(INaviObject obj)
    {
        super(obj);
    }

    public String GetCloneViewName()
    {
        return _obj.getString("CloneViewName");
    }

    /** The clones of the group: the EV_Clone objects with its CloneViewName. */
    public CloneWrapper[] GetClones()
    {
        return _related("EV_Clone", CloneWrapper::new, new CloneWrapper[0], "CloneViewName");
    }
}
