// Stand-in for the base of the Navisphere wrappers: a thin view over one object of the stand-in storage system.
package com.emc.navisphere.gui.wrappers;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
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

    /** The model holds every property and its current reading: there is nothing to fetch again. */
    public void refreshProperties(String[] properties)
    {
    }

    /** Wraps the objects of one class that have the same values as this object for the key properties. */
    protected <T> T[] _related(String className, Function<INaviObject, T> wrapper, T[] empty, String... keys)
    {
        return _obj.getObjects(className).stream().filter(o -> _sameKeys(o, keys)).map(wrapper).toList().toArray(empty);
    }

    private boolean _sameKeys(ModelObject other, String[] keys)
    {
        for (String key : keys) {
            INaviProperty mine = _obj.getPropertyByName(key), theirs = other.getPropertyByName(key);
            if (mine == null || theirs == null
                || !mine.getValue().getAsString().trim().equals(theirs.getValue().getAsString().trim())) {
                return false;
            }
        }
        return true;
    }

    /** Wraps an object in the wrapper of its class: J + the CIM class name. */
    protected static JEV_Wrapper _wrap(ModelObject obj)
    {
        try {
            return (JEV_Wrapper)Class.forName(JEV_Wrapper.class.getPackageName() + ".J" + obj.getClassName())
                    .getConstructor(INaviObject.class).newInstance(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No wrapper for " + obj.getClassName(), e);
        }
    }
}
