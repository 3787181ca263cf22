// Stand-in for a CIM object of the storage system: one <object> of the array description.
package com.emc.navisphere.host;

import com.emc.navisphere.commapi.interfaces.INaviActualParameter;
import com.emc.navisphere.commapi.interfaces.INaviInstanceName;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.commapi.interfaces.INaviValue;
import com.emc.navisphere.commapi.services.cimomManager.ICimomCluster;
import com.emc.navisphere.commapi.util.ParamArrayList;
import com.emc.navisphere.commapi.util.Value;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModelObject implements INaviObject
{
    private final StorageSystem _system;
    private final Element _element;

    ModelObject(StorageSystem system, Element element)
    {
        _system = system;
        _element = element;
    }

    public StorageSystem getSystem()
    {
        return _system;
    }

    public String getClassName()
    {
        return _element.getAttribute("class");
    }

    public INaviProperty getPropertyByName(String name)
    {
        Element source = _source(name);
        return source.hasAttribute(name) ? new Property(source.getAttribute(name)) : null;
    }

    /** The value of a property; the file must give it. */
    public String getString(String name)
    {
        Element source = _source(name);
        if (!source.hasAttribute(name)) {
            throw new IllegalStateException(getClassName() + " has no property " + name);
        }
        return source.getAttribute(name);
    }

    public boolean getBoolean(String name)
    {
        return Boolean.parseBoolean(getString(name));
    }

    public long getLong(String name)
    {
        return Long.parseLong(getString(name).trim());
    }

    /** The objects of a class, for the associations of the wrappers. */
    public List<ModelObject> getObjects(String className)
    {
        return _system.getObjects(className);
    }

    /** A property and its value, read from the object's attribute. */
    private static class Property implements INaviProperty
    {
        private final String _text;

        Property(String text)
        {
            _text = text;
        }

        public INaviValue getValue()
        {
            return new Value(_text);
        }
    }

    public INaviInstanceName getInstanceName()
    {
        return new InstanceName(this);
    }

    /** Poll: the storage system is polled, its objects give their next readings. */
    public INaviValue executeMethod(String name, INaviActualParameter[] inParams, ParamArrayList outParams)
    {
        if ("Poll".equals(name)) {
            _system.poll();
            return new Value(_system.newError(true, ""));
        }
        throw new IllegalStateException(getClassName() + " has no method " + name);
    }

    /** Changes a property, as a setter of the storage system does. */
    public void set(String name, String value)
    {
        _element.setAttribute(name, value);
    }

    /**
     * The element that gives a property now: after the n-th poll of the storage system, the
     * object's n-th <poll> reading (its last one past that) where it gives the property.
     */
    private Element _source(String name)
    {
        NodeList polls = _element.getElementsByTagName("poll");
        int n = Math.min(_system.getPolls(), polls.getLength());
        return (n > 0 && ((Element)polls.item(n - 1)).hasAttribute(name)) ? (Element)polls.item(n - 1) : _element;
    }

    /** The name of an object: the object itself and the management servers of its storage system. */
    public static class InstanceName implements INaviInstanceName
    {
        private final ModelObject _obj;

        InstanceName(ModelObject obj)
        {
            _obj = obj;
        }

        public ModelObject getObject()
        {
            return _obj;
        }

        public ICimomCluster getCimomCluster()
        {
            return _obj.getSystem();
        }
    }

    Element getElement()
    {
        return _element;
    }
}
