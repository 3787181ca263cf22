// Stand-in for the scope interface of the management framework: the storage systems that the user is logged in to.
package com.emc.services.scopeservice;

public interface IFxScope
{
}
