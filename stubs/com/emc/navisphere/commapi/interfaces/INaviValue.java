// Stand-in for the Navisphere CIM value interface.
package com.emc.navisphere.commapi.interfaces;

public interface INaviValue
{
    int getAsInt();

    double getAsDouble();

    String getAsString();

    INaviObject getAsObject();

    long getAsUInt();

    INaviValue[] getAsArray();

    Class<?> getType();
}
