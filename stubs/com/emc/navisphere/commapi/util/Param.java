// Stand-in for the Navisphere method parameter: a name and a value.
package com.emc.navisphere.commapi.util;

import com.emc.navisphere.commapi.interfaces.INaviActualParameter;
import com.emc.navisphere.commapi.interfaces.INaviValue;

public class Param implements INaviActualParameter
{
    private final String _name;
    private final INaviValue _value;

    public Param(String name, Object value)
    {
        _name = name;
        _value = (value instanceof INaviValue) ? (INaviValue)value : new Value(value);
    }

    public String getName()
    {
        return _name;
    }

    public INaviValue getValue()
    {
        return _value;
    }

    /**
     * @param type the CIM type of the values: "array"
     */
    public Param(String name, Value[] values, String type)
    {
        this(name, new Value(values));
    }
}
