// Stand-in for the Navisphere CIM value interface.
package com.emc.navisphere.commapi.interfaces;

import com.emc.navisphere.commapi.util.NaviAPIException;

public interface INaviValue
{
    int getAsInt();

    double getAsDouble();

    String getAsString();

    INaviObject getAsObject();

    /** The values of an array value; throws when the value is not an array. */
    INaviValue[] getAsArray() throws NaviAPIException;

    long getAsUInt();

    Class<?> getType();
}
