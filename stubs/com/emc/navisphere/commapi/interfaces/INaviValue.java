// Stand-in for the Navisphere CIM value interface.
package com.emc.navisphere.commapi.interfaces;

public interface INaviValue
{
    int getAsInt();

    Object getAsObject();
}
