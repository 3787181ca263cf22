// Stand-in for the SnapView clone plug-in's wrapper of the clone feature (EV_CloneFeature) of the stand-in storage system.
package com.emc.navisphere.gui.plugins.snapview.cloneview;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_Wrapper;

public class CloneFeatureWrapper extends JEV_Wrapper
{
    public CloneFeatureWrapper(INaviObject obj)
    {
        super(obj);
    }

    /** The clone groups of the storage system (EV_CloneView). */
    public CloneViewWrapper[] GetCloneViews()
    {
        return _all("EV_CloneView", CloneViewWrapper::new, new CloneViewWrapper[0]);
    }
}
