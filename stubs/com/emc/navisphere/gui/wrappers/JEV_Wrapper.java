// Stand-in for the base of the Navisphere wrappers: a thin view over one object of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.host.ModelObject;

import java.util.function.Function;

public abstract class JEV_Wrapper
{
    protected final ModelObject _obj;

    protected JEV_Wrapper(INaviObject obj)
    {
        _obj = (ModelObject)obj;
    }

    public INaviObject getNaviObject()
    {
        return _obj;
    }

    /** Wraps the objects of one class of the model, for the associations. */
    protected <T> T[] _all(String className, Function<INaviObject, T> wrapper, T[] empty)
    {
        return _obj.getObjects(className).stream().map(wrapper).toList().toArray(empty);
    }
}
