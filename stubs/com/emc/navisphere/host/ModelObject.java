// Stand-in for a CIM object of the storage system: one <object> of the array description.
package com.emc.navisphere.host;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.commapi.interfaces.INaviValue;

import java.util.List;

import org.w3c.dom.Element;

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
        return _element.hasAttribute(name) ? new Property(_element.getAttribute(name)) : null;
    }

    /** The value of a property; the file must give it. */
    public String getString(String name)
    {
        if (!_element.hasAttribute(name)) {
            throw new IllegalStateException(getClassName() + " has no property " + name);
        }
        return _element.getAttribute(name);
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
    private static class Property implements INaviProperty, INaviValue
    {
        private final String _text;

        Property(String text)
        {
            _text = text;
        }

        public INaviValue getValue()
        {
            return this;
        }

        public int getAsInt()
        {
            return Integer.parseInt(_text.trim());
        }

        public Object getAsObject()
        {
            return _text;
        }

        public String toString()
        {
            return _text;
        }
    }

    /** Sets a property, as a setter of the storage system does. */
    public void setProperty(String name, String value)
    {
        _element.setAttribute(name, value);
    }
}
