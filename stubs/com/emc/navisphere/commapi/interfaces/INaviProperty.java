// Stand-in for the Navisphere CIM property interface.
package com.emc.navisphere.commapi.interfaces;

public interface INaviProperty
{
    INaviValue getValue();
}
