// Stand-in for the Navisphere CIM value: holds a text, a number, a flag or an object of the stand-in storage system.
package com.emc.navisphere.commapi.util;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviValue;

public class Value implements INaviValue
{
    private final Object _value;

    public Value(Object value)
    {
        _value = value;
    }

    public int getAsInt()
    {
        return (_value instanceof Number) ? ((Number)_value).intValue() : Integer.parseInt(getAsString().trim());
    }

    public double getAsDouble()
    {
        return (_value instanceof Number) ? ((Number)_value).doubleValue() : Double.parseDouble(getAsString().trim());
    }

    public String getAsString()
    {
        return String.valueOf(_value);
    }

    public INaviObject getAsObject()
    {
        return (INaviObject)_value;
    }

    public INaviValue[] getAsArray() throws NaviAPIException
    {
        if (!(_value instanceof INaviValue[])) {
            throw new NaviAPIException("The value " + getAsString() + " is not an array");
        }
        return (INaviValue[])_value;
    }

    public long getAsUInt()
    {
        return (_value instanceof Number) ? ((Number)_value).longValue() : Long.parseLong(getAsString().trim());
    }

    /** The Java class of the value: an array class for an array of values. */
    public Class<?> getType()
    {
        return _value.getClass();
    }
}
